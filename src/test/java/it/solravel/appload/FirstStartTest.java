/*
 * Tests the first starts of ManageActivity, each through Host, which binds the receiver service
 * before the activity starts. The licence and the what's new dialog appear together on the very
 * first start. Once the licence is accepted, a later start shows only the tutorial intro. The
 * tutorial choices are then checked through the settings preferences and the settings file.
 * Dialogs are found by their message text, so earlier activities are finished and their dialogs
 * dismissed before the next start.
 */
package it.solravel.appload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * First start of ManageActivity: the licence, what's new, then the tutorial intro on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void licenceThenWhatsNewOnceThenTutorialIntro() {
		ManageActivity first = Host.start(ManageActivity.class, new Intent(Intent.ACTION_MAIN));
		assertNotNull(Host.dialog(R.string.whatsnew));
		// The what's new dialog may share the screen with the licence, but the intro must wait
		// until the licence has been accepted.
		assertNull("no tutorial while the licence shows", Host.dialog(R.string.tutorialintromsg));
		AlertDialog eula = Host.dialog(R.string.eula);
		Host.acceptEula();
		assertFalse(eula.isShowing());
		// Accepting the licence closes only its dialog; the activity stays open.
		assertFalse(first.isFinishing());

		first.finish();
		// Dismissing leftover dialogs keeps the lookups below from matching the first activity's
		// dialogs.
		Host.dismissDialogs();
		ManageActivity second = Host.start(ManageActivity.class, new Intent(Intent.ACTION_MAIN));
		assertNull("accepted once, the licence is not shown again", Host.dialog(R.string.eula));
		assertNull("what's new only on the first start", Host.dialog(R.string.whatsnew));
		assertNotNull(Host.dialog(R.string.tutorialintromsg));
		assertFalse(second.isFinishing());
	}

	@Test
	public void declineClosesTheApp() {
		ManageActivity activity = Host.start(ManageActivity.class, new Intent(Intent.ACTION_MAIN));
		Host.click(Host.dialog(R.string.eula), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		activity.finish();
		Host.start(ManageActivity.class, new Intent(Intent.ACTION_MAIN));
		assertNotNull("declined, it asks again", Host.dialog(R.string.eula));
	}

	@Test
	public void tutorialIntroNextLaterNever() throws Exception {
		// A start with the licence accepted uses up the what's new dialog, so every start below
		// shows the intro.
		Host.startAccepted().finish();
		Host.dismissDialogs();

		Host.start(ManageActivity.class, new Intent(Intent.ACTION_MAIN));
		Host.click(Host.dialog(R.string.tutorialintromsg), AlertDialog.BUTTON_POSITIVE);
		assertNotNull("Next starts the settings tutorial", Host.tutorialPage());

		Host.start(ManageActivity.class, new Intent(Intent.ACTION_MAIN));
		Host.click(Host.dialog(R.string.tutorialintromsg), AlertDialog.BUTTON_NEUTRAL);
		assertNotNull("Later", Host.dialog(R.string.tutorialoffmsg));
		// Later leaves the preference true or unset; the default of true makes both pass.
		assertTrue(app.getSharedPreferences("settings", 0).getBoolean("tutorial", true));

		Host.start(ManageActivity.class, new Intent(Intent.ACTION_MAIN));
		Host.click(Host.dialog(R.string.tutorialintromsg), AlertDialog.BUTTON_NEGATIVE);
		assertNotNull("Never", Host.dialog(R.string.tutorialoffmsg));
		assertFalse(app.getSharedPreferences("settings", 0).getBoolean("tutorial", true));
		byte[] file = new byte[2000];
		int len;
		// A single read into a 2000-byte buffer is taken as the whole settings file.
		try (FileInputStream in = app.openFileInput(SettingsFragment.FILESETTINGS)) {
			len = in.read(file);
		}
		// Once Never is chosen, the eighth newline-separated line of the settings file must be
		// "0".
		assertEquals("0", new String(file, 0, len, StandardCharsets.UTF_8).split("\n")[7]);

		Host.dismissDialogs();
		Host.start(ManageActivity.class, new Intent(Intent.ACTION_MAIN));
		assertNull("after Never no intro", Host.dialog(R.string.tutorialintromsg));
	}
}
