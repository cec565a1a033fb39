/*
 * Robolectric tests of ManageActivity's options menu. They check which items show on each tab and
 * how Save is titled, that the three help items each start their own screen, and that Close stops
 * the service and finishes the activity. Each test starts its own accepted activity through Host.
 */
package it.solravel.appload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's menu by tab, its help screens, and Close.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageMenuTest {

	@Test
	public void menuFollowsTheTab() {
		ManageActivity activity = Host.startAccepted();
		Menu menu = Host.menu(activity);
		int[] selezione = { R.id.action_selallm, R.id.action_unselallm, R.id.action_togglem };
		// Tabs 0 to 3 are selected in turn, and the same Menu object is read again after Host.idle
		// has let each selection take effect.
		for (int tab = 0; tab < 4; tab++) {
			activity.getSupportActionBar().setSelectedNavigationItem(tab);
			Host.idle();
			// Save hides only on tab 2, where the delete item shows instead. On tab 3 Save is
			// titled as Send, and the three selection items appear.
			assertEquals("save, tab " + tab, tab != 2, menu.findItem(R.id.action_save).isVisible());
			assertEquals("delete, tab " + tab, tab == 2, menu.findItem(R.id.action_boh).isVisible());
			assertEquals(activity.getString(tab == 3 ? R.string.btnSendAction : R.string.btnSave),
					menu.findItem(R.id.action_save).getTitle().toString());
			for (int id : selezione)
				assertEquals("selection, tab " + tab, tab == 3, menu.findItem(id).isVisible());
		}
	}

	@Test
	public void helpLicenceAndWhatsNewScreens() throws Exception {
		ManageActivity activity = Host.startAccepted();

		// opened clicks the item, checks which activity the intent names, and builds that activity
		// from the intent. The WebView is then found in its decor view.
		WebView pagina = Host.find(opened(activity, R.id.action_help1, HelpActivity.class).getWindow().getDecorView(), WebView.class);
		assertEquals("file:///android_asset/help.html", shadowOf(pagina).getLastLoadedUrl());
		// The shadow records only the URL, so the asset is read directly to check that it exists
		// and holds the expected text.
		assertTrue(new String(activity.getAssets().open("help.html").readAllBytes()).contains("Receiving"));

		Activity eula = opened(activity, R.id.action_help1b, EulaActivity.class);
		assertEquals(activity.getString(R.string.eula), ((TextView) eula.findViewById(R.id.txtTesto)).getText().toString());

		Activity novita = opened(activity, R.id.action_help1c, WhatsNewActivity.class);
		assertEquals(activity.getString(R.string.title_activity_whatsnew), novita.getTitle().toString());
		assertEquals(activity.getString(R.string.whatsnew), ((TextView) novita.findViewById(R.id.txtTesto)).getText().toString());
	}

	@Test
	public void closeStopsTheServiceAndFinishes() {
		ManageActivity activity = Host.startAccepted();
		// The service is taken from the static field before the click, because Close stops it.
		ServListening service = ManageActivity.mService;
		activity.findViewById(R.id.btnCloseDef).performClick();
		Host.idle();
		// The toast is identified by its custom layout's view id rather than by its text.
		assertEquals(R.id.custom_toast_layout_id, ShadowToast.getLatestToast().getView().getId());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(activity.isFinishing());
		// A non-empty list of unbound connections shows that the activity unbound from the service
		// while closing.
		assertFalse(shadowOf(activity.getApplication()).getUnboundServiceConnections().isEmpty());
	}

	/**
	 * The returned activity is fully set up, so its views and title can be read.
	 */
	private static Activity opened(Activity from, int voce, Class<? extends Activity> kind) {
		shadowOf(from).clickMenuItem(voce);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(kind.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(kind, intent).setup().get();
	}
}
