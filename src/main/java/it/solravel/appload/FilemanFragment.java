/*
 * Lists the entries of one folder, starting at external storage, with folders first and then by
 * name, and lets the user tick entries and move between folders. The fragment keeps one list,
 * lista, that the adapter reads directly. Each folder change goes through apri, which clears and
 * refills that list, so ticks made in a folder are lost when another folder opens. The hosting
 * activity drives selection through seleziona, reads the ticked entries with getFilesScelti, and
 * sends back presses to goBack.
 */
package it.solravel.appload;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Send tab: lists one folder, folders first, each entry with a check box; a tap on a folder opens
 * it and back returns to its parent.
 */
public class FilemanFragment extends Fragment {

	/**
	 * Modes for seleziona: tick all, clear all, or invert each entry's tick.
	 */
	public static final int SELECTALL = 0;
	public static final int SELECTNONE = 1;
	public static final int SELECTTOGGLE = 2;

	/**
	 * Icons by the kind that Funzioni2.tipoByExt returns, in the order of its codes.
	 */
	private static final int[] ICONETIPO = { R.drawable.tipo_boh, R.drawable.tipo_immagine, R.drawable.tipo_audio,
			R.drawable.tipo_video, R.drawable.tipo_xls, R.drawable.tipo_doc, R.drawable.tipo_txt, R.drawable.tipo_ppw,
			R.drawable.tipo_pdf, R.drawable.tipo_compressed };

	/**
	 * goBack stops at this folder and closes the activity instead of going higher.
	 */
	private File cartellaIniziale = Environment.getExternalStorageDirectory();
	private File cartella = cartellaIniziale;
	/**
	 * The adapter holds this same list, so it must be changed in place and followed by
	 * notifyDataSetChanged.
	 */
	private final ArrayList<FilemanData> lista = new ArrayList<FilemanData>();
	private ArrayAdapter<FilemanData> adapter;
	private TextView txtCartella;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View locView = inflater.inflate(R.layout.fragment_fileman, container, false);
		txtCartella = (TextView) locView.findViewById(R.id.txtCartella);
		// Rows are recycled, so every call binds the row again to the entry at position.
		adapter = new ArrayAdapter<FilemanData>(inflater.getContext(), R.layout.filemanlistrow, lista) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				if (row == null)
					row = LayoutInflater.from(getContext()).inflate(R.layout.filemanlistrow, parent, false);
				final FilemanData dato = getItem(position);
				CheckBox chk = (CheckBox) row.findViewById(R.id.checkBoxFile);
				// The listener is replaced at each bind so a recycled check box writes to the
				// entry it now shows, not to the one it showed before.
				chk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dato.setSelect(((CheckBox) v).isChecked());
					}
				});
				chk.setChecked(dato.isSelect());
				((ImageView) row.findViewById(R.id.imgTipo)).setImageResource(iconaDi(dato));
				((TextView) row.findViewById(R.id.txtNomeFile)).setText(dato.getName());
				return row;
			}
		};
		ListView listView = (ListView) locView.findViewById(R.id.listViewFile);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only a folder opens; a file row does nothing on tap, and its tick changes only
				// through the check box.
				if (lista.get(position).isDir())
					apri(new File(lista.get(position).getPath()));
			}
		});
		// Runs after txtCartella and adapter exist, since apri uses both.
		apri(cartella);
		return locView;
	}

	private static int iconaDi(FilemanData dato) {
		if (dato.isDir())
			return R.drawable.tipo_cartella;
		int pos = dato.getName().lastIndexOf(".");
		// The extension keeps its dot, so "photo.jpg" gives ".jpg"; a name without a dot gives "",
		// and tipoByExt's code picks the icon.
		return ICONETIPO[Funzioni2.tipoByExt(pos < 0 ? "" : dato.getName().substring(pos))];
	}

	/**
	 * Shows the folder's entries, folders first, then by name; an unreadable folder shows empty.
	 */
	private void apri(File nuova) {
		cartella = nuova;
		lista.clear();
		// listFiles returns null for a folder that cannot be read, which leaves lista empty.
		File[] files = cartella.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// A folder sorts before a file; entries of the same kind compare by name
					// ignoring case, so folder "z", file "b" and file "A" come out as z, A, b.
					if (f1.isDirectory() != f2.isDirectory())
						return f1.isDirectory() ? -1 : 1;
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
			for (int kkk = 0; kkk < files.length; kkk++)
				lista.add(new FilemanData(files[kkk].getName(), files[kkk].getPath(), files[kkk].isDirectory()));
		}
		txtCartella.setText(cartella.getPath());
		adapter.notifyDataSetChanged();
	}

	/**
	 * Opens the parent folder; at the folder it started from the activity closes, as back does on
	 * the other tabs.
	 */
	public void goBack() {
		// getParentFile is null at the filesystem root, which also closes the activity.
		if (cartella.equals(cartellaIniziale) || cartella.getParentFile() == null)
			getActivity().finish();
		else
			apri(cartella.getParentFile());
	}

	public void seleziona(int modo) {
		for (int kkk = 0; kkk < lista.size(); kkk++) {
			// Any other mode leaves every entry as it is, but the list is still redrawn.
			if (modo == SELECTALL)
				lista.get(kkk).setSelect(true);
			else if (modo == SELECTNONE)
				lista.get(kkk).setSelect(false);
			else if (modo == SELECTTOGGLE)
				lista.get(kkk).setSelect(!lista.get(kkk).isSelect());
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only entries of the folder now shown can be returned, as apri rebuilds lista with nothing
	 * ticked.
	 */
	public ArrayList<FilemanData> getFilesScelti() {
		ArrayList<FilemanData> scelti = new ArrayList<FilemanData>();
		for (int kkk = 0; kkk < lista.size(); kkk++)
			if (lista.get(kkk).isSelect())
				scelti.add(lista.get(kkk));
		return scelti;
	}
}
