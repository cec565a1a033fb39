package it.solravel.appload;

/**
 * One entry of the folder shown in the Send tab, with its check box state.
 */
public class FilemanData {
	private final String name;
	private final String path;
	private final boolean dir;
	/**
	 * Starts unchecked. Every listing makes new entries, so checks are lost on leaving a folder.
	 */
	private boolean select = false;

	public FilemanData(String name, String path, boolean dir) {
		this.name = name;
		this.path = path;
		this.dir = dir;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean isDir() {
		return dir;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
