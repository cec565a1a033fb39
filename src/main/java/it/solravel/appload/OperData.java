/*
 * Holds one transfer entry: an id, a display name, total bytes, bytes sent and an error flag. The
 * byte counts and the error flag are read and written through synchronized methods, so a worker
 * thread can update progress while the UI thread reads it. The name and id have no such locking
 * and are set at construction.
 */
package it.solravel.appload;

import java.io.Serializable;

public class OperData implements Serializable {
	private static final long serialVersionUID = -5435670920302756945L;
	private String name = "";
	private long id = 0;
	private long totBytes = 0;
	private long txBytes = 0;
	private boolean errore = false;

	public OperData(long id, String name, long totB, long txB) {
		setId(id);
		setName(name);
		setTotBytes(totB);
		setTxBytes(txB);
	}
	
	
	public synchronized boolean isErrore() {
		return errore;
	}
	public synchronized void setErrore(boolean errore) {
		this.errore = errore;
	}
	public synchronized long getTotBytes() {
		return totBytes;
	}
	public synchronized void setTotBytes(long totBytes) {
		this.totBytes = totBytes;
	}
	public synchronized long getTxBytes() {
		return txBytes;
	}
	public synchronized void setTxBytes(long txBytes) {
		this.txBytes = txBytes;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}

}
