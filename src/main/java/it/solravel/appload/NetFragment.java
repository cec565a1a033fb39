/*
 * Fragment that lists Wi-Fi networks and lets the user mark which ones are ok. onCreate loads the
 * saved list from a private file, then appends each configured SSID not already present;
 * onCreateView binds that same list to a NetsAdapter, so edits and removals made in the adapter
 * change what salva writes. salva keeps only networks marked ok and hides the warning label the
 * adapter shows after a checkbox change. salva needs onCreateView to have run, since it uses the
 * adapter and the label.
 */
package it.solravel.appload;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class NetFragment extends Fragment {

    public TextView lblWarn;
    private List<NetsData> retiKnown;
    private NetsAdapter nadapter;
    private static String VERSION="01";
    /**
     * Two-character prefix that marks a saved network as ok; each network line in the file is this
     * prefix followed by the name.
     */
    private static String FIXNETKEYOK="o:"; // chiave netowrk ok
    /**
     * Name of the app-private file holding the version line and the ok networks.
     */
    public static String FILENET ="networks.txt";

    /**
     * Reads the whole stream as UTF-8; the first line is a version, accepted when it compares as a
     * string at or above VERSION, and each later line becomes a network named by the text after
     * its first two characters, ok when those two are "o:". Read errors or content under 3
     * characters give an empty list. Example: "01\no:Home\no:Office\n" yields Home and Office,
     * both ok, since split drops the trailing empty string.
     */
    public static List<NetsData> leggiRetiOk(FileInputStream fis){
        String valori=null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int len = 0;
            while ((len = fis.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            valori = bos.toString("UTF-8");
        } catch (FileNotFoundException ex) {

        } catch (IOException ex){

        }

        int kkk;
        List<NetsData> retiFile = new ArrayList<NetsData>();

        if ((valori!=null) && (valori.length()>=3)) {
            String[] strarr = valori.split("\\n");
            if ((strarr.length>=1) && (strarr[0].compareTo(VERSION)>=0)) {
                for (kkk = 1; kkk < strarr.length; kkk++) {
                    NetsData rete = new NetsData(strarr[kkk].substring(2), strarr[kkk].substring(0, 2).equals(FIXNETKEYOK), false);
                    retiFile.add(rete);
                }
            }
        }

        return retiFile;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View locView = inflater.inflate(R.layout.fragment_net, container, false);
            lblWarn = (TextView) locView.findViewById(R.id.lblWarnNet);
            lblWarn.setVisibility(View.INVISIBLE);
            nadapter = new NetsAdapter(inflater.getContext(), R.layout.netlistrow, retiKnown,this);
            ListView listView = (ListView) locView.findViewById(R.id.listView2);
            listView.setAdapter(nadapter);
            return locView;
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileInputStream fis=null;
        String ssid;
        int kkk,jjj;
        WifiConfiguration config;
        List<WifiConfiguration> reti;
        boolean nuovo;

        try {
            // leggiamo il file dati isalvati
            fis = getActivity().openFileInput(FILENET);
            retiKnown = leggiRetiOk(fis);

        }catch (FileNotFoundException ex){
            // A missing file means nothing was saved yet, so the list starts empty.
            retiKnown = new ArrayList<NetsData>();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex1) {
                }
            }
        }

        // prendiamo ora la lista delle reti sweazzate
        WifiManager mainWifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        reti = mainWifi.getConfiguredNetworks();
        // A null result leaves the list exactly as loaded from the file.
        if (reti != null) {
            for (kkk = 0; kkk < reti.size(); kkk++) {
                config = reti.get(kkk);
                ssid = config.SSID;
                if (ssid != null) {
                    // Configured SSIDs can come wrapped in double quotes; dropping the first and
                    // last characters turns "\"Home\"" into Home so it matches the bare names read
                    // from the file.
                    if (ssid.startsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);  // tolgo le inutili virgolette
                    }
                    // verifichiamo se già è nella lista
                    nuovo = true;
                    for (jjj = 0; jjj < retiKnown.size(); jjj++) {
                        if (ssid.equals(retiKnown.get(jjj).getName())) {
                            nuovo = false;
                            break;
                        }
                    }
                    // Networks new to the list are added not ok and with the third NetsData flag
                    // set, unlike entries read from the file.
                    if (nuovo) {
                        NetsData rete = new NetsData(ssid, false, true);
                        retiKnown.add(rete);
                    }
                }
            }
        }

    }


    @Override
    public void onPause(){
        super.onPause();
        if (Funzioni.DEBUGGING) System.out.println("Pause fragment");
    }

    /**
     * Rewrites the file with MODE_PRIVATE, replacing its content with the version line and one
     * "o:" line per adapter item marked ok; items not ok are dropped and come back on the next
     * onCreate only if still configured on the device. Write errors are printed and otherwise
     * ignored, and the warning label is hidden either way.
     */
    public void salva(){
        int kkk;
        byte[] data;
        String valori = VERSION+"\n";
        for (kkk=0;kkk<nadapter.getCount();kkk++){
            if (nadapter.getItem(kkk).isOk() ) {
                valori+=FIXNETKEYOK+nadapter.getItem(kkk).getName()+"\n";
            }
        }
        FileOutputStream fos = null;

        try {
            try {
                data = valori.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform default charset, though Java guarantees UTF-8
                // support.
                data = valori.getBytes();
            }
            fos = getActivity().openFileOutput(FILENET, Context.MODE_PRIVATE);
            fos.write(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {

                }
            }
        }
        lblWarn.setVisibility(View.INVISIBLE);
    }

}
