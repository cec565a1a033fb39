package it.solravel.appload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the host's part: binds the real ServListening, as Android would, before an activity is
 * started and taken through its lifecycle. Also finds what the screen shows.
 */
class Host {

	static <T extends Activity> T start(Class<T> kind, Intent intent) {
		return controller(kind, intent).get();
	}

	static <T extends Activity> ActivityController<T> controller(Class<T> kind, Intent intent) {
		// Each start gets a new ServListening. Its binder is registered for the service's intent
		// before setup(), because the activity binds during its lifecycle.
		ServListening service = Robolectric.buildService(ServListening.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(RuntimeEnvironment.getApplication(), ServListening.class),
				new ComponentName(RuntimeEnvironment.getApplication(), ServListening.class), service.onBind(null));
		ActivityController<T> controller = Robolectric.buildActivity(kind, intent).setup();
		// Idling the main looper runs what the lifecycle posted, such as dialogs shown after
		// binding.
		idle();
		return controller;
	}

	/**
	 * ManageActivity from the launcher, with the licence accepted by its own button.
	 */
	static ManageActivity startAccepted() {
		ManageActivity activity = start(ManageActivity.class, new Intent(Intent.ACTION_MAIN));
		acceptEula();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The alert dialog on screen showing the message of that string, or null.
	 */
	static AlertDialog dialog(int message) {
		// getShownDialogs also lists dialogs that were dismissed, so only those still showing are
		// matched. Dialogs without a message are skipped.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage() != null
					&& RuntimeEnvironment.getApplication().getString(message)
							.equals(shadowOf((AlertDialog) dialog).getMessage().toString()))
				return (AlertDialog) dialog;
		return null;
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/**
	 * The text of the settings tutorial's page on screen, given to its WebView as HTML, or null.
	 */
	static String tutorialPage() {
		Dialog latest = ShadowDialog.getLatestDialog();
		if (latest == null || !latest.isShowing() || latest.findViewById(R.id.txtTutorial) == null)
			return null;
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) latest.findViewById(R.id.txtTutorial)).getLastLoadDataWithBaseURL();
		// Only a page loaded as text/html counts; any other load gives null.
		return page == null || !"text/html".equals(page.mimeType) ? null : page.data;
	}

	static void dismissDialogs() {
		// Every dialog ever shown is dismissed, including those of earlier activities.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			dialog.dismiss();
	}

	/**
	 * Presses Accept on the licence dialog.
	 */
	static void acceptEula() {
		click(dialog(R.string.eula), AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * The action bar's menu, as the screen shows it.
	 */
	static Menu menu(Activity activity) {
		// Toolbar is searched for by type in the decor view; the first one found is used.
		return find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
	}

	/**
	 * A depth-first search that returns the first view of that type, the given view included, or
	 * null.
	 */
	static <T extends View> T find(View view, Class<T> kind) {
		if (kind.isInstance(view))
			return kind.cast(view);
		if (view instanceof ViewGroup)
			for (int kkk = 0; kkk < ((ViewGroup) view).getChildCount(); kkk++) {
				T found = find(((ViewGroup) view).getChildAt(kkk), kind);
				if (found != null)
					return found;
			}
		return null;
	}
}
