/*
 * Shows and edits the app's settings. onCreate loads the saved settings from a private file into a
 * Settings object, and onCreateView fills the form from it. Any later change to a field makes a
 * warning label appear. salva reads the form back into a fresh Settings through scaricaForm,
 * passes the preferences to Settings.scrivi and writes the returned bytes to the same file, hiding
 * the label only when the write succeeds. The fragment also steps a tutorial through its widgets,
 * using pageTut to remember the current page.
 */
package it.solravel.appload;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SettingsFragment extends Fragment {

	/**
	 * Private app file holding the serialized settings; onCreate and tutorialSet read it, salva
	 * overwrites it.
	 */
	public static String FILESETTINGS="settings.txt";
	/**
	 * Filled by onCreate before onCreateView reads it; scaricaForm replaces it with a new instance
	 * on every save.
	 */
	private Settings settings = new Settings();
	private View view;
	private TextView lblWarn;
	/**
	 * Last tutorial page requested; restartTutorial resumes from it.
	 */
	private int pageTut=0;
	/**
	 * Set in onAttach; tutorialNext checks it for null before reading preferences.
	 */
	public Activity mActivity;
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    this.mActivity=activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		this.view=inflater.inflate(R.layout.fragment_settings, container, false);
		
		EditText txt1 = (EditText) view.findViewById(R.id.txtWiFiDir); 
		// The stored path goes through getPathFinale for display, and scaricaForm turns it back
		// with getPathCompleto.
		txt1.setText(Settings.getPathFinale(settings.getWifiDirectory()));
		ImageView imgWarn = (ImageView) view.findViewById(R.id.imageView1);
		// Checking at display time can already create the folder, because testDirOk calls mkdirs,
		// and it marks the field when the folder is unusable.
		setPathState(txt1,imgWarn);
		
		EditText txt2 = (EditText) view.findViewById(R.id.txtBtDir); 
		txt2.setText(Settings.getPathFinale(settings.getBtDirectory()));
		EditText txt3=(EditText) view.findViewById(R.id.txtViewNome);
		txt3.setText(settings.getNomeDevice());
		
		//Impostaz che riguardano l'interfaccia
		CheckBox chk=(CheckBox) view.findViewById(R.id.chkTips);
		chk.setChecked(settings.isShowTips());
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// setChecked runs before this listener is attached, so loading the saved value
				// does not show the warning; lblWarn is assigned before any user click can reach
				// here.
				lblWarn.setVisibility(View.VISIBLE);
			}			
		});
		
		
		//Impostaz che riguardano il TRX
		RadioButton changeRB = (RadioButton) view.findViewById(R.id.rbBT);
		RadioButton changeWF = (RadioButton) view.findViewById(R.id.rbWiFi);
		RadioButton changeLast = (RadioButton) view.findViewById(R.id.rbLastUsed);
		// Any stored value other than BT or WIFI selects the last-used option.
		if( settings.getPrefNetwork() == Settings.PREF_NET_BT) changeRB.setChecked(true);
		else if ( settings.getPrefNetwork() == Settings.PREF_NET_WIFI) changeWF.setChecked(true);
		else changeLast.setChecked(true);
		
		lblWarn=(TextView)view.findViewById(R.id.lblWarn);
		lblWarn.setVisibility(View.INVISIBLE);
		// The watchers are attached after the initial setText calls, so filling the form does not
		// raise the warning.
		txt1.addTextChangedListener(new TxtChangedListener());
		txt2.addTextChangedListener(new TxtChangedListener());
		txt3.addTextChangedListener(new TxtChangedListener());
		RadioGroup grp=(RadioGroup)view.findViewById(R.id.radioGroup1);
		grp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				lblWarn.setVisibility(View.VISIBLE);
				
			}
		});
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the instance retained across configuration changes, the file read below and the
		// settings field outlive the view.
		setRetainInstance(true);
		//Gestione recupero parametri salvati
		FileInputStream fis = null;
		// One read of at most 2000 bytes; if the file is missing, len stays 0 when passed to
		// leggi.
		byte [] dati = new byte[2000];
		int len=0;
		try {
		    fis = getActivity().openFileInput(FILESETTINGS);
		    try {
				len=fis.read(dati);
			} catch (IOException e) {
			}
		} catch (FileNotFoundException e1) {
		}finally{
			if(fis!=null)
				try {
					fis.close();
				} catch (IOException e) {
				}
		}
    	try {
			// Any parsing failure is swallowed, leaving settings as new Settings built it.
			settings.leggi(dati,len);
		} catch (Exception e) {
		}
    	
	}
	@Override
	public void onPause() {
		super.onPause();
		
	}
	private void scaricaForm(){
		// The form has no control for the tutorial flag, so it is carried over from the old
		// instance into the new one.
		boolean tutorial=true;
		if(settings!=null) tutorial=settings.isTutorial();
		settings = new Settings();
		EditText txt1=(EditText) view.findViewById(R.id.txtWiFiDir);
		ImageView imgWarn=(ImageView) view.findViewById(R.id.imageView1);
		// Both directories are stored only when the WiFi folder passes the check; otherwise they
		// keep the new instance's defaults.
		boolean ok = setPathState(txt1,imgWarn);
		if(ok) {
			settings.setWifiDirectory(Settings.getPathCompleto(txt1.getText().toString()));
			settings.setBtDirectory(Settings.getPathCompleto(((EditText) view.findViewById(R.id.txtBtDir)).getText().toString()));
		}
		txt1=(EditText) view.findViewById(R.id.txtViewNome);
		settings.setNomeDevice(txt1.getText().toString().trim());
		// Always true, whatever the form shows.
		settings.setStayAlive(true);
		
		
		//Impostaz che riguardano l'interfaccia
		CheckBox chk=(CheckBox) view.findViewById(R.id.chkTips);
		settings.setShowTips(chk.isChecked());
		
		//Impostaz che riguardano il TRX
		RadioButton r1=(RadioButton) view.findViewById(R.id.rbBT);
		// Precedence is BT, then WiFi, otherwise last used.
		if(r1.isChecked()) settings.setPrefNetwork(Settings.PREF_NET_BT); 
		else {
			r1 = (RadioButton) view.findViewById(R.id.rbWiFi);
			if ( r1.isChecked()) settings.setPrefNetwork(Settings.PREF_NET_WIFI); 
			else  settings.setPrefNetwork(Settings.PREF_NET_LAST); 
		}

		settings.setTutorial(tutorial);
		lblWarn.setVisibility(View.INVISIBLE);
	}
	/**
	 * Needs onCreateView to have run, since scaricaForm and the label use view and lblWarn.
	 * MODE_PRIVATE replaces the file's previous contents.
	 */
	public void salva(SharedPreferences pref) {
		scaricaForm();
		byte [] data = settings.scrivi(pref);
	    FileOutputStream fos = null;
	    try {
	      fos = getActivity().openFileOutput(FILESETTINGS, Context.MODE_PRIVATE);
	      fos.write(data);
	    } catch (FileNotFoundException e) {
			e.printStackTrace();
			lblWarn.setVisibility(View.VISIBLE);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			lblWarn.setVisibility(View.VISIBLE);
			return;
		}finally{
			if(fos!=null)
				try {
					fos.close();
				} catch (IOException e) {
				}
		}
		
		// Reached only after a successful write, because both catch blocks return with the warning
		// visible.
		lblWarn.setVisibility(View.INVISIBLE);
	}
	/**
	 * Returns true when the path is usable, hiding the icon and clearing the error; otherwise it
	 * shows both with the message.
	 */
	private boolean setPathState(EditText et,ImageView imgWarn){
		String err = "";
		String path = Settings.getPathCompleto(et.getText().toString());
		err = testDirOk(path);
		if (err.equals("")) {
			imgWarn.setVisibility(View.INVISIBLE);
			et.setError(null);
		}
		else {
			imgWarn.setVisibility(View.VISIBLE);
			et.setError(err);
		}		
		return err.equals("");
	}
	/**
	 * Returns an empty string when the folder exists and is writable, or was just created with all
	 * its parents; otherwise it returns a message.
	 */
	private String testDirOk(String path)
	{
		String err="";
		File f = new File(path);
		if (f.exists()) {
			if (!f.canWrite()) err="Can't write to folder";
	      } 
	    else {
	         if(!f.mkdirs()) err="Can't create folder";
	      }
		return err;
	}
	private class TxtChangedListener implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			lblWarn.setVisibility(View.VISIBLE);			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
	public void tutorialNext(int page){
		// Runs only when the "tutorial" preference is true or absent, since the default is true.
		if (mActivity!=null && mActivity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("tutorial", true)){
			pageTut=page;
			// Page 0 shows the opening dialog and pages 1 to 8 point at one widget each; any other
			// number only updates pageTut.
			if (page==0) Tutorial.initial(this).show();
			else if (page==1) Tutorial.settingsService(	this, page, view.findViewById(R.id.btnCloseDef));
			else if (page==2) Tutorial.settingsService(	this, page, view.findViewById(R.id.chkTips));
			else if (page==3) Tutorial.settingsService(	this, page, view.findViewById(R.id.txtWiFiDir));
			else if (page==4) Tutorial.settingsService(	this, page, view.findViewById(R.id.txtViewNome));
			else if (page==5) Tutorial.settingsService(	this, page, view.findViewById(R.id.rbLastUsed));
			else if (page==6) Tutorial.settingsService(	this, page, view.findViewById(R.id.rbWiFi));
			else if (page==7) Tutorial.settingsService(	this, page, view.findViewById(R.id.btnTutorial));
			else if (page==8) Tutorial.settingsService(	this, page, view.findViewById(R.id.lblWarn));
		}
	}
	public void restartTutorial() {
		// Starts over at page 1 from 0 or past 7: pageTut 8 gives 1, while pageTut 4 resumes at 4.
		if ( (pageTut==0) || (pageTut >7 ) ) pageTut=1;
		tutorialNext(pageTut);
	}
	/**
	 * The local Settings shadows the field, so the form's settings stay untouched; only the
	 * preferences are handed to scrivi, and the file is not rewritten.
	 */
	public void tutorialSet(boolean valore) {
		//Gestione recupero parametri salvati
		Settings settings = new Settings();
		FileInputStream fis = null;
		byte [] dati = new byte[2000];
		int len=0;
		try {
		    fis = getActivity().openFileInput(FILESETTINGS);
		    try {
				len=fis.read(dati);
			} catch (IOException e) {
			}
		} catch (FileNotFoundException e1) {
		}finally{
			if(fis!=null)
				try {
					fis.close();
				} catch (IOException e) {
				}
		}
		try {
			// A failure in leggi or scrivi silently skips the update.
			settings.leggi(dati,len);
			settings.setTutorial(valore);
			settings.scrivi(getActivity().getBaseContext().getSharedPreferences("settings", Context.MODE_PRIVATE));
		} catch (Exception e) {
		}
	}	
}
