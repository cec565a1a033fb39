/*
 * Tests the Settings tab in ManageActivity. Edits raise the unsaved warning, and Save writes
 * settings.txt and the settings preferences and clears the warning. A new activity then shows the
 * saved values. A folder that cannot be created is flagged and the stored folder is kept, and the
 * tutorial dialog is walked page by page with Next, Prev and Close.
 */
package it.solravel.appload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Settings tab: saved values, the unsaved warning, Save, a bad folder, and the settings tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void editWarnsSaveWritesAndANewStartShowsIt() throws Exception {
		ManageActivity activity = Host.startAccepted();
		View lblWarn = activity.findViewById(R.id.lblWarn);
		assertEquals(View.INVISIBLE, lblWarn.getVisibility());
		((EditText) activity.findViewById(R.id.txtWiFiDir)).setText("Ricevuti");
		// setText alone raises the warning, so the fields are watched for changes.
		assertEquals("editing a field warns", View.VISIBLE, lblWarn.getVisibility());
		((EditText) activity.findViewById(R.id.txtViewNome)).setText(" Salotto ");
		((EditText) activity.findViewById(R.id.txtBtDir)).setText("DaBT");
		((CheckBox) activity.findViewById(R.id.chkTips)).setChecked(false);

		// Save clears the warning. The radio choice is changed afterwards to show that a later
		// change warns again and needs its own Save.
		shadowOf(activity).clickMenuItem(R.id.action_save);
		assertEquals(View.INVISIBLE, lblWarn.getVisibility());
		((RadioButton) activity.findViewById(R.id.rbWiFi)).setChecked(true);
		assertEquals("a choice warns", View.VISIBLE, lblWarn.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.action_save);
		assertEquals(View.INVISIBLE, lblWarn.getVisibility());

		// Folder names are taken relative to Downloads, so Ricevuti becomes Downloads/Ricevuti,
		// and Save creates it.
		String cartella = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Ricevuti";
		assertTrue(new File(cartella).isDirectory());
		// By index, settings.txt holds the Bluetooth folder at 2, the Wi-Fi folder at 3, the
		// network choice at 4, the name at 5 with the spaces of " Salotto " trimmed, and the tips
		// flag at 6, written as 0 when off.
		String[] righe = new String(read(activity, SettingsFragment.FILESETTINGS), StandardCharsets.UTF_8).split("\n");
		String cartellaBT = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DaBT";
		assertEquals(cartellaBT, righe[2]);
		assertEquals(cartella, righe[3]);
		assertEquals(Integer.toString(Settings.PREF_NET_WIFI), righe[4]);
		assertEquals("Salotto", righe[5]);
		assertEquals("0", righe[6]);
		// The same values go to the settings preferences, under the keys that ReceiveTest sets for
		// ServListening.
		SharedPreferences pref = activity.getSharedPreferences("settings", 0);
		assertEquals(cartella, pref.getString("wifiDirectory", null));
		assertEquals(cartellaBT, pref.getString("btDirectory", null));
		assertEquals("Salotto", pref.getString("nomeMio", null));
		assertEquals(Settings.PREF_NET_WIFI, pref.getInt("prefNetwork", -1));
		assertFalse(pref.getBoolean("showTips", true));

		activity.finish();
		// The new activity shows the folders relative to Downloads again and no warning, so
		// loading saved values does not count as an edit.
		ManageActivity again = Host.start(ManageActivity.class, activity.getIntent());
		assertEquals("Ricevuti", ((EditText) again.findViewById(R.id.txtWiFiDir)).getText().toString());
		assertEquals("DaBT", ((EditText) again.findViewById(R.id.txtBtDir)).getText().toString());
		assertEquals("Salotto", ((EditText) again.findViewById(R.id.txtViewNome)).getText().toString());
		assertFalse(((CheckBox) again.findViewById(R.id.chkTips)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.rbWiFi)).isChecked());
		assertEquals(View.INVISIBLE, again.findViewById(R.id.lblWarn).getVisibility());
	}

	@Test
	public void aFolderThatCannotBeMadeIsFlagged() throws Exception {
		ManageActivity activity = Host.startAccepted();
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		// A plain file named unfile means the folder unfile/dentro cannot be created.
		new File(downloads, "unfile").createNewFile();
		EditText txt = (EditText) activity.findViewById(R.id.txtWiFiDir);
		txt.setText("unfile/dentro");
		shadowOf(activity).clickMenuItem(R.id.action_save);
		// The error image and the field error both show, and the stored Wi-Fi folder stays
		// STANDARDDIR.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
		assertNotNull(txt.getError());
		assertEquals(Settings.STANDARDDIR, activity.getSharedPreferences("settings", 0).getString("wifiDirectory", null));
	}

	@Test
	public void tutorialWalksItsPages() {
		ManageActivity activity = Host.startAccepted();
		// Dialogs shown at startup are dismissed so that the latest dialog is the tutorial's own.
		Host.dismissDialogs();
		// Eight pages, each paired with the line it highlights; 0 means the page has no line to
		// check.
		int[] testi = { R.string.tutSetService, R.string.tutSetTips, R.string.tutSetDir, R.string.tutSetName,
				R.string.tutSetDefault, R.string.tutChoseWifi, R.string.tutStatus, R.string.tutUnsaved };
		int[] linee = { R.id.lineaService, R.id.lineaTips, R.id.lineaWiFiDir, R.id.lineaNome, R.id.lineaSelNet, 0, 0,
				R.id.lineaWarn };

		activity.findViewById(R.id.btnTutorial).performClick();
		Host.idle();
		for (int kkk = 0; kkk < testi.length; kkk++) {
			assertEquals("page " + (kkk + 1), activity.getString(testi[kkk]), Host.tutorialPage());
			if (linee[kkk] != 0)
				assertEquals(View.VISIBLE, activity.findViewById(linee[kkk]).getVisibility());
			// On page three, Prev goes back to page two and hides the Wi-Fi folder line again.
			// Next then returns to page three before the loop's own Next.
			if (kkk == 2) {
				Host.click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
				assertEquals("Prev", activity.getString(testi[1]), Host.tutorialPage());
				assertEquals(View.GONE, activity.findViewById(linee[2]).getVisibility());
				Host.click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
			}
			// Next is clicked on every page except the last.
			if (kkk < testi.length - 1)
				Host.click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		}
		// The last page hides Next. Close brings up the tutorialoffmsg dialog and hides the
		// warning line's highlight.
		Dialog last = ShadowDialog.getLatestDialog();
		assertEquals("no Next on the last page", View.GONE, ((AlertDialog) last).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		Host.click((AlertDialog) last, AlertDialog.BUTTON_NEUTRAL);
		assertNotNull("Close", Host.dialog(R.string.tutorialoffmsg));
		assertEquals(View.GONE, activity.findViewById(R.id.lineaWarn).getVisibility());
	}

	/**
	 * Reads an app-private file in full; NetworksTest uses it for networks.txt.
	 */
	static byte[] read(ManageActivity activity, String nome) throws Exception {
		try (FileInputStream in = activity.openFileInput(nome)) {
			return in.readAllBytes();
		}
	}
}
