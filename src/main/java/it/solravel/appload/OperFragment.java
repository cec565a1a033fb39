/*
 * Shows a list of transfer operations. The list starts with a header row giving the server's start
 * time, followed by records loaded from the history file, then by live entries pushed through
 * aggiornaDati. The constructor builds the header. onCreateView loads the file only while the list
 * holds just that header, then wraps the list in an OperAdapter. aggiornaDati updates or appends
 * an entry and notifies that adapter, so it needs onCreateView to have run first; otherwise
 * adapter is null.
 */
package it.solravel.appload;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class OperFragment extends Fragment {

	private OperAdapter adapter;
	
	public static String FILEHISTORY = "history.txt";
	public static String HISTORYVERSION ="01";

	public ArrayList<OperData> lista = new ArrayList<OperData>();

	
	public OperFragment() {
		if (Funzioni.DEBUGGING) {
			System.out.println("FRAG CREA");
		}
		// If reading the service's start time throws for any reason, such as mService being null,
		// c stays null and the header shows no time.
		Calendar c = null;
		try {
			c = ManageActivity.mService.startTime;
		} catch (Exception e) {
			
		}
		if (c == null) {
			lista.add(new OperData(0,"Server started at ", 0, 0));
		} else {
			lista.add(new OperData(0,"Server started at " + DateFormat.getDateTimeInstance().format(c.getTime()), 0, 0));
		}
	}

	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Loading only when the list holds nothing beyond the header stops a recreated view from
		// appending the file's records a second time.
		if (lista.size() <= 1) {
			FileInputStream fis = null;
			try {
				// A missing history file is not an error: the list keeps just the header.
				fis = getActivity().openFileInput(FILEHISTORY);
				lista.addAll(leggiStoria(fis));
			} catch (FileNotFoundException e) {
				
			} finally {
				if (fis != null) try { fis.close(); } catch (IOException e) {};
			}

		}

		View locView = inflater.inflate(R.layout.fragment_oper, container,
				false);

		// The adapter wraps lista itself, so later additions in aggiornaDati show after
		// notifyDataSetChanged.
		adapter = new OperAdapter(inflater.getContext(), R.layout.operlistrow,
				lista);
		ListView listView = (ListView) locView
				.findViewById(R.id.listViewOpe);
		listView.setAdapter(adapter);
		return locView;
	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Finds the entry with this id by linear search and updates only its byte counts; the stored
	 * name is kept. If no entry matches, a new one is appended.
	 */
	public void aggiornaDati(long id,String nome,long totBytes,long txBytes)
	{
		for (int kkk = 0; kkk < lista.size(); kkk++) {
			if (lista.get(kkk).getId() == id) {
				lista.get(kkk).setTotBytes(totBytes);
				lista.get(kkk).setTxBytes(txBytes);
				adapter.notifyDataSetChanged();
				return; //trovato
			}
		}
		lista.add(new OperData(id,nome,totBytes,txBytes));
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Parses one record per line into a new list and leaves the fragment's own list untouched. A
	 * null stream gives an empty list.
	 */
	public ArrayList<OperData> leggiStoria(FileInputStream fis) {
		InputStreamReader reader = null;
		BufferedReader br = null;
		ArrayList<OperData> lista = new ArrayList<OperData>();
		if (fis != null) {
			try {
				reader = new InputStreamReader(fis);
				br = new BufferedReader(reader);
				String line = null;
				while ((line = br.readLine()) != null) {
					// The -1 limit keeps empty fields, so fields stay in place. Field 1 is the id,
					// 2 the name, 3 the total and 4 the bytes sent. For example,
					// "01\t5000\ta.txt\t2048\t512" becomes OperData(5000, "a.txt", 2048, 512).
					String[] strarr = line.split("\\t", -1);
					try {
						// Lines whose first field is "00" are skipped. Lines with too few fields
						// or non-numeric numbers throw inside this block and are dropped one by
						// one without stopping the read.
						if (!strarr[0].equals("00")) {
							OperData record = new OperData(Long.valueOf(strarr[1]), strarr[2], Long.valueOf(strarr[3]), Long.valueOf(strarr[4]));
							lista.add(record);
						}
					} catch (NumberFormatException e) {
					} catch (Exception e) {
						
					}
				}
			} catch (IOException e) {

			} finally {
				// Closing the BufferedReader also closes the reader and stream under it, so the
				// later closes here and in onCreateView find them already closed.
				if (br != null)
					try {
						br.close();
					} catch (IOException e1) {
					}
				if (reader != null)
					try {
						reader.close();
					} catch (IOException e) {
					}
			}
		}
		return lista;
	}

}
