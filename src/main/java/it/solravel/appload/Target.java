/*
 * Describes one transfer destination: its name, MAC, type, selection flag, file counters and four
 * status icons, plus a worker thread and a listener id. The constructor uses the MAC when the name
 * is null and draws each missing icon by ringing iconaOff with a colored border: cyan for on,
 * green for end, red for error. It also derives a short display name, nomeSempl. Only the thread
 * accessors and setIconaErr are synchronized.
 */
package it.solravel.appload;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Target {
	public static final int TIPO_NONE=0;
	public static final int TIPO_MYAPP=1;
	public static final int TIPO_OPP=2;

	private String nome;
	private String mac;
	private String tipo;
	/**
	 * Public and written directly, like the counters below.
	 */
	public boolean selez;
	private Thread thread;
	private int listener;
	public int filesTotali;
	public int filesTx=0;
	public int filesOk=0;
	public int percentuale=0;
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	private Bitmap iconaOn;
	private Bitmap iconaOff;
	private Bitmap iconaEnd;
	private Bitmap iconaErr;
	private String nomeSempl;
	public Bitmap getIconaOn() {
		return iconaOn;
	}
	public void setIconaOn(Bitmap iconaOn) {
		this.iconaOn = iconaOn;
	}
	public Bitmap getIconaOff() {
		return iconaOff;
	}
	public void setIconaOff(Bitmap iconaOff) {
		this.iconaOff = iconaOff;
	}
	public String getNomeSempl() {
		return nomeSempl;
	}
	public synchronized Thread getThread() {
		return thread;
	}
	public int getListener() {
		return listener;
	}
	public void setListener(int listener) {
		this.listener = listener;
	}
	public synchronized void setThread(Thread thread) {
		this.thread = thread;
	}
	public Bitmap getIconaErr() {
		return iconaErr;
	}
	public synchronized void setIconaErr(Bitmap iconaErr) {
		this.iconaErr = iconaErr;
	}
	public Bitmap getIconaEnd() {
		return iconaEnd;
	}
	public void setIconaEnd(Bitmap iconaEnd) {
		this.iconaEnd = iconaEnd;
	}
	public Target(String nome, String mac, String tipo, 
			Bitmap iconaOn, Bitmap iconaOff, Bitmap iconaEnd, Bitmap iconaErr, 
			boolean selez,
			int filesTotali, int listener){
		this.filesTotali=filesTotali;
		// A null name falls back to the MAC, which also makes nomeSempl the full MAC.
		if (nome==null) this.nome=mac;
		else this.nome=nome;
		this.mac=mac;
		this.tipo=tipo;
		this.selez=selez;
		this.iconaOff=iconaOff;
		this.listener=listener;
		//Icone mancanti: bordo ciano, verde o rosso attorno a iconaOff
		if (iconaOn==null) this.iconaOn=Funzioni.bordImageCircle(iconaOff, Color.argb(255, 0, 255,255));
		else this.iconaOn=iconaOn;
		if (iconaEnd==null) this.iconaEnd=Funzioni.bordImageCircle(iconaOff, Color.argb(255, 0, 255,0));
		else this.iconaEnd=iconaEnd;
		if (iconaErr==null) this.iconaErr=Funzioni.bordImageCircle(iconaOff, Color.argb(255, 255,0,0));
		else this.iconaErr=iconaErr;
		// An empty name or one equal to the MAC is kept whole.
		if (nome==null || nome.equals("") || this.nome.equals(this.mac)) this.nomeSempl=this.nome;
		else {
			int pos=this.nome.indexOf(".");
			// With no dot or a dot before index 10, the name is cut to 10 characters:
			// "kitchen.lan" gives "kitchen.la". Otherwise it is cut at the dot:
			// "livingroomtv.home" gives "livingroomtv".
			if (pos<10) this.nomeSempl=this.nome.substring(0, Math.min(10, this.nome.length()));
			else this.nomeSempl=this.nome.substring(0, pos);
		}
	}
}
