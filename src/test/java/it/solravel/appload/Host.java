package it.solravel.appload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the host's part: binds the real ServListening, as Android would, before an activity is
 * started and taken through its lifecycle.
 */
class Host {

	static <T extends Activity> T start(Class<T> kind, Intent intent) {
		ServListening service = Robolectric.buildService(ServListening.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(RuntimeEnvironment.getApplication(), ServListening.class),
				new ComponentName(RuntimeEnvironment.getApplication(), ServListening.class), service.onBind(null));
		T activity = Robolectric.buildActivity(kind, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Presses Accept on the licence dialog.
	 */
	static void acceptEula() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && RuntimeEnvironment.getApplication().getString(R.string.eula)
					.equals(shadowOf((AlertDialog) dialog).getMessage().toString()))
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
