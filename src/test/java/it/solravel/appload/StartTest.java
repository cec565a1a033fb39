/*
 * Starts whichever activity the package's launch intent names, accepts the EULA, and collects the
 * action bar's tab titles and the visible menu titles. It prints both lists, draws the window's
 * decor view into a bitmap, and saves it as target/start.png. Native graphics mode is what makes
 * the drawing produce real pixels. The tab order is asserted only after the output is written.
 */
package it.solravel.appload;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the launcher activity that the manifest names, as Android starts it, with the EULA
 * accepted by its own button. Prints the tabs and the menu, and writes the screen to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startShowsTheFourTabs() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class comes from the launch component, so the test follows the manifest instead of
		// naming an activity.
		Activity activity = Host.start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		Host.acceptEula();

		ActionBar actionBar = ((ActionBarActivity) activity).getSupportActionBar();
		List<String> tabs = new ArrayList<String>();
		for (int kkk = 0; kkk < actionBar.getTabCount(); kkk++)
			tabs.add(actionBar.getTabAt(kkk).getText().toString());
		List<String> menu = new ArrayList<String>();
		Menu shown = Host.menu(activity);
		for (int kkk = 0; kkk < shown.size(); kkk++)
			if (shown.getItem(kkk).isVisible())
				menu.add(shown.getItem(kkk).getTitle().toString());
		System.out.println("Tabs: " + String.join(", ", tabs));
		System.out.println("Menu: " + String.join(", ", menu));

		View screen = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, so the decor view must already be
		// laid out at this point.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());

		// Asserted last, so the printout and the image exist even when the tabs differ.
		assertEquals(List.of("Settings", "Wi-Fi", "Status", "Send"), tabs);
	}
}
