/*
 * Tests the Wi-Fi tab, starting from a networks.txt with one checked network and a Wi-Fi shadow
 * holding two configured networks. The test checks the list order, the unsaved warning, what Save
 * writes, and the list after a restart. The file is a version line followed by one line per kept
 * network, and the assertions compare it byte for byte.
 */
package it.solravel.appload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Wi-Fi tab: the saved networks, then the system's; checking one warns; Save keeps the checked.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworksTest {

	@Test
	public void savedFirstThenSystemsCheckedOnesAreSaved() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		try (FileOutputStream out = app.openFileOutput(NetFragment.FILENET, Context.MODE_PRIVATE)) {
			// The version line is 01, then o:Casa; Casa's row then shows checked.
			out.write("01\no:Casa\n".getBytes(StandardCharsets.UTF_8));
		}
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The system keeps SSIDs in quotes. The list shows them without quotes and shows Casa only
		// once, first, as a saved network.
		for (String ssid : new String[] { "\"Ufficio\"", "\"Casa\"" }) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = ssid;
			wifi.addNetwork(config);
		}

		ManageActivity activity = Host.startAccepted();
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		Host.idle();
		ListView list = (ListView) activity.findViewById(R.id.listView2);
		assertEquals(2, list.getChildCount());
		assertRow(list.getChildAt(0), "Casa", true);
		assertRow(list.getChildAt(1), "Ufficio", false);
		View lblWarn = activity.findViewById(R.id.lblWarnNet);
		assertEquals(View.INVISIBLE, lblWarn.getVisibility());

		// Checking Ufficio raises the warning. Unchecking Casa and then saving clears it, and only
		// Ufficio is left in the file, so unchecked networks are not written.
		list.getChildAt(1).findViewById(R.id.checkBoxOk).performClick();
		assertEquals(View.VISIBLE, lblWarn.getVisibility());
		list.getChildAt(0).findViewById(R.id.checkBoxOk).performClick();
		shadowOf(activity).clickMenuItem(R.id.action_save);
		assertEquals(View.INVISIBLE, lblWarn.getVisibility());
		assertEquals("01\no:Ufficio\n", new String(SettingsTest.read(activity, NetFragment.FILENET), StandardCharsets.UTF_8));

		// Dialogs are dismissed before restarting from the same intent. In the new list, the
		// now-saved Ufficio comes first.
		activity.finish();
		Host.dismissDialogs();
		ManageActivity again = Host.start(ManageActivity.class, activity.getIntent());
		again.getSupportActionBar().setSelectedNavigationItem(1);
		Host.idle();
		list = (ListView) again.findViewById(R.id.listView2);
		assertRow(list.getChildAt(0), "Ufficio", true);
		assertRow(list.getChildAt(1), "Casa", false);
	}

	/**
	 * The network name also serves as the assertion message for the check state.
	 */
	private static void assertRow(View row, String nome, boolean ok) {
		assertEquals(nome, ((TextView) row.findViewById(R.id.atomPay_name)).getText().toString());
		assertEquals(nome, ok, ((CheckBox) row.findViewById(R.id.checkBoxOk)).isChecked());
	}
}
