/*
 * Holds the user settings: a keep-alive flag, the Bluetooth and Wi-Fi download folders, the
 * preferred network, the device name, and the tips and tutorial flags. leggi parses them from
 * newline-separated bytes and falls back to defaults on short or outdated data. scrivi writes the
 * same format back and also stores each value in SharedPreferences. Folders are kept under the
 * public Downloads directory; getPathCompleto and getPathFinale convert between a full path and
 * the part after that directory.
 */
package it.solravel.appload;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.UnsupportedEncodingException;

public class Settings {

	public final static String STANDARDFOLDER="it.solravel.appload";
	/**
	 * Worked out once, when the class loads, from the Downloads directory at that moment.
	 */
	public final static String STANDARDDIR=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+STANDARDFOLDER;
	public final static String NOME_PREFSETT="settings";
	public final static String NOME_STAYALIVE="stayAlive";
	public final static String NOME_LASTNETWORK="lastNetwork";
	public final static String NOME_PREFNETWORK="prefNetwork";
	
	public final static String NOME_BTDIRECTORY="btDirectory";
	public final static String NOME_WIFIDIRECTORY="wifiDirectory";
	public final static String NOME_DEVICE="nomeMio";
	
	public final static String NOME_SHOWTIPS="showTips";
	public final static String NOME_TUTORIAL="tutorial";
	
	public final static boolean FAIRICERCABT=false;
	
	private static final String VERSION ="01";
	
	/**
	 * These are the allowed values of prefNetwork, which scrivi stores as a plain integer.
	 */
	public static int PREF_NET_LAST = 0;
	public static int PREF_NET_BT = 1;
	public static int PREF_NET_WIFI = 2;
	
	private boolean stayAlive = true;
	private String btDirectory = STANDARDDIR;
	private String wifiDirectory = STANDARDDIR;
	private int prefNetwork = PREF_NET_LAST;
	private String nomeDevice="";
	
	private boolean showTips = true;
	private boolean tutorial = true;
	
	public synchronized boolean isTutorial() {
		return tutorial;
	}
	public synchronized void setTutorial(boolean tutorial) {
		this.tutorial = tutorial;
	}
	public synchronized boolean isShowTips() {
		return showTips;
	}
	public synchronized void setShowTips(boolean showTips) {
		this.showTips = showTips;
	}
	public synchronized String getNomeDevice() {
		return nomeDevice;
	}
	public synchronized void setNomeDevice(String nomeDevice) {
		this.nomeDevice = nomeDevice;
	}


	public static String getPathCompleto(String cartella) {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+cartella;
	}

	/**
	 * The +1 skips the separating slash. With Downloads at /sd/Download, "/sd/Download/pics" gives
	 * "pics". Downloads itself, or a path outside it, gives STANDARDFOLDER.
	 */
	public static String getPathFinale(String fullPath) {
		String defPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
		if ((fullPath.startsWith(defPath))&&(fullPath.length()>defPath.length())) {
			return fullPath.substring(defPath.length()+1);
		} else {
			return Settings.STANDARDFOLDER;
		}
	}
	
	public boolean isStayAlive() {
		return stayAlive;
	}
	public void setStayAlive(boolean stayAlive) {
		this.stayAlive = stayAlive;
	}
	public String getBtDirectory() {
		return btDirectory;
	}
	public void setBtDirectory(String btDirectory) {
		this.btDirectory = btDirectory;
	}
	public String getWifiDirectory() {
		return wifiDirectory;
	}
	public void setWifiDirectory(String wifiDirectory) {
		this.wifiDirectory = wifiDirectory;
	}
	public int getPrefNetwork() {
		return prefNetwork;
	}
	public void setPrefNetwork(int prefNetwork) {
		this.prefNetwork = prefNetwork;
	}
	
	
	public void leggi(byte[] dati, int len) throws Exception{
		// Null or under three bytes is the no-saved-data case: everything is reset to defaults
		// without an exception.
		if (!((len>=3)&&(dati!=null)&&(dati.length>=3))) {
			stayAlive = true;
			btDirectory = STANDARDDIR;
			wifiDirectory = STANDARDDIR;
			prefNetwork = PREF_NET_LAST;
			nomeDevice="";
			showTips = true;
			tutorial = true;

			return;
		}
		String datiString = new String(dati,0,len);
		String[] strarr = datiString.split("\\n",-1);
		// The version check is a string comparison, so "00" is rejected and "01" or "02" pass.
		// Data with fewer than six lines, or an older version, resets to defaults and then throws.
		if ((strarr.length<6)||(strarr[0].compareTo(VERSION)<0)) {
			stayAlive = true;
			btDirectory = STANDARDDIR;
			wifiDirectory = STANDARDDIR;
			prefNetwork = PREF_NET_LAST;
			nomeDevice="";
			showTips = true;
			tutorial = true;

			throw new Exception();
		} 
		
		String defPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
		
		// Only the text "1" means true; anything else, including "true", reads as false.
		stayAlive = strarr[1].equals("1");
		btDirectory = strarr[2];
		wifiDirectory = strarr[3];
		// A non-numeric value throws NumberFormatException here. stayAlive and both folders have
		// already been replaced by then.
		prefNetwork = Integer.parseInt(strarr[4]);
		nomeDevice = strarr[5];
		
		// A Bluetooth folder outside Downloads is replaced by the Wi-Fi folder. A Wi-Fi folder
		// outside Downloads resets both folders and throws before the tips and tutorial flags are
		// read.
		if (!btDirectory.startsWith(defPath))
			btDirectory = new String(wifiDirectory);
		if (!wifiDirectory.startsWith(defPath)) {
			btDirectory = STANDARDDIR;
			wifiDirectory = STANDARDDIR;
			throw new Exception("Standard download folder was moved, changed to standard");
		}
		
		// Data written by scrivi splits into 9 parts: 8 values plus an empty string after the
		// final newline. Older 6- or 7-line data leaves these two flags unchanged.
		if (strarr.length>=8) {
			showTips = strarr[6].equals("1");
			tutorial = strarr[7].equals("1");
		}
	}
	
	/**
	 * Returns the settings as UTF-8 text in the order leggi expects. It falls back to the platform
	 * charset only if UTF-8 is unsupported. The same values are also written to the given
	 * preferences under the NOME_ keys.
	 */
	public byte[] scrivi(SharedPreferences pref) {
		byte[] out;
		String valori = new String(VERSION)+"\n"+(stayAlive?"1":"0")+"\n"+btDirectory+'\n'+wifiDirectory+'\n'+Integer.toString(prefNetwork)+'\n'+nomeDevice+"\n"+(showTips?"1":"0")+"\n"+(tutorial?"1":"0")+"\n";
		try {
			out = valori.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			out = valori.getBytes();
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(NOME_STAYALIVE, stayAlive);
		editor.putString(NOME_BTDIRECTORY, btDirectory);
		editor.putString(NOME_WIFIDIRECTORY, wifiDirectory);
		editor.putInt(NOME_PREFNETWORK, prefNetwork);
		editor.putString(NOME_DEVICE, nomeDevice);
		
		editor.putBoolean(NOME_SHOWTIPS, showTips);
		editor.putBoolean(NOME_TUTORIAL, tutorial);
		
		// commit writes the preferences synchronously before the bytes are returned.
		editor.commit();
		
		return out;
	}
}
