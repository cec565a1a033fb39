/*
 * Lets the user find nearby hosts over Bluetooth or over Wi-Fi TCP and send them the files passed
 * in through the intent extras. onCreate reads the file arrays and picks the network, and
 * startClass builds a ClsBT or a ClsTCP that reports found hosts and transfer events as Bundles
 * posted to the handler. MyHandlerClass keeps two parallel lists in step: computers holds the
 * Target objects and lista holds the row data. Both are shown either on the TelaDisegno canvas or,
 * once toomuch switches the view, in a ListView. invia and startSend start one send thread per
 * host and store it in that host's Target, and a one-second timer polls discovery and those
 * threads to animate the icons.
 */
package it.solravel.appload;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GraphSendActivity extends ActionBarActivity {
    /**
     * Keys of the Bundle carried by each message posted to handler; handleMessage reads them by
     * these exact strings, so senders must use the same constants.
     */
    public static final String FIELD_OPER = "OPER";
    public static final String FIELD_ADDRESS = "ADDR";
    public static final String FIELD_NOME = "NAME";
    public static final String FIELD_SERVICE = "SERVICE";
    public static final String FIELD_INDEX = "INDEX";
    public static final String FIELD_BTCLASS = "BTCLASS";
    public static final String FIELD_MSG = "MSG";
    public static final String FIELD_PERCENTUALE = "PERC";
    /**
     * Values of the FIELD_SERVICE key, compared in handleMessage to decide which Target listener
     * type a found host gets.
     */
    public static final int FIELD_SERVICE_NONE = 0;
    public static final int FIELD_SERVICE_MYAPP = 1;
    public static final int FIELD_SERVICE_OPP = 2;

    /**
     * Values of the FIELD_OPER key; each selects one branch of handleMessage, and a value outside
     * this set is only printed when debugging.
     */
    public static final int FIELD_OPER_BT_TXEND = 5;
    public static final int FIELD_OPER_BT_TXERR = 6;
    public static final int FIELD_OPER_TCP_TXEND = 3;
    public static final int FIELD_OPER_TCP_TXERR = 4;
    public static final int FIELD_OPER_BT_NODE = 2;
    public static final int FIELD_OPER_TCP_NODE = 1;
    public static final int FIELD_OPER_PROGRESS = 7;
    public static final int FIELD_OPER_BT_TXRETRY = 8;
    public static final int FIELD_OPER_TCP_MSG = 9;


    /**
     * The only two values reteScelta is compared against; they are also the strings stored under
     * "lastNetwork", so a stored value matching neither makes startClass create no transport at
     * all.
     */
    public static final String CERCA_BT = "BT";
    public static final String CERCA_NET = "TCP/IP";
    private Button btnInvia;
    private TelaDisegno tela;
    /**
     * computers and lista are parallel: index k in both describes the same host, and every handler
     * message refers to a host by that index. startClass replaces both lists together.
     */
    private ArrayList<Target> computers;
    private ArrayList<ListData> lista;
    private ListAdapter xadapter;
    /**
     * Taken unchanged from the intent extras and handed to ClsBT or ClsTCP; files.length is also
     * the per-host total file count given to each new Target.
     */
    private String[] files;
    private String[] md5;
    private long[] lunFiles;
    private String[] dirs;
    private String reteScelta;
    /**
     * True while the ListView is shown instead of the canvas; toomuch sets it, and only a network
     * change from the menu clears it.
     */
    private boolean vislista = false;
    private ViewSwitcher flipper;
    /**
     * Null on devices without Bluetooth, in which case choosing Bluetooth creates no ClsBT.
     */
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private ClsTCP clsTCP;
    private ClsBT clsBT;
    private MenuItem buttonWiFi;
    private MenuItem buttonBT;
    private MenuItem buttonUnSel;
    private MenuItem buttonToggleSel;
    private MenuItem buttonStop;
    private MenuItem buttonSel;
    /**
     * Set true by stopDiscover and false once a Bluetooth check has started; other threads read it
     * through getStop.
     */
    private volatile boolean stop;
    BitmapDrawable bmpSelectBT,bmpSelectWiFI,bmpInviaAttivo,bmpNoBT,bmpNoWiFI;
    private AnimationDrawable animBT,animWiFi;
    private AnimationDrawable animInvia;
    private AdRequest adRequest;
    private AdView adView;
    /**
     * The TCP transport is checked first; for Bluetooth, a positive countDown also counts as still
     * discovering. With neither transport built the result is false.
     */
    public boolean isDiscovering(){
        boolean rit=false;
        if(clsTCP!=null) rit=clsTCP.isDiscovering();
        else if (clsBT!=null) rit=clsBT.isDiscovering()||clsBT.countDown>0;
        return rit;
    }
    /**
     * Static, so it keeps counting across activity instances; counts repeated Bluetooth reports of
     * hosts whose name starts with "Wind".
     */
    private static int volte = 0;

    public synchronized String getrete(){
        return reteScelta;
    }

    /**
     * Runs startClass only on the first call for this activity instance; later calls do nothing,
     * and menu network changes call startClass directly.
     */
    public void startClassFirstTime(){
        if (inizializza){
            inizializza=false;
            startClass();
        }
       
    }
    private boolean inizializza=true;
    /**
     * Only one transport exists at a time: any previous one is closed before the new one is built.
     * The Bluetooth transport is built whenever an adapter exists, but the check starts only if
     * Bluetooth is enabled; the TCP transport gets the IP and mask from DefWIFI and starts
     * discovery only while Wi-Fi is connected.
     */
    private void startClass(){
        // Fresh lists restart host indices at 0, matching the canvas that the menu handlers
        // restart right after this call.
        computers=new ArrayList<>();
        lista=new ArrayList<>();
        if (clsBT!=null){
            clsBT.close();
            clsBT=null;
        }
        if (clsTCP!=null){
            clsTCP.close();
            clsTCP=null;
        }
        if (CERCA_BT.equals(reteScelta)){
            //bluetooth
            if (bluetoothAdapter!=null){
                clsBT=new ClsBT(this,handler,files,md5,lunFiles,dirs);
                if (bluetoothAdapter.isEnabled()){
                    Toast.makeText(this, R.string.tutOpenApploadBT, Toast.LENGTH_LONG).show();
                    clsBT.checkBtooth(bluetoothAdapter);
                    // stop is cleared only when a check actually starts; with Bluetooth disabled
                    // the earlier value stays.
                    stop=false;
                }else {
                    Toast toast = Toast.makeText(this, R.string.btdown, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

        }else if (CERCA_NET.equals(reteScelta)){
            //discovery
            DefWIFI.WiFiMy appo=DefWIFI.getWIFIinfo(this);
            // The TCP object is built before the connectivity test, so it exists even when Wi-Fi
            // is down and discovery is not started.
            clsTCP = new ClsTCP(files,md5,appo.ipAddr,appo.maskAddr,lunFiles, handler, dirs);
            //verifico se il WiFi è attivo.
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi.isConnected()) {
                clsTCP.discovery();
            }else {
                Toast toast = Toast.makeText(this, R.string.wifidown, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
                toast.show();
            }
        }


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch (item.getItemId()) {
            // Switching network restarts discovery and the canvas; if the list was showing,
            // showPrevious flips the two-child switcher back to the canvas. The choice is saved as
            // "lastNetwork", and clearing lastRete makes the timer redraw the network icons on its
            // next tick.
            case R.id.action_bt:
                reteScelta= CERCA_BT;
                startClass();
                if (vislista){
                    vislista=false;
                    tela.restartTela(true);
                    flipper.showPrevious();
                }else {
                 tela.restartTela(false);
                }
                supportInvalidateOptionsMenu();
                SharedPreferences pref = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("lastNetwork", reteScelta);
                editor.commit(); // commit to storage
                lastRete="";
                return true;
            // Same steps as the Bluetooth case, except that the menu is invalidated before
            // discovery restarts.
            case R.id.action_wifi:
                reteScelta= CERCA_NET;
                supportInvalidateOptionsMenu();
                startClass();
                if (vislista){
                    vislista=false;
                    tela.restartTela(true);
                    flipper.showPrevious();
                }else {
                    tela.restartTela(false);
                }
                pref = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
                editor = pref.edit();
                editor.putString("lastNetwork", reteScelta);
                editor.commit(); // commit to storage
                lastRete="";
                return true;
            // In list mode the selection flags live in lista and the adapter must be notified; on
            // the canvas the selection is delegated to TelaDisegno.
            case R.id.action_selall:
                if (vislista){
                    for (int kkk=0;kkk<lista.size();kkk++){
                        lista.get(kkk).setSelect(true);
                    }
                    xadapter.notifyDataSetChanged();
                }else {
                    tela.selUnselAll(true);
                }
                return true;
            case R.id.action_unselall:
                if (vislista){
                    for (int kkk=0;kkk<lista.size();kkk++){
                        lista.get(kkk).setSelect(false);
                    }
                    xadapter.notifyDataSetChanged();
                }else {
                    tela.selUnselAll(false);
                }

                return true;
            // Flips each host's flag independently, so a mix of selected and unselected hosts is
            // inverted host by host.
            case R.id.action_toggle:
                if (vislista){
                    for (int kkk=0;kkk<lista.size();kkk++){
                        lista.get(kkk).setSelect(!lista.get(kkk).isSelect());
                    }
                    xadapter.notifyDataSetChanged();
                }else {
                    tela.toggleSel();
                }
                return true;
            // Leaving the activity is how transfers are stopped: onDestroy calls stopTx and closes
            // the transport.
            case R.id.action_stoptx:
                finish();
                return true;
            case R.id.action_help2:
                Intent intentout = new Intent(this, HelpActivity.class);

                startActivity(intentout);
                return true;
            case R.id.action_help2b:
                Intent intentoutb = new Intent(this, EulaActivity.class);
                startActivity(intentoutb);
                return true;

            case R.id.action_help2c:
                Intent intentoutc = new Intent(this, WhatsNewActivity.class);
                startActivity(intentoutc);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
    /**
     * Discovery is not started here; startClass runs later through startClassFirstTime. Both
     * highlighted icons get a cyan border from Funzioni.bordImage and are reused by the menu and
     * the timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Funzioni.DEBUGGING) System.out.println("*CREATE");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bitmap bmp1= BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_bluetooth);
        bmpSelectBT=new BitmapDrawable(getResources(), Funzioni.bordImage(bmp1, Color.argb(255, 0, 255, 255)));
        bmp1=BitmapFactory.decodeResource(getResources(),R.drawable.ic_action_android_wi_fi);
        bmpSelectWiFI=new BitmapDrawable(getResources(), Funzioni.bordImage(bmp1, Color.argb(255, 0, 255, 255)));
        // The extras must be present: files.length is read below without a null check, and the
        // arrays are passed on as is.
        files = intent.getStringArrayExtra("it.solravel.appload.MESSAGE");
        md5 = intent.getStringArrayExtra("it.solravel.appload.MESSAGE2");
        lunFiles = intent.getLongArrayExtra("it.solravel.appload.MESSAGE3");
        dirs = intent.getStringArrayExtra("it.solravel.appload.MESSAGEDIR");
        SharedPreferences settings = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A forced Bluetooth or Wi-Fi preference wins; otherwise the last network chosen from the
        // menu is used, defaulting to TCP/IP.
        int prefNet=settings.getInt("prefNetwork", Settings.PREF_NET_LAST);
        if (prefNet==Settings.PREF_NET_BT){
            reteScelta=CERCA_BT;
        }else if (prefNet==Settings.PREF_NET_WIFI){
            reteScelta=CERCA_NET;
        }else {
            reteScelta=settings.getString("lastNetwork", CERCA_NET);
        }
        // The canvas is added as the switcher's first child and the list layout as its second;
        // with two children, showPrevious always flips to the other one.
        tela=new TelaDisegno(this);
        setContentView(R.layout.graphsend);

        flipper=(ViewSwitcher) findViewById(R.id.vflipper);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v2 = li.inflate(R.layout.activity_send_list, null);

        flipper.addView(tela);
        flipper.addView(v2);

        ActionBar actionBar=getSupportActionBar();
        // One file shows its name as the subtitle; three files show "files:3".
        if (files.length==1){
            actionBar.setSubtitle(this.files[0]);
        }else {

            actionBar.setSubtitle("files:"+Integer.toString(files.length));

        }
        // Posting with no delay runs the timer at once; it then reschedules itself until onDestroy
        // removes it.
        timerHandler.postDelayed(timerRunnable, 0);
        showWhatsNew();
    }

    @Override
    protected void onStart() {
        // Resumes a canvas paused by onStop, but not while the list is shown, since the canvas is
        // hidden then.
        if(tela!=null)if (tela.paused){
            if (!vislista) tela.goTela();
        }

        super.onStart();
    }

    @Override
    protected void onDestroy() {
        if (Funzioni.DEBUGGING) System.out.println("*DESTROY");
        // computers is null until startClass has run, so stopTx is skipped if discovery never
        // started.
        if (computers!=null) stopTx();
        // Removing the timer first keeps it from touching menu items and lists while the activity
        // is torn down.
        timerHandler.removeCallbacks(timerRunnable);
        if (clsBT!=null){
            clsBT.close();
            clsBT=null;
        }
        if (clsTCP!=null){
            clsTCP.close();
            clsTCP=null;
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // The canvas stays paused until onStart resumes it.
        if(tela!=null)tela.pausaTela();
        super.onStop();
        if (Funzioni.DEBUGGING) System.out.println("*STOP");
    }
    @Override
    protected void onPause() {

        super.onPause();
        if (Funzioni.DEBUGGING) System.out.println("*PaUSE");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.graph_send, menu);
        /** Getting the menu items */
        buttonWiFi = menu.findItem(R.id.action_wifi);
        // These items are cached for visPulsanti and for the timer, which skips icon updates while
        // they are still null.
        buttonBT=menu.findItem(R.id.action_bt);
        buttonSel=menu.findItem(R.id.action_selall);
        buttonUnSel=menu.findItem(R.id.action_unselall);
        buttonToggleSel=menu.findItem(R.id.action_toggle);
        buttonStop=menu.findItem(R.id.action_stoptx);
        visPulsanti(false);

        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (Funzioni.DEBUGGING)System.out.println("prepMenu");

        // Items are addressed by position, so the graph_send menu must list Bluetooth first and
        // Wi-Fi second.
        if(CERCA_BT.equals(reteScelta)){
            menu.getItem(0).setIcon(bmpSelectBT);
            menu.getItem(1).setIcon(R.drawable.ic_action_android_wi_fi);
        }else{
            menu.getItem(0).setIcon(R.drawable.ic_action_bluetooth);
            menu.getItem(1).setIcon(bmpSelectWiFI);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The network and discovery state that the icons currently show; the timer redraws only when
     * either differs from the live value.
     */
    private String lastRete="";
    private boolean lastIsDiscovering=false;
    Handler timerHandler=new Handler();
    Runnable timerRunnable=new Runnable() {
        @Override
        public void run() {
            boolean isDisc=isDiscovering();
            // If the menu does not exist yet, the remembered state is left unchanged so the update
            // is retried on the next tick.
            if (isDisc!=lastIsDiscovering||!lastRete.equals(reteScelta)){
                // se lo stato della discovery o la rete sono cambiati aggiorno le icone
                if (buttonWiFi!=null&&buttonBT!=null){
                    lastIsDiscovering=isDisc;
                    // Copied so that later changes to reteScelta are detected by equals.
                    lastRete=new String(reteScelta);
                    if(CERCA_BT.equals(reteScelta)){
                        buttonWiFi.setIcon(R.drawable.ic_action_android_wi_fi);
                        buttonBT.setIcon(bmpSelectBT);
                    }else{
                        buttonBT.setIcon(R.drawable.ic_action_bluetooth);
                        buttonWiFi.setIcon(bmpSelectWiFI);
                    }
                    // The bttx and wifitx drawables are cast to AnimationDrawable, so those
                    // resources must be animation lists.
                    if (isDisc){
                        if(CERCA_BT.equals(reteScelta)){
                            buttonBT.setIcon(R.drawable.bttx);
                            animBT = (AnimationDrawable) buttonBT.getIcon();
                            animBT.start();
                        }else{
                            buttonWiFi.setIcon(R.drawable.wifitx);
                            animWiFi=(AnimationDrawable)buttonWiFi.getIcon();
                            animWiFi.start();
                        }
                    }else{
                        // Both animations are stopped, because the network may have changed since
                        // one of them started.
                        if (animWiFi!=null)animWiFi.stop();
                        if (animBT!=null)animBT.stop();
                        if(CERCA_BT.equals(reteScelta)){
                            buttonWiFi.setIcon(R.drawable.ic_action_android_wi_fi);
                            buttonBT.setIcon(bmpSelectBT);
                        }else{
                            buttonBT.setIcon(R.drawable.ic_action_bluetooth);
                            buttonWiFi.setIcon(bmpSelectWiFI);
                        }
                    }
                }
            }

            // se è abilitata la lista allora gestisco il pulsante a schermata.
            if (vislista){
                boolean inTrasmissione=false;
                int kkk=0;
                while (kkk<computers.size()){
                    Thread thread=computers.get(kkk).getThread();
                    //se il thread esiste ed è vivo e ancora attivo allora gestisco l'abilitazione
                    if (thread!=null && thread.isAlive() && !thread.isInterrupted()){
                        // A single live, uninterrupted send thread is enough to animate the Send
                        // button.
                        inTrasmissione=true;
                    }
                    kkk++;
                }
                if (inTrasmissione){
                    btnInvia.setBackgroundResource(R.drawable.btninviaatt);
                    animInvia=(AnimationDrawable)btnInvia.getBackground();
                    animInvia.start();
                }else {
                    if (animInvia!=null)animInvia.stop();
                    btnInvia.setBackgroundResource(R.drawable.btninvia);
                }
            }

            // Reschedules itself until onDestroy removes these callbacks.
            timerHandler.postDelayed(this,1000);
        }
    };
    /**
     * Built in a field initializer, so it is bound to the looper of the thread that constructs the
     * activity; transports post host and transfer events to it.
     */
    Handler handler=new MyHandlerClass(this);

    /**
     * Moves the display from the icon canvas to the list once the index of a new host reaches the
     * canvas capacity. A capacity of 0 or less never triggers the switch, and the switch happens
     * only once because vislista stays true until the network is changed.
     */
    public void toomuch(int kkk){

        // With a capacity of 12, hosts 0 to 11 appear on the canvas and the host with index 12
        // triggers the switch.
        if (tela.getMaxIco()>0){
            if (kkk>=tela.getMaxIco()){
                if (!vislista){
                    vislista=true;
                    tela.setVisibility(View.GONE);
                    tela.resetTela();
                    // The adapter wraps the same lista object, so hosts added later by the handler
                    // appear after notifyDataSetChanged.
                    xadapter=new ListAdapter(this, R.layout.sendlistrow, lista);
                    final ListView listView1 = (ListView) findViewById(R.id.listViewSend);
                    btnInvia = (Button) findViewById(R.id.listbuttonSend);

                    listView1.setAdapter(xadapter);
                    flipper.showPrevious();
                }
            }
        }
    }
    /**
     * ClsBT.stopThread is applied to every host's thread, including threads started by the TCP
     * transport.
     */
    public void stopTx(){
        int kkk=0;
        while (kkk<computers.size()){
            ClsBT.stopThread(computers.get(kkk).getThread());
            kkk++;
        }
    }
    /**
     * Hides the network and selection buttons and shows stop, then stores the new thread in the
     * host's Target, where invia, the timer and doneTx look for it. Wi-Fi sends go to port 12777.
     */
    public Thread startSend(Target nodo, int kkk){
        visPulsanti(true);
        if (CERCA_BT.equals(reteScelta)){
            //invio via bluetooth
           computers.get(kkk).setThread(clsBT.sendThruBT(computers.get(kkk).getMac(), kkk, bluetoothAdapter, handler));
        }else {
            //invio via WiFi
            computers.get(kkk).setThread(clsTCP.sendThruTcp(computers.get(kkk).getMac(), 12777, kkk, handler));
        }
        return  computers.get(kkk).getThread();
    }

    /**
     * Acts only for Bluetooth: it raises stop and closes the transport's scan threads; for Wi-Fi
     * it does nothing.
     */
    public void stopDiscover() {
        if(CERCA_BT.equals(reteScelta)){
            stop=true;
            if (clsBT!=null){
                clsBT.closeScanThreads();
            }
        }
    }
    /**
     * Relies on lista and computers having the same size, since the same index is used in both.
     */
    public void invia(View view) {
        int kkk=0;int numsend=0;
        // Clears the error state of the selected failed hosts before they are sent again.
        resetTxErr();
        for (kkk=0;kkk<lista.size();kkk++){
            if(lista.get(kkk).isSelect()){
                numsend++;
            }
        }
        for (kkk=0;kkk<lista.size();kkk++){
            // Hosts that are still transferring are skipped, so their thread stays tracked.
            Thread thread=computers.get(kkk).getThread();
            // A host is skipped if it is unselected, if all its files succeeded (for example 3 of
            // 3), or if its thread is still alive.
            if(lista.get(kkk).isSelect() && computers.get(kkk).filesOk!=computers.get(kkk).filesTotali && !(thread!=null && thread.isAlive())){
                startSend(computers.get(kkk), kkk);
            }
        }
    }
    public synchronized boolean getStop(){
        return stop;
    }

    /**
     * Needs onCreateOptionsMenu to have run, because every cached item is dereferenced; tx true
     * leaves only the stop item visible.
     */
    private void visPulsanti(boolean tx){
        buttonWiFi.setVisible(!tx);
        buttonBT.setVisible(!tx);
        buttonSel.setVisible(!tx);
        buttonUnSel.setVisible(!tx);
        buttonToggleSel.setVisible(!tx);
        buttonStop.setVisible(tx);
    }


    /**
     * Returns the UUID scan thread from ClsBT only for a Bluetooth host that is not already known
     * to run the app's listener; otherwise it returns null.
     */
    public Thread startSearchUiid(Target nodo, int kkk){
        if (CERCA_BT.equals(reteScelta)){
            //se il destinatario non ha già l'app in ascolto cerco i suoi UUID
            if (nodo.getListener()!=Target.TIPO_MYAPP){
                BluetoothDevice device2 = bluetoothAdapter.getRemoteDevice(computers.get(kkk).getMac());
                return clsBT.scanDeviceUiid(device2);
            }

        }
        return null;
    }
    public void openFolder(){
        SharedPreferences settings = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The directory comes from "btDirectory" with a trailing slash and falls back to
        // Settings.STANDARDDIR.
        String rootdir = settings.getString("btDirectory", Settings.STANDARDDIR)+"/";
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        Uri uri = Uri.parse(rootdir);
        intent.setDataAndType(uri, "text/csv");
        startActivity(Intent.createChooser(intent, "Open folder"));
    }
    /**
     * Recognises the failed state that the error branch of handleMessage leaves: with 3 files it
     * sets filesOk 0 and filesTx 3, and this resets both to 0, the percentage to 0 and the error
     * flag, so invia can send again.
     */
    private void resetTxErr(){
        int kkk=0;
        while (kkk<lista.size()){
            if (lista.get(kkk).isSelect() && computers.get(kkk).filesOk!=computers.get(kkk).filesTotali && computers.get(kkk).filesTx==computers.get(kkk).filesTotali){
                computers.get(kkk).filesOk=0;
                computers.get(kkk).filesTx=0;
                lista.get(kkk).setPercentuale(0);
                lista.get(kkk).setErrore(false);
                xadapter.notifyDataSetChanged();
            }
            kkk++;
        }
    }

    /*
    *
    * GESTIONE HANDLER
    *
    * */
    private static class MyHandlerClass extends Handler {

        /**
         * Held weakly so that messages still queued do not keep a finished activity in memory.
         */
        WeakReference<GraphSendActivity> mActivity;
        public MyHandlerClass(GraphSendActivity mActivity) {
            this.mActivity = new WeakReference<GraphSendActivity>(mActivity);
        }

        /**
         * Runs on the thread that owns this handler, so every change to computers, lista and the
         * views below happens there. The activity is held only weakly, and mActivity.get() returns
         * null once it has been collected; every branch then dereferences myActivity.
         */
        @Override
        public void handleMessage(Message msg) {

            GraphSendActivity myActivity = mActivity.get();
            String addr, name;
            int btclass,myapp;
            int kkk;
            Bundle b = msg.getData();
            int oper = b.getInt(FIELD_OPER);
            // Hosts are matched by address with a linear search, so kkk ends either at the
            // existing host's index or at the list size, which becomes the new host's index.
            if (oper==FIELD_OPER_TCP_NODE) {
                //trovato un nodo via WiFi
                addr = b.getString(FIELD_ADDRESS);
                name = b.getString(FIELD_NOME);
                myapp=b.getInt(FIELD_SERVICE);


                SharedPreferences settings = myActivity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                // The selection tip appears only for the first host found, and only while
                // "showTips" is on.
                if (myActivity.computers.size()<1 && settings.getBoolean("showTips", true)){
                    Toast toast = Toast.makeText(myActivity, R.string.tutSelectSome, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
                    toast.show();
                }
                kkk=0;
                while (kkk<myActivity.computers.size()){
                    if (myActivity.computers.get(kkk).getMac().equals(addr)) break;
                    kkk++;
                }
                // A known host is never added twice; its listener can only be raised to the app's
                // own type, never lowered.
                if (kkk<myActivity.computers.size()){
                    //se l'host è già presente cambio al più il listener
                    if (myapp == FIELD_SERVICE_MYAPP && myActivity.computers.get(kkk).getListener()!=Target.TIPO_MYAPP){
                        myActivity.computers.get(kkk).setListener(Target.TIPO_MYAPP);
                        myActivity.lista.get(kkk).setMyapp(true);
                        if (myActivity.vislista){
                            myActivity.xadapter.notifyDataSetChanged();
                            return;
                        }else {
                            myActivity.tela.aggiornaIcone(kkk, myActivity.computers.get(kkk));
                        }

                    }
                    return;
                }
                //target per Wi-Fi
                Target target=new Target(name, addr, "", null, null, null, null, false, myActivity.files.length, Target.TIPO_MYAPP);
                myActivity.computers.add(target);
                ListData objectItemData = new ListData(target.getNomeSempl(), false, kkk,0,target.getListener()==Target.TIPO_MYAPP);
                myActivity.lista.add(objectItemData);
                // Called after the row is added, so if the view switches now, the new list already
                // contains this host.
                myActivity.toomuch(kkk);

                if (myActivity.vislista){
                    myActivity.xadapter.notifyDataSetChanged();
                    return;
                }else {
                    myActivity.tela.aggiornaIcone(kkk, myActivity.computers.get(kkk));
                }

            }else if (oper==FIELD_OPER_BT_NODE) {
                //trovato un nodo via BT
                addr = b.getString(FIELD_ADDRESS);
                name = b.getString(FIELD_NOME);
                btclass=b.getInt(FIELD_BTCLASS);
                myapp=b.getInt(FIELD_SERVICE);


                SharedPreferences settings = myActivity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                if (myActivity.computers.size()<1 && settings.getBoolean("showTips", true)){
                    Toast toast = Toast.makeText(myActivity, R.string.tutSelectSome, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
                    toast.show();
                }
                kkk=0;
                //cerco se l'host è già presente nella lista
                while (kkk<myActivity.computers.size()){
                    if (myActivity.computers.get(kkk).getMac().equals(addr)) break;
                    kkk++;
                }
                if (kkk<myActivity.computers.size()){
                    //se l'host è già presente cambio al più il listener
                    if (myapp == FIELD_SERVICE_MYAPP && myActivity.computers.get(kkk).getListener()!=Target.TIPO_MYAPP){
                        myActivity.computers.get(kkk).setListener(Target.TIPO_MYAPP);
                        myActivity.lista.get(kkk).setMyapp(true);
                        if (myActivity.vislista){
                            myActivity.xadapter.notifyDataSetChanged();
                        }else {
                            myActivity.tela.aggiornaIcone(kkk, myActivity.computers.get(kkk));
                        }

                    }else if (myapp == FIELD_SERVICE_OPP && myActivity.computers.get(kkk).getListener()!=Target.TIPO_MYAPP){
                        myActivity.computers.get(kkk).setListener(Target.TIPO_OPP);
                        if (myActivity.vislista){

                            myActivity.xadapter.notifyDataSetChanged();
                        }else {
                            myActivity.tela.aggiornaIcone(kkk, myActivity.computers.get(kkk));
                        }
                    }

                    // The shared counter means the second repeated report of any such host,
                    // counted since the class was loaded, selects it on the canvas.
                    if (myActivity.computers.get(kkk).getNomeSempl().startsWith("Wind")){
                        volte++;
                        if (Funzioni.DEBUGGING) System.out.println("volte" + volte);
                       if (volte==2){
                            myActivity.tela.seleziona(kkk);
                        }
                    }
                    return;
                }
                Target target;
                //target per Bluetooth
                if(myapp == FIELD_SERVICE_MYAPP){
                    target=new Target(name, addr, ClsBT.getTipoDaBtClass(btclass, myActivity), null, null, null, null, false, myActivity.files.length, Target.TIPO_MYAPP);
                }else if(myapp == FIELD_SERVICE_OPP){
                    target=new Target(name, addr, ClsBT.getTipoDaBtClass(btclass, myActivity), null, null, null, null, false, myActivity.files.length, Target.TIPO_OPP);
                }else {
                    target=new Target(name, addr, ClsBT.getTipoDaBtClass(btclass, myActivity), null, null, null, null, false, myActivity.files.length, Target.TIPO_NONE);
                }

                myActivity.computers.add(target);
                ListData objectItemData = new ListData(target.getNomeSempl(), false, kkk,0,target.getListener()==Target.TIPO_MYAPP);
                myActivity.lista.add(objectItemData);
                myActivity.toomuch(kkk);

                if (myActivity.vislista){
                    myActivity.xadapter.notifyDataSetChanged();
                    return;
                }else {
                    myActivity.tela.aggiornaIcone(kkk, myActivity.computers.get(kkk));
                }
            }else if (oper==FIELD_OPER_BT_TXEND || oper==FIELD_OPER_TCP_TXEND){
                //cambio icona tutto ok
                kkk=b.getInt(FIELD_INDEX);
                myActivity.computers.get(kkk).filesOk=myActivity.computers.get(kkk).filesTotali;
                myActivity.computers.get(kkk).filesTx=myActivity.computers.get(kkk).filesTotali;
                myActivity.lista.get(kkk).setPercentuale(100);
                if (myActivity.vislista){
                    myActivity.xadapter.notifyDataSetChanged();
                }else {
                    myActivity.tela.aggiornaIcone(kkk, myActivity.computers.get(kkk));
                }
                myActivity.doneTx();
            }else if (oper==FIELD_OPER_BT_TXERR || oper==FIELD_OPER_TCP_TXERR){
                //cambio icona errore
                kkk=b.getInt(FIELD_INDEX);
                String text = b.getString(FIELD_MSG);
                myActivity.computers.get(kkk).filesOk=0;
                myActivity.computers.get(kkk).filesTx=myActivity.computers.get(kkk).filesTotali;
                myActivity.lista.get(kkk).setErrore(true);
                if (myActivity.vislista){
                    myActivity.xadapter.notifyDataSetChanged();
                }else {
                    myActivity.tela.aggiornaIcone(kkk, myActivity.computers.get(kkk));
                }
                //visualizzo il messaggio tipo toast
                Toast toast = Toast.makeText(myActivity, myActivity.computers.get(kkk).getNomeSempl()+":"+text , Toast.LENGTH_LONG);
                toast.show();
                myActivity.doneTx();

            }else if (oper==FIELD_OPER_BT_TXRETRY){
                kkk=b.getInt(FIELD_INDEX);
                //riprovo l'invio via OBEX
                if (myActivity.clsBT!=null){
                    myActivity.computers.get(kkk).setThread(myActivity.clsBT.sendThruObexBT(myActivity.computers.get(kkk).getMac(), kkk, myActivity.bluetoothAdapter, myActivity.handler));
                }

            }else if (oper==FIELD_OPER_PROGRESS){
                kkk=b.getInt(FIELD_INDEX);
                int perc=b.getInt(FIELD_PERCENTUALE);
                myActivity.computers.get(kkk).percentuale= perc;
                myActivity.lista.get(kkk).setPercentuale(perc);
                if (myActivity.vislista){
                    myActivity.xadapter.notifyDataSetChanged();
                }else {
                    myActivity.tela.aggiornaIcone(kkk, myActivity.computers.get(kkk));
                }
            }else if (oper==FIELD_OPER_TCP_MSG){
                Toast.makeText(myActivity, R.string.tutOpenAppload, Toast.LENGTH_LONG).show();

            }else {
                if (Funzioni.DEBUGGING) System.out.print("oper:");
                if (Funzioni.DEBUGGING) System.out.println(oper);
            }
            return;
        }        }
    /**
     * The done toast appears only when no host thread is both alive and uninterrupted.
     */
    private void doneTx() {
        boolean offi=true;
        int kkk=0;
        while (kkk<computers.size()){
            Thread thread=computers.get(kkk).getThread();
            //se il thread esiste ed è vivo e ancora attivo
            if (thread!=null && thread.isAlive() && !thread.isInterrupted()){
                offi=false;
            }
            kkk++;
        }
        if (offi){
            Toast.makeText(this, R.string.done, Toast.LENGTH_LONG).show();
        }
    }
    // mostra le novità una volta ogni 10 aperture
    private void showWhatsNew(){
        // The counter is kept in the default preferences, not in "settings", and restarts at 0
        // once it exceeds 10000.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        long conta = pref.getLong("contatoreWhatsNew", 0);
        if (conta>10000)conta=0;
        // Counter values 0, 10, 20 and so on show the dialog, so it appears on the first opening
        // and on every tenth after it; after 10001 the wrap gives 0 and the dialog appears again.
        if (conta%10==0){
            // 1. Instantiate an AlertDialog.Builder with its constructor
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_activity_whatsnew);
            // 2. Chain together various setter methods to set the dialog characteristics
            builder.setMessage(R.string.whatsnew)
                    .setPositiveButton(R.string.btnwhatsnewGoto, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the store page of this package; the negative button only
                            // dismisses the dialog.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri
                                    .parse("market://details?id=it.solravel.appload"));
                            startActivity(intent);
                        }
                    })
                        .setNegativeButton(R.string.btnwhatsnewClose, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                // 3. Get the AlertDialog from create()
                AlertDialog dialog = builder.create();
                // 4. set position
                WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                // Places the dialog near the top-left corner, offset 100 by 100 pixels.
                wmlp.gravity = Gravity.TOP | Gravity.LEFT;
                wmlp.x = 100;   //x position
                wmlp.y = 100;   //y position
                // 5. Show the dialog to the user...
                dialog.show();
        }
        // Incremented and committed on every call, whether or not the dialog was shown.
        conta++;
        SharedPreferences.Editor editor = pref.edit();

        editor.putLong("contatoreWhatsNew", conta);
        editor.commit(); // commit to storage
    }
}
