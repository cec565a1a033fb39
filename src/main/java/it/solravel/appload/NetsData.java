package it.solravel.appload;

/**
 * One Wi-Fi network of the list: its name and whether files are received on it. nuovo is true for
 * a network found only in the system's list, not yet in the saved file.
 */
public class NetsData {
	private String name;
	private boolean ok;
	/**
	 * Set once at creation, unlike the name and the ok flag, which have setters.
	 */
	private final boolean nuovo;

	public NetsData(String name, boolean ok, boolean nuovo) {
		this.name = name;
		this.ok = ok;
		this.nuovo = nuovo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}
}
