/*
 * Tests the Status tab's list, whose rows come from two sources: the history file FILEHISTORY and
 * live progressNewFile calls on the static ManageActivity.mService. Row 0 is always the server's
 * start time, and the history and progress rows follow it. The first test covers reading the
 * history, adding and updating a progress row, and clearing with the action_boh menu item. The
 * second test checks that progress still reaches the list after the activity is recreated and
 * after it is stopped and restarted.
 */
package it.solravel.appload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Status tab: the server's start, the history, live progress from the service, and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

	@Test
	public void startHistoryProgressAndDelete() throws Exception {
		ManageActivity activity = Host.startAccepted();
		try (FileOutputStream out = activity.openFileOutput(OperFragment.FILEHISTORY, Context.MODE_PRIVATE)) {
			// Fields are tab-separated. The line starting "00" yields no row: the list shows 3
			// rows, the start row plus the two "01" entries.
			out.write("01\t1400000000000\tfoto.jpg\t2048\t2048\tOK\n00\tskipped\n01\t1400000000001\tnote.txt\t10\t10\tOK\n"
					.getBytes(StandardCharsets.UTF_8));
		}
		// Index 2 is Status, in the tab order Settings, Wi-Fi, Status, Send.
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		Host.idle();
		ListView list = (ListView) activity.findViewById(R.id.listViewOpe);
		assertEquals(3, list.getChildCount());
		assertEquals("Server started at " + DateFormat.getDateTimeInstance().format(ManageActivity.mService.startTime.getTime()),
				name(list, 0));
		assertEquals("foto.jpg", name(list, 1));
		assertEquals("note.txt", name(list, 2));

		// 250 of 1000 bytes is shown as 25 on the bar. The new timestamp adds a fourth row.
		ManageActivity.mService.progressNewFile(1500000000000L, "nuovo.bin", 1000, 250, "");
		Host.idle();
		assertEquals(4, list.getChildCount());
		assertEquals("nuovo.bin", name(list, 3));
		assertEquals(25, ((ProgressBar) list.getChildAt(3).findViewById(R.id.progressBarOper)).getProgress());
		// The same timestamp and name update the existing row rather than adding one, so the count
		// stays 4 and progress reaches 100.
		ManageActivity.mService.progressNewFile(1500000000000L, "nuovo.bin", 1000, 1000, "OK");
		Host.idle();
		assertEquals(4, list.getChildCount());
		assertEquals(100, ((ProgressBar) list.getChildAt(3).findViewById(R.id.progressBarOper)).getProgress());

		// Clearing deletes the history file and leaves only the start row, whose progress bar is
		// hidden.
		shadowOf(activity).clickMenuItem(R.id.action_boh);
		Host.idle();
		assertFalse(activity.getFileStreamPath(OperFragment.FILEHISTORY).exists());
		assertEquals(1, list.getChildCount());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.progressBarOper).getVisibility());
	}

	@Test
	public void progressShowsAfterARotationAndARestart() {
		ActivityController<ManageActivity> controller = Host.controller(ManageActivity.class, new Intent(Intent.ACTION_MAIN));
		Host.acceptEula();
		controller.get().getSupportActionBar().setSelectedNavigationItem(2);
		Host.idle();
		// recreate gives a new instance, so the tab must be selected again.
		controller.recreate();
		controller.get().getSupportActionBar().setSelectedNavigationItem(2);
		Host.idle();
		ManageActivity.mService.progressNewFile(1500000000001L, "ruotato.bin", 1000, 500, "");
		Host.idle();
		assertTrue("after a rotation", names(controller.get()).contains("ruotato.bin"));

		controller.pause().stop().restart().start().resume();
		Host.idle();
		ManageActivity.mService.progressNewFile(1500000000002L, "dopo.bin", 1000, 700, "");
		Host.idle();
		assertTrue("back from the send screen", names(controller.get()).contains("dopo.bin"));
		// 700 of 1000 is 70, held by the restarted screen itself.
		assertEquals("this screen took the progress", 70, controller.get().oldperc);
		// Kept in a local so the stop check applies to the service this screen was using.
		ServListening service = ManageActivity.mService;
		controller.get().findViewById(R.id.btnCloseDef).performClick();
		assertTrue("and is bound again", shadowOf(service).isStoppedBySelf());
	}

	private static List<String> names(ManageActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.listViewOpe);
		List<String> names = new ArrayList<String>();
		for (int riga = 0; riga < list.getChildCount(); riga++)
			names.add(name(list, riga));
		return names;
	}

	private static String name(ListView list, int riga) {
		// Reads the name from row riga among the list's current child views.
		return ((TextView) list.getChildAt(riga).findViewById(R.id.txtFileName)).getText().toString();
	}
}
