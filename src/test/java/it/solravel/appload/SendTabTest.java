/*
 * Drives the Send tab over a small tree built on external storage before each test: a folder zeta
 * with a subfolder and a file, plus four top-level files of different types and sizes. The helpers
 * read names, type icons and check boxes straight from the ListView's child rows. Send is the Save
 * menu item on this tab, and the four arrays of its intent are compared entry by entry.
 */
package it.solravel.appload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Send tab: the folder list, opening folders and back, selection, and Send into GraphSendActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTabTest {

	private final File radice = Environment.getExternalStorageDirectory();
	private ManageActivity activity;
	private ListView list;

	@Before
	public void folderAndTab() throws Exception {
		// The sizes 3 to 8 are all different, so each entry of the sent size array can be matched
		// to its file, for example a.jpg 6 and B.txt 5.
		crea("zeta/sub/fondo.txt", 3);
		crea("zeta/primo.doc", 4);
		crea("B.txt", 5);
		crea("a.jpg", 6);
		crea("c.xyz", 7);
		crea("d.mp3", 8);
		// Tab 3 is the Send tab; Host.idle lets the list fill before it is captured.
		activity = Host.startAccepted();
		activity.getSupportActionBar().setSelectedNavigationItem(3);
		Host.idle();
		list = (ListView) activity.findViewById(R.id.listViewFile);
	}

	@Test
	public void listsFoldersFirstWithTypeIconsAndWalksFolders() {
		List<String> nomi = nomi();
		assertEquals("zeta", nomi.get(0));
		// Folders come first, then files in case-insensitive order: a.jpg, B.txt, c.xyz, although
		// B sorts before a in plain string order.
		assertTrue(nomi.indexOf("a.jpg") < nomi.indexOf("B.txt") && nomi.indexOf("B.txt") < nomi.indexOf("c.xyz"));
		assertEquals(R.drawable.tipo_cartella, icona(0));
		assertEquals(R.drawable.tipo_immagine, icona(nomi.indexOf("a.jpg")));
		assertEquals(R.drawable.tipo_txt, icona(nomi.indexOf("B.txt")));
		// An unknown extension gets the tipo_boh icon.
		assertEquals(R.drawable.tipo_boh, icona(nomi.indexOf("c.xyz")));
		assertEquals(R.drawable.tipo_audio, icona(nomi.indexOf("d.mp3")));

		// Opening zeta lists its content, again folder sub first, then primo.doc.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.idle();
		assertEquals(List.of("sub", "primo.doc"), nomi());
		assertEquals(R.drawable.tipo_doc, icona(1));

		// The first Back returns to the starting folder and keeps the activity. A second Back from
		// there finishes it.
		activity.onBackPressed();
		Host.idle();
		assertEquals(nomi.get(0), nomi().get(0));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue("back at the starting folder closes", activity.isFinishing());
	}

	@Test
	public void selectAllNoneToggle() {
		// Toggle inverts every box, so after row 1 is checked by hand, all rows but row 1 end
		// checked.
		shadowOf(activity).clickMenuItem(R.id.action_selallm);
		Host.idle();
		assertEquals(list.getChildCount(), spunte());
		shadowOf(activity).clickMenuItem(R.id.action_unselallm);
		Host.idle();
		assertEquals(0, spunte());
		list.getChildAt(1).findViewById(R.id.checkBoxFile).performClick();
		shadowOf(activity).clickMenuItem(R.id.action_togglem);
		Host.idle();
		assertEquals(list.getChildCount() - 1, spunte());
		assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.checkBoxFile)).isChecked());
	}

	@Test
	public void sendChosenFilesAndFolders() {
		List<String> nomi = nomi();
		// Rows are found by name, since their position depends on the sort.
		spunta(nomi.indexOf("a.jpg"));
		spunta(nomi.indexOf("B.txt"));
		shadowOf(activity).clickMenuItem(R.id.action_save);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(GraphSendActivity.class.getName(), intent.getComponent().getClassName());
		// The arrays hold the paths, a second array of empty strings, sizes 6 and 5 for a.jpg then
		// B.txt, and empty folder entries because no folder was chosen.
		assertArrayEquals(new String[] { radice + "/a.jpg", radice + "/B.txt" }, intent.getStringArrayExtra(ManageActivity.EXTRA_MESSAGE));
		assertArrayEquals(new String[] { "", "" }, intent.getStringArrayExtra(ManageActivity.EXTRA_MESSAGE2));
		assertArrayEquals(new long[] { 6, 5 }, intent.getLongArrayExtra(ManageActivity.EXTRA_MESSAGE3));
		assertArrayEquals("only files: no folders", new String[] { "", "" }, intent.getStringArrayExtra(ManageActivity.EXTRA_MESSAGE4));

		// Adding zeta to the two checked files gives four entries: the two top-level files plus
		// zeta's two files, found recursively.
		spunta(0);
		shadowOf(activity).clickMenuItem(R.id.action_save);
		intent = shadowOf(activity).getNextStartedActivity();
		String[] files = intent.getStringArrayExtra(ManageActivity.EXTRA_MESSAGE);
		String[] dirs = intent.getStringArrayExtra(ManageActivity.EXTRA_MESSAGE4);
		assertEquals(4, files.length);
		assertEquals(4, dirs.length);
		// The timestamp is the text before the first slash: a four-digit year, month and day, a
		// space, then hours, minutes and seconds joined by dots.
		String ora = dirs[0].substring(0, dirs[0].indexOf('/'));
		assertTrue(ora, ora.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d"));
		// Files from zeta keep their path below the tab's folder under the timestamp; the
		// top-level files get the timestamp alone.
		for (int kkk = 0; kkk < files.length; kkk++) {
			if (files[kkk].endsWith("fondo.txt"))
				assertEquals(ora + "/zeta/sub", dirs[kkk]);
			else if (files[kkk].endsWith("primo.doc"))
				assertEquals(ora + "/zeta", dirs[kkk]);
			else
				assertEquals("files chosen beside a folder go under the timestamp", ora, dirs[kkk]);
		}
	}

	@Test
	public void nothingChosenOpensNothing() {
		// With nothing checked, Send starts no activity and shows a toast instead.
		shadowOf(activity).clickMenuItem(R.id.action_save);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.nothingToSend), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Creates the parent folders and writes lung zero bytes, so the file's length equals lung.
	 */
	private void crea(String nome, int lung) throws Exception {
		File file = new File(radice, nome);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[lung]);
		}
	}

	private List<String> nomi() {
		List<String> nomi = new ArrayList<String>();
		for (int kkk = 0; kkk < list.getChildCount(); kkk++)
			nomi.add(((TextView) list.getChildAt(kkk).findViewById(R.id.txtNomeFile)).getText().toString());
		return nomi;
	}

	private int icona(int riga) {
		// Returns the resource id the row icon's drawable was created from.
		return shadowOf(((ImageView) list.getChildAt(riga).findViewById(R.id.imgTipo)).getDrawable()).getCreatedFromResId();
	}

	private void spunta(int riga) {
		// Each click flips the box, so a second call would uncheck it.
		list.getChildAt(riga).findViewById(R.id.checkBoxFile).performClick();
	}

	private int spunte() {
		int spunte = 0;
		for (int kkk = 0; kkk < list.getChildCount(); kkk++)
			if (((CheckBox) list.getChildAt(kkk).findViewById(R.id.checkBoxFile)).isChecked())
				spunte++;
		return spunte;
	}
}
