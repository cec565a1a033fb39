/*
 * Drives GraphSendActivity against a ServListening running in the same process. Each test opens
 * the activity with files from the cache directory and waits for discovery to place the receiver's
 * icon on the TelaDisegno canvas. It then taps, double taps, or uses the list and the menu.
 * Results are checked through pixels of a frame rendered off-screen, toasts, the files and history
 * kept by the receiver, and progress broadcasts. Extra devices are injected into the activity's
 * handler with trovato, and ServerSockets bound to other loopback addresses on port 12777 act as
 * receivers whose pace the test controls.
 */
package it.solravel.appload;

import static it.solravel.appload.ReceiveTest.app;
import static it.solravel.appload.ReceiveTest.rx;
import static it.solravel.appload.ReceiveTest.storia;
import static it.solravel.appload.ReceiveTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The sender, GraphSendActivity at 127.0.0.1, opened with real files as ManageActivity opens it,
 * and the receiver ServListening at 127.0.0.2, both on Wi-Fi "casa".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphSendTest {

	private ServiceController<ServListening> receiver;
	private ActivityController<GraphSendActivity> controller;
	private GraphSendActivity activity;
	private TelaDisegno tela;
	/**
	 * Another sender the receiver serves first: while it is open, a transfer waits with its
	 * first megabytes in the socket buffers.
	 */
	private Socket altroMittente;
	/**
	 * Refilled by frame() on each call, one entry per line drawn: its colour name, then start and
	 * end points in whole pixels.
	 */
	private final List<String> raggi = new ArrayList<String>();

	@Before
	public void receiverOnWiFi() throws Exception {
		receiver = ReceiveTest.receiver("01\no:casa\n");
		ReceiveTest.wifi("casa", "127.0.0.1");
	}

	@After
	public void close() throws IOException {
		if (altroMittente != null)
			altroMittente.close();
		if (controller != null && !activity.isDestroyed())
			controller.pause().stop().destroy();
		receiver.destroy();
	}

	@Test
	public void discoveryShowsTheReceiverOnceWithItsName() throws Exception {
		open(new String[] { "" }, file("a.txt", 10));
		discover();
		Target device = tela.iconeComp.get(0).getTarget();
		assertEquals("Tablet", device.getNomeSempl());
		assertEquals("127.0.0.2", device.getMac());

		// The repeated answer must not add a second icon.
		trovato("127.0.0.2", "Tablet"); // the same device answers again
		assertEquals(1, tela.iconeComp.size());
	}

	@Test
	public void wifiOffShowsWifidown() throws Exception {
		ReceiveTest.wifi(null, null);
		open(new String[] { "" }, file("a.txt", 10));
		assertEquals(activity.getString(R.string.wifidown), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isDiscovering());
	}

	@Test
	public void tapSelectsDoubleTapSendsAndRaysShowProgress() throws Exception {
		// 8 << 20 is 8388608 bytes, large enough for a send held by altroMittente to stay partway.
		open(new String[] { "" }, file("grande.bin", 8 << 20));
		discover();
		trovato("127.0.0.3", "Altro1");
		trovato("127.0.0.4", "Altro2");
		DestinazioneGrafica device = tela.iconeComp.get(0);
		int xc = tela.getWidth() / 2, yc = tela.getHeight() / 2;
		Bitmap frame = frame();
		Set<String> posti = new HashSet<String>();
		for (DestinazioneGrafica icona : tela.iconeComp) {
			// The icons lie on a circle centred on the canvas, with a radius of (min(width,
			// height) - 70) / 2 and a tolerance of 2 pixels. For example, a 480 by 800 canvas
			// gives a radius of 205.
			assertEquals("on the circle", (Math.min(tela.getWidth(), tela.getHeight()) - 70) / 2d, Math.hypot(icona.getX() - xc, icona.getY() - yc), 2);
			posti.add(icona.getX() + "," + icona.getY());
		}
		assertEquals("each in its own place", 3, posti.size());
		// colore samples the centre of each drawable, so this checks the icon drawn centred on its
		// coordinates: off before selection and on after it.
		assertEquals(colore(R.drawable.box_off_app), frame.getPixel(device.getX(), device.getY()));
		assertEquals(colore(R.drawable.telefonino_wifi), frame.getPixel(xc, yc));

		seleziona(device);
		assertTrue(device.getTarget().selez);
		assertEquals(activity.getString(R.string.tutInvia), ShadowToast.getTextOfLatestToast());
		assertEquals(colore(R.drawable.box_on_app), frame().getPixel(device.getX(), device.getY()));

		// Opening this socket first keeps the receiver busy, so the 8 MiB transfer stalls with a
		// stable percentage between 0 and 100.
		altroMittente = new Socket("127.0.0.2", 12777);
		doppioTocco();
		until(() -> device.getTarget().percentuale > 0, "progress");
		assertNull("only selected devices are sent to", tela.iconeComp.get(1).getTarget().getThread());
		int perc = device.getTarget().percentuale;
		// The ray splits at perc percent of the way from the centre to the icon. For example, with
		// perc 25 and the icon 200 pixels right of the centre, xp is xc + 50. The part before the
		// split is blue and the rest is white.
		int xp = xc + (device.getX() - xc) * perc / 100, yp = yc + (device.getY() - yc) * perc / 100;
		assertEquals(colore(R.drawable.telefonino_no_btn), frame().getPixel(xc, yc));
		assertEquals(List.of("blu " + xc + "," + yc + "-" + xp + "," + yp,
				"bianco " + xp + "," + yp + "-" + device.getX() + "," + device.getY()), raggi);
	}

	@Test
	public void filesArriveInTheirFoldersByteForByte() throws Exception {
		// The accented names check that non-ASCII names reach the receiver unchanged.
		File a = file("perché.bin", 100000), b = file("b.txt", 10);
		new File(rx(), "b.txt").getParentFile().mkdirs();
		// An existing b.txt on the receiver side must survive, so the incoming one is saved as
		// b(1).txt.
		Files.write(new File(rx(), "b.txt").toPath(), "prima".getBytes());
		List<String> ricevuti = new ArrayList<String>();
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (ServListening.EXTRA_MESSAGE_VAL_ESITO_OK.equals(intent.getStringExtra(ServListening.EXTRA_MESSAGE_ESITO)))
					ricevuti.add(intent.getStringExtra(ServListening.EXTRA_MESSAGE_NOME) + " " + intent.getLongExtra(ServListening.EXTRA_MESSAGE_TXB, 0));
			}
		}, new IntentFilter(ServListening.MESSAGE_PROGRESS));

		// cartelle pairs with the files by index: the first file goes into città/, the second into
		// the receiver's root.
		open(new String[] { "città", "" }, a, b);
		discover();
		DestinazioneGrafica device = tela.iconeComp.get(0);
		frame();
		seleziona(device);
		doppioTocco();
		finito(device);
		until(() -> storia().size() == 2, "history of both files");

		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(rx(), "città/perché.bin").toPath()));
		assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(rx(), "b(1).txt").toPath()));
		assertEquals("prima", new String(Files.readAllBytes(new File(rx(), "b.txt").toPath())));
		// Each history line is name, two byte counts and the outcome, separated by tabs, in the
		// order sent.
		assertEquals(List.of("perché.bin\t100000\t100000\tOK", "b(1).txt\t10\t10\tOK"), storia());
		until(() -> ricevuti.size() == 2, "FILEPROGRESS of both files");
		assertEquals(List.of("perché.bin 100000", "b(1).txt 10"), ricevuti);

		assertEquals(100, device.getTarget().percentuale);
		assertEquals(colore(R.drawable.box_ok_app), frame().getPixel(device.getX(), device.getY()));
		assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachFileWaitsForTheReceiversAcknowledgement() throws Exception {
		open(new String[] { "", "" }, file("a.txt", 10), file("b.txt", 20));
		discover();
		try (ServerSocket lento = new ServerSocket(12777, 5, InetAddress.getByName("127.0.0.5"))) {
			trovato("127.0.0.5", "Lento");
			DestinazioneGrafica device = tela.iconeComp.get(1);
			frame();
			seleziona(device);
			doppioTocco();
			lento.setSoTimeout(5000);
			try (Socket primo = lento.accept()) {
				// Reading to end of stream takes the whole first file, while the connection stays
				// open and no reply is written.
				primo.getInputStream().readAllBytes();
				lento.setSoTimeout(500);
				// With the first connection still open, the sender must not start the second file.
				assertThrows("no next file before the acknowledgement", SocketTimeoutException.class, lento::accept);
			}
			lento.setSoTimeout(5000);
			// The second file arrives only after the first connection has been closed by the try
			// block.
			try (Socket secondo = lento.accept()) {
				secondo.getInputStream().readAllBytes();
			}
			finito(device);
			assertEquals(100, device.getTarget().percentuale);
		}
	}

	@Test
	public void unreachableReceiverShowsTheErrorIconAndMessage() throws Exception {
		open(new String[] { "" }, file("a.txt", 10));
		discover();
		DestinazioneGrafica device = tela.iconeComp.get(0);
		// With the TCP listener stopped, the connection is refused. The toast is the device name,
		// a colon, and the exception message.
		ServListening.stopThread(receiver.get().tcpServer); // the receiver no longer listens
		frame();
		seleziona(device);
		doppioTocco();
		finito(device);
		assertEquals(colore(R.drawable.box_err_app), frame().getPixel(device.getX(), device.getY()));
		assertTrue(ShadowToast.showedToast("Tablet:Connection refused"));
	}

	@Test
	public void moreDevicesThanTheCircleHoldsSwitchToTheList() throws Exception {
		File grande = file("grande.bin", 8 << 20);
		open(new String[] { "" }, grande);
		discover();
		frame();
		ViewSwitcher flipper = (ViewSwitcher) activity.findViewById(R.id.vflipper);
		// Each pass checks the canvas before adding a device. After getMaxIco() extra devices,
		// there are getMaxIco() + 1 in all, and the switcher moves to the list.
		for (int kkk = 1; kkk <= tela.getMaxIco(); kkk++) {
			assertEquals("canvas while the circle holds them", 0, flipper.getDisplayedChild());
			trovato("127.0.0." + (kkk + 2), "Altro" + kkk);
		}
		ListView lista = (ListView) activity.findViewById(R.id.listViewSend);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(tela.getMaxIco() + 1, lista.getAdapter().getCount());
		tocco(10, 10, SystemClock.uptimeMillis()); // the reset canvas ignores a tap

		menu(R.id.action_selall);
		// spunte keeps only distinct states, so List.of(true) means every row is checked.
		assertEquals(List.of(true), spunte(lista));
		menu(R.id.action_toggle);
		assertEquals(List.of(false), spunte(lista));
		// The second toggle checks every row again, so unselall below is tested from a fully
		// checked list.
		menu(R.id.action_toggle);
		menu(R.id.action_unselall);
		assertEquals(List.of(false), spunte(lista));
		lista.getChildAt(0).findViewById(R.id.checkBoxSend).performClick();

		altroMittente = new Socket("127.0.0.2", 12777);
		Button invia = (Button) activity.findViewById(R.id.listbuttonSend);
		invia.performClick();
		// Idling lets the send start and the button's animation run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(((AnimationDrawable) invia.getBackground()).isRunning());
		invia.performClick(); // a device still receiving is not sent to again
		altroMittente.close();
		// Each poll advances the main looper so the activity can swap the animated background back
		// once the send ends.
		until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return !(invia.getBackground() instanceof AnimationDrawable);
		}, "still button once sent");
		until(() -> new File(rx(), "grande.bin").length() == grande.length(), "file received");
		// The second click during the send must not queue another copy, which would have arrived
		// as grande(1).bin.
		assertFalse(new File(rx(), "grande(1).bin").exists());
		// a send to the others would have failed: nothing listens at their addresses
		for (int kkk = 1; kkk < lista.getAdapter().getCount(); kkk++)
			assertFalse("unchecked devices get nothing", ((ListData) lista.getAdapter().getItem(kkk)).isErrore());
	}

	@Test
	public void aRetryThatSucceedsClearsTheError() throws Exception {
		open(new String[] { "" }, file("a.txt", 10));
		discover();
		frame();
		for (int kkk = 1; kkk <= tela.getMaxIco(); kkk++)
			trovato("127.0.0." + (kkk + 2), "Altro" + kkk);
		ListView lista = (ListView) activity.findViewById(R.id.listViewSend);
		ListData altro = (ListData) lista.getAdapter().getItem(1);
		lista.getChildAt(1).findViewById(R.id.checkBoxSend).performClick();
		Button invia = (Button) activity.findViewById(R.id.listbuttonSend);
		invia.performClick(); // nothing listens at 127.0.0.3 yet
		until(altro::isErrore, "refused");
		until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return !(invia.getBackground() instanceof AnimationDrawable);
		}, "all sends ended");

		try (ServerSocket ora = new ServerSocket(12777, 5, InetAddress.getByName("127.0.0.3"))) {
			// The background thread accepts and drains one connection, so the resend can complete
			// while the test polls the row's percentage.
			new Thread(() -> {
				try (Socket socket = ora.accept()) {
					socket.getInputStream().readAllBytes();
				} catch (IOException e) {
				}
			}).start();
			// Row 1 is still checked from before, so this click sends to it again.
			invia.performClick();
			until(() -> altro.getPercentuale() == 100, "sent again");
		}
		assertFalse(altro.isErrore());
	}

	@Test
	public void aSilentResponderIsDroppedAndClosingFreesTheReplyPort() throws Exception {
		// With the UDP listener stopped, the test binds port 12777 itself and receives the
		// discovery datagram.
		ServListening.stopThread(receiver.get().udpServer); // the test answers in its place
		try (DatagramSocket domande = new DatagramSocket(12777)) {
			open(new String[] { "" }, file("a.txt", 10));
			DatagramPacket domanda = new DatagramPacket(new byte[100], 100);
			domande.setSoTimeout(5000);
			domande.receive(domanda);
			// The datagram's source port is where the sender accepts TCP answers. Connecting and
			// saying nothing must end in the sender closing the connection, so read returns -1.
			try (Socket muto = new Socket("127.0.0.1", domanda.getPort())) {
				muto.setSoTimeout(5000);
				assertEquals("dropped once its read times out", -1, muto.getInputStream().read());
			}
			controller.pause().stop().destroy();
			// After destroy, nothing accepts on that port any more.
			assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", domanda.getPort()).close());
		}
	}

	@Test
	public void menuSwitchesNetworkAndOpensThePages() throws Exception {
		open(new String[] { "" }, file("a.txt", 10));
		discover();
		Menu barra = Host.menu(activity);

		menu(R.id.action_bt);
		// Choosing Bluetooth sets the network in use, stores it under lastNetwork in the settings
		// preferences, highlights its menu icon, shows btdown and clears the found devices.
		assertEquals(GraphSendActivity.CERCA_BT, activity.getrete());
		assertEquals(GraphSendActivity.CERCA_BT, app().getSharedPreferences("settings", 0).getString("lastNetwork", ""));
		assertSame(activity.bmpSelectBT, barra.findItem(R.id.action_bt).getIcon());
		assertEquals(activity.getString(R.string.btdown), ShadowToast.getTextOfLatestToast());
		assertTrue(tela.iconeComp.isEmpty());

		menu(R.id.action_wifi);
		assertEquals(GraphSendActivity.CERCA_NET, app().getSharedPreferences("settings", 0).getString("lastNetwork", ""));
		assertSame(activity.bmpSelectWiFI, barra.findItem(R.id.action_wifi).getIcon());
		// Back on Wi-Fi, discovery runs again and finds the receiver.
		until(() -> tela.iconeComp.size() == 1, "found again over Wi-Fi");

		menu(R.id.action_help2);
		assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		menu(R.id.action_help2b);
		assertEquals(EulaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		menu(R.id.action_help2c);
		assertEquals(WhatsNewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void stopEndsTheTransferAndCloses() throws Exception {
		File grande = file("grande.bin", 8 << 20);
		open(new String[] { "" }, grande);
		discover();
		DestinazioneGrafica device = tela.iconeComp.get(0);
		frame();
		seleziona(device);
		altroMittente = new Socket("127.0.0.2", 12777);
		doppioTocco();
		until(() -> device.getTarget().percentuale > 0, "progress");
		Thread invio = device.getTarget().getThread();

		// Stopping from the menu finishes the activity while the send is stalled behind
		// altroMittente.
		menu(R.id.action_stoptx);
		assertTrue(activity.isFinishing());
		controller.pause().stop();
		// onDestroy interrupts the send, blocked in its write; the receiver is freed only afterwards
		new Thread(() -> {
			SystemClock.sleep(300);
			try {
				altroMittente.close();
			} catch (IOException e) {
			}
		}).start();
		controller.destroy();
		// The send thread has ended by the time destroy returns.
		assertFalse(invio.isAlive());
		assertFalse("the poll stops", activity.timerHandler.hasCallbacks(activity.timerRunnable));
		until(() -> storia().size() == 1, "history");
		// The receiver records the cut transfer in its history, and the saved file is shorter than
		// 8 MiB.
		assertTrue("stopped before the end", new File(rx(), "grande.bin").length() < grande.length());
	}

	/**
	 * Opens GraphSendActivity as ManageActivity.startGraphActivity does; the host then creates
	 * its canvas's surface.
	 */
	private void open(String[] cartelle, File... files) {
		// The paths, empty md5 strings and lengths are parallel arrays indexed like files.
		String[] percorsi = new String[files.length];
		String[] md5 = new String[files.length];
		long[] lunghezze = new long[files.length];
		for (int kkk = 0; kkk < files.length; kkk++) {
			percorsi[kkk] = files[kkk].getPath();
			md5[kkk] = "";
			lunghezze[kkk] = files[kkk].length();
		}
		Intent intent = new Intent(app(), GraphSendActivity.class).putExtra(ManageActivity.EXTRA_MESSAGE, percorsi)
				.putExtra(ManageActivity.EXTRA_MESSAGE2, md5).putExtra(ManageActivity.EXTRA_MESSAGE3, lunghezze)
				.putExtra(ManageActivity.EXTRA_MESSAGE4, cartelle);
		controller = Robolectric.buildActivity(GraphSendActivity.class, intent).setup();
		activity = controller.get();
		// The canvas is the switcher's first child; the list is the second.
		tela = (TelaDisegno) ((ViewSwitcher) activity.findViewById(R.id.vflipper)).getChildAt(0);
		tela.surfaceCreated(tela.getHolder());
		// Idling runs work the activity posted during setup, such as starting discovery.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void discover() throws InterruptedException {
		until(() -> tela.iconeComp.size() == 1, "receiver found");
	}

	/**
	 * Another device's answer, as ClsTCP passes it to the activity.
	 */
	private void trovato(String indirizzo, String nome) {
		Bundle b = new Bundle();
		// The bundle uses the same fields as a TCP answer from an instance of this app, at the
		// given address with the given name.
		b.putInt(GraphSendActivity.FIELD_OPER, GraphSendActivity.FIELD_OPER_TCP_NODE);
		b.putString(GraphSendActivity.FIELD_ADDRESS, indirizzo);
		b.putString(GraphSendActivity.FIELD_NOME, nome);
		b.putInt(GraphSendActivity.FIELD_SERVICE, GraphSendActivity.FIELD_SERVICE_MYAPP);
		Message msg = new Message();
		msg.setData(b);
		activity.handler.sendMessage(msg);
		// Idling lets the handler process the message before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The distinct check box states of the list's rows.
	 */
	private static List<Boolean> spunte(ListView lista) {
		List<Boolean> stati = new ArrayList<Boolean>();
		for (int kkk = 0; kkk < lista.getAdapter().getCount(); kkk++) {
			// getView with no recycled row builds a fresh row for every position, not just the
			// visible children.
			boolean stato = ((CheckBox) lista.getAdapter().getView(kkk, null, lista).findViewById(R.id.checkBoxSend)).isChecked();
			if (!stati.contains(stato))
				stati.add(stato);
		}
		return stati;
	}

	private void tocco(int x, int y, long quando) {
		// A down and an up at the same point, 50 ms apart, make one tap.
		tela.dispatchTouchEvent(MotionEvent.obtain(quando, quando, MotionEvent.ACTION_DOWN, x, y, 0));
		tela.dispatchTouchEvent(MotionEvent.obtain(quando, quando + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * A single tap, confirmed once the double tap timeout passes.
	 */
	private void seleziona(DestinazioneGrafica icona) {
		tocco(icona.getX(), icona.getY(), SystemClock.uptimeMillis());
		// Advancing past the double tap timeout makes the gesture detector confirm a single tap
		// and not wait for a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	private void doppioTocco() {
		long adesso = SystemClock.uptimeMillis();
		// Two taps 100 ms apart on tela.datrasf fall inside the double tap timeout and start the
		// send.
		tocco(tela.datrasf.getX(), tela.datrasf.getY(), adesso);
		tocco(tela.datrasf.getX(), tela.datrasf.getY(), adesso + 100);
	}

	/**
	 * Waits for the send thread to end, then for its last message.
	 */
	private void finito(DestinazioneGrafica device) throws InterruptedException {
		// The join waits at most 10 seconds. The poll then waits until the UI-side counters show
		// every file handled.
		device.getTarget().getThread().join(10000);
		until(() -> device.getTarget().filesTx == device.getTarget().filesTotali, "send ended");
	}

	/**
	 * One frame as MainThread draws it, with the lines drawn kept in raggi.
	 */
	private Bitmap frame() {
		Bitmap bitmap = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
		raggi.clear();
		// This Canvas subclass records each drawLine call into raggi before drawing it, so the
		// rays can be checked as text.
		Canvas canvas = new Canvas(bitmap) {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
				raggi.add((paint.getColor() == Color.BLUE ? "blu " : paint.getColor() == Color.WHITE ? "bianco " : "altro ")
						+ (int) x0 + "," + (int) y0 + "-" + (int) x1 + "," + (int) y1);
				super.drawLine(x0, y0, x1, y1, paint);
			}
		};
		// Locking the holder keeps update and render from running alongside the drawing thread.
		synchronized (tela.getHolder()) {
			tela.update();
			tela.render(canvas);
		}
		return bitmap;
	}

	private static int colore(int drawable) {
		Bitmap bitmap = BitmapFactory.decodeResource(app().getResources(), drawable);
		// The colour at the centre of the drawable is the value compared with the icon's centre
		// pixel in a frame.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static File file(String nome, int lunghezza) throws IOException {
		byte[] dati = new byte[lunghezza];
		// Seeding with the length makes the contents repeatable: files of equal length get the
		// same bytes.
		new Random(lunghezza).nextBytes(dati);
		File file = new File(app().getCacheDir(), nome);
		Files.write(file.toPath(), dati);
		return file;
	}
}
