package it.solravel.appload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;

/**
 * Status tab: the server's start, the history, live progress from the service, and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

	@Test
	public void startHistoryProgressAndDelete() throws Exception {
		ManageActivity activity = Host.startAccepted();
		try (FileOutputStream out = activity.openFileOutput(OperFragment.FILEHISTORY, Context.MODE_PRIVATE)) {
			out.write("01\t1400000000000\tfoto.jpg\t2048\t2048\tOK\n00\tskipped\n01\t1400000000001\tnote.txt\t10\t10\tOK\n"
					.getBytes(StandardCharsets.UTF_8));
		}
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		Host.idle();
		ListView list = (ListView) activity.findViewById(R.id.listViewOpe);
		assertEquals(3, list.getChildCount());
		assertEquals("Server started at " + DateFormat.getDateTimeInstance().format(ManageActivity.mService.startTime.getTime()),
				name(list, 0));
		assertEquals("foto.jpg", name(list, 1));
		assertEquals("note.txt", name(list, 2));

		ManageActivity.mService.progressNewFile(1500000000000L, "nuovo.bin", 1000, 250, "");
		Host.idle();
		assertEquals(4, list.getChildCount());
		assertEquals("nuovo.bin", name(list, 3));
		assertEquals(25, ((ProgressBar) list.getChildAt(3).findViewById(R.id.progressBarOper)).getProgress());
		ManageActivity.mService.progressNewFile(1500000000000L, "nuovo.bin", 1000, 1000, "OK");
		Host.idle();
		assertEquals(4, list.getChildCount());
		assertEquals(100, ((ProgressBar) list.getChildAt(3).findViewById(R.id.progressBarOper)).getProgress());

		shadowOf(activity).clickMenuItem(R.id.action_boh);
		Host.idle();
		assertFalse(activity.getFileStreamPath(OperFragment.FILEHISTORY).exists());
		assertEquals(1, list.getChildCount());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.progressBarOper).getVisibility());
	}

	private static String name(ListView list, int riga) {
		return ((TextView) list.getChildAt(riga).findViewById(R.id.txtFileName)).getText().toString();
	}
}
