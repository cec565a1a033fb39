package it.solravel.appload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sharing from other apps into ManageActivity, and GraphSendActivity as it opens from there.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Another app's media provider: content://galleria/N maps to the file foto.jpg.
	 */
	public static class Galleria extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] colonne, String selection, String[] args, String ordine) {
			// The cursor has one DATA column and one row, whatever the uri, projection or
			// selection. Every item id, such as 7 or 1, therefore gives the same foto.jpg path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
			cursor.addRow(new Object[] { Environment.getExternalStorageDirectory() + "/foto.jpg" });
			return cursor;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private final File foto = new File(Environment.getExternalStorageDirectory(), "foto.jpg");
	private final File nota = new File(Environment.getExternalStorageDirectory(), "nota.txt");

	@Before
	public void licenceAcceptedAndFiles() throws Exception {
		Host.startAccepted().finish();
		Host.dismissDialogs();
		Robolectric.setupContentProvider(Galleria.class, "galleria");
		try (FileOutputStream out = new FileOutputStream(foto)) {
			// Twelve bytes, so the size that ManageActivity reads for foto can be checked as
			// exactly 12.
			out.write(new byte[12]);
		}
		try (FileOutputStream out = new FileOutputStream(nota)) {
			out.write(new byte[3]);
		}
	}

	@Test
	public void oneFileOrMediaItemOpensGraphSend() {
		// A file URI and a media URI must end at the same path, because Galleria maps every id to
		// foto.jpg.
		for (Uri uri : new Uri[] { Uri.fromFile(foto), Uri.parse("content://galleria/7") }) {
			ManageActivity activity = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
			Intent graph = shadowOf(activity).getNextStartedActivity();
			assertEquals(GraphSendActivity.class.getName(), graph.getComponent().getClassName());
			// Three parallel arrays go to GraphSendActivity: the paths, their sizes in bytes, and
			// one empty string for each item.
			assertArrayEquals(new String[] { foto.getPath() }, graph.getStringArrayExtra(ManageActivity.EXTRA_MESSAGE));
			assertArrayEquals(new long[] { 12 }, graph.getLongArrayExtra(ManageActivity.EXTRA_MESSAGE3));
			assertArrayEquals(new String[] { "" }, graph.getStringArrayExtra(ManageActivity.EXTRA_MESSAGE4));
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void streamWithNoPathOrTextIsRefused() {
		// The first intent is a content URI with no provider behind it, and the second is plain
		// text with no stream. Both must raise illegalContent and start nothing.
		Intent[] condivisi = { new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://nessuno/1")),
				new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "ciao") };
		for (Intent intent : condivisi) {
			ShadowToast.reset();
			ManageActivity activity = share(intent);
			assertTrue(ShadowToast.showedToast(app.getString(R.string.illegalContent)));
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void multipleItemsSendThoseWithAPath() {
		// Order is kept: nota first, then the galleria item resolved to foto.
		ManageActivity activity = share(multiple(Uri.fromFile(nota), Uri.parse("content://galleria/1")));
		assertArrayEquals(new String[] { nota.getPath(), foto.getPath() },
				shadowOf(activity).getNextStartedActivity().getStringArrayExtra(ManageActivity.EXTRA_MESSAGE));

		ShadowToast.reset();
		// An http URI has no path, so it is dropped with an illegalContent toast while nota is
		// still sent.
		activity = share(multiple(Uri.fromFile(nota), Uri.parse("http://altrove/x")));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.illegalContent)));
		assertArrayEquals(new String[] { nota.getPath() },
				shadowOf(activity).getNextStartedActivity().getStringArrayExtra(ManageActivity.EXTRA_MESSAGE));

		// When no item is left, the toast is nothingToSend instead, and no activity starts.
		activity = share(multiple(Uri.parse("http://altrove/x")));
		assertEquals(app.getString(R.string.nothingToSend), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void copyManageActivitySendsNoItemWithoutAPath() {
		// CopyManageActivity does not send partial lists. One unresolvable item gives
		// nothingToSend, and a mix gives illegalContent with nothing started, unlike
		// ManageActivity on the same mix.
		Activity uno = Host.start(CopyManageActivity.class,
				new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("http://altrove/x")));
		assertEquals(app.getString(R.string.nothingToSend), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(uno).getNextStartedActivity());
		Activity due = Host.start(CopyManageActivity.class, multiple(Uri.fromFile(nota), Uri.parse("http://altrove/x")));
		assertEquals(app.getString(R.string.illegalContent), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(due).getNextStartedActivity());
		assertTrue(due.isFinishing());
	}

	@Test
	public void graphSendShowsWhatItSendsAndPicksTheNetwork() {
		Intent uno = shadowOf(share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(foto))))
				.getNextStartedActivity();
		Intent due = shadowOf(share(multiple(Uri.fromFile(foto), Uri.fromFile(nota)))).getNextStartedActivity();
		// The subtitle is the single path, or "files:" followed by the count when there are
		// several items.
		assertEquals(foto.getPath(), graph(uno).getSupportActionBar().getSubtitle());
		assertEquals("files:2", graph(due).getSupportActionBar().getSubtitle());

		// Precedence traced: with no preferences the choice is Wi-Fi; with lastNetwork set to BT
		// it is BT; with prefNetwork set to Wi-Fi it is Wi-Fi despite lastNetwork; with
		// prefNetwork BT and lastNetwork Wi-Fi it is BT. So prefNetwork wins over lastNetwork.
		assertEquals("Wi-Fi by default", GraphSendActivity.CERCA_NET, graph(uno).getrete());
		app.getSharedPreferences("settings", 0).edit().putString("lastNetwork", GraphSendActivity.CERCA_BT).commit();
		assertEquals("else the last used", GraphSendActivity.CERCA_BT, graph(uno).getrete());
		app.getSharedPreferences("settings", 0).edit().putInt("prefNetwork", Settings.PREF_NET_WIFI).commit();
		assertEquals("the preferred first", GraphSendActivity.CERCA_NET, graph(uno).getrete());
		app.getSharedPreferences("settings", 0).edit().putInt("prefNetwork", Settings.PREF_NET_BT)
				.putString("lastNetwork", GraphSendActivity.CERCA_NET).commit();
		assertEquals(GraphSendActivity.CERCA_BT, graph(uno).getrete());
	}

	private static ManageActivity share(Intent intent) {
		return Host.start(ManageActivity.class, intent);
	}

	/**
	 * The URIs are sent as an ArrayList under EXTRA_STREAM, keeping their order.
	 */
	private static Intent multiple(Uri... uris) {
		return new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
				new ArrayList<Uri>(List.of(uris)));
	}

	private static GraphSendActivity graph(Intent intent) {
		// Each call builds and sets up a fresh activity, so it reads the current preferences.
		return Robolectric.buildActivity(GraphSendActivity.class, intent).setup().get();
	}
}
