/*
 * Tests the parsers of the main screen's files. Settings.leggi gets in-memory records, while
 * NetFragment.leggiRetiOk and OperFragment.leggiStoria get files that are written to app storage
 * first. Each case feeds a crafted record and checks the values read, the defaults kept, or the
 * exception thrown.
 */
package it.solravel.appload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The rules of the files the main screen keeps: settings.txt, networks.txt, history.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedFilesTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Public Downloads path, which the folder rules and getPathFinale measure against.
	 */
	private final String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

	@Test
	public void settingsRecord() throws Exception {
		Settings settings = new Settings();
		settings.setNomeDevice("x");
		// A length of 0 counts as too little data and resets the name to empty.
		settings.leggi(new byte[2000], 0);
		assertEquals("too little data gives the defaults", "", settings.getNomeDevice());

		settings.setNomeDevice("x");
		// Version 00 throws, yet the name is still reset to the default.
		assertThrows(settings, "00\n1\na\nb\n0\nx\n");
		assertEquals("an older version gives the defaults", "", settings.getNomeDevice());

		settings.setShowTips(false);
		// The six lines hold the version, a 1, the Bluetooth folder, the Wi-Fi folder, the network
		// choice and the name. Network choice 1 reads as PREF_NET_BT.
		leggi(settings, "01\n1\n/altrove\n" + downloads + "/w\n1\nnome\n");
		assertEquals("a Bluetooth folder outside Downloads takes the Wi-Fi one", downloads + "/w", settings.getBtDirectory());
		assertEquals(Settings.PREF_NET_BT, settings.getPrefNetwork());
		assertFalse("a six-line record keeps the tips setting", settings.isShowTips());

		// Here the Wi-Fi folder lies outside Downloads and the network choice is 2. Reading
		// throws, and both folders end at STANDARDDIR.
		assertThrows(settings, "01\n1\n" + downloads + "/b\n/altrove\n2\nnome\n1\n1\n");
		assertEquals(Settings.STANDARDDIR, settings.getWifiDirectory());
		assertEquals(Settings.STANDARDDIR, settings.getBtDirectory());
		// getPathFinale returns the part below Downloads, or STANDARDFOLDER for a path outside it.
		assertEquals(Settings.STANDARDFOLDER, Settings.getPathFinale("/altrove/x"));
		assertEquals("sub/dir", Settings.getPathFinale(downloads + "/sub/dir"));
	}

	@Test
	public void networksFile() throws Exception {
		// A version line, then one o: or n: line per network, read in file order.
		List<NetsData> reti = NetFragment.leggiRetiOk(file(NetFragment.FILENET, "01\no:Casa\nn:Bar\n"));
		assertEquals(2, reti.size());
		assertTrue(reti.get(0).isOk());
		assertEquals("Bar", reti.get(1).getName());
		assertFalse(reti.get(1).isOk());
		assertTrue("an older version reads as none", NetFragment.leggiRetiOk(file(NetFragment.FILENET, "00\no:Casa\n")).isEmpty());
	}

	@Test
	public void historyFile() throws Exception {
		List<OperData> storia = new OperFragment().leggiStoria(
				file(OperFragment.FILEHISTORY, "01\t1\ta.txt\t10\t5\tOK\n01\tx\tb.txt\t1\t1\tOK\n01\t3\tc.txt\n00\t4\td.txt\t1\t1\tOK\n"));
		assertEquals("bad numbers, short lines and 00 lines are skipped", 1, storia.size());
		assertEquals("a.txt", storia.get(0).getName());
		assertEquals(10, storia.get(0).getTotBytes());
		assertEquals(5, storia.get(0).getTxBytes());
	}

	/**
	 * Any exception passes; only a normal return fails the test.
	 */
	private static void assertThrows(Settings settings, String record) {
		try {
			leggi(settings, record);
			fail("expected an exception for " + record);
		} catch (Exception e) {
		}
	}

	private static void leggi(Settings settings, String testo) throws Exception {
		byte[] dati = testo.getBytes(StandardCharsets.UTF_8);
		// The exact byte length is passed along with the array.
		settings.leggi(dati, dati.length);
	}

	private FileInputStream file(String nome, String testo) throws Exception {
		try (FileOutputStream out = app.openFileOutput(nome, Context.MODE_PRIVATE)) {
			out.write(testo.getBytes(StandardCharsets.UTF_8));
		}
		// The file is rewritten on every call, and a fresh input stream on it is returned for the
		// parser.
		return app.openFileInput(nome);
	}
}
