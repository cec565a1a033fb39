/*
 * Runs the app's Bluetooth sender and receiver against Robolectric's shadow radio, devices and
 * sockets. Each test opens GraphSendActivity through open, taps icons on its canvas through tap,
 * and waits with waitFor, which keeps running the main looper so messages from the sending threads
 * reach the activity. The receiver side is ServListening's BTServer, fed through incoming; join
 * pipes a sender socket to a receiver socket, and ObexPeer plays the remote OBEX side. Threads and
 * remote sockets are recorded so tearDown can stop them after each test.
 */
package it.solravel.appload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import it.solravel.obex.RfcommObexTransport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Bluetooth, sender and receiver as the app joins them: GraphSendActivity with Bluetooth chosen,
 * ServListening's BTServer, and Robolectric's Bluetooth shadows for the radio and the remote side.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	/**
	 * PHONE advertises the app's service, PC the OBEX service and WATCH neither, as setUp pairs
	 * them.
	 */
	static final String PHONE = "00:11:22:33:44:01", PC = "00:11:22:33:44:02", WATCH = "00:11:22:33:44:03";
	final Context app = RuntimeEnvironment.getApplication();
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	final List<Thread> threads = new ArrayList<Thread>();
	/**
	 * Remote sockets made by incoming, whose shadow streams tearDown closes.
	 */
	final List<BluetoothSocket> remoti = new ArrayList<BluetoothSocket>();
	ActivityController<GraphSendActivity> controller;
	ServiceController<ServListening> service;
	File root;

	@Before
	public void setUp() {
		// Radio on, sending over Bluetooth, and received files written under root, all before any
		// activity or service starts.
		shadowOf(adapter).setEnabled(true);
		root = new File(app.getExternalFilesDir(null), "bt");
		app.getSharedPreferences(Settings.NOME_PREFSETT, Context.MODE_PRIVATE).edit().putInt(Settings.NOME_PREFNETWORK, Settings.PREF_NET_BT)
				.putString(Settings.NOME_BTDIRECTORY, root.getPath()).commit();
		pair(device(PHONE, "Anna's phone", 0x020C, ServListening.BT_SERVICE_UUID),
				device(PC, "Office PC", 0x010C, RfcommObexTransport.uuid), device(WATCH, "Watch", 0x1F00));
	}

	@After
	public void tearDown() throws Exception {
		// The activity is taken through its closing steps before the service and the helper
		// threads are stopped.
		if (controller != null)
			controller.pause().stop().destroy();
		if (service != null)
			service.destroy();
		for (Thread thread : threads)
			thread.interrupt();
		// Both shadow streams of each remote socket are closed so no connection is left open for
		// the next test.
		for (BluetoothSocket socket : remoti) {
			shadowOf(socket).getInputStreamFeeder().close();
			shadowOf(socket).getOutputStreamSink().close();
		}
	}

	// 1. Paired devices

	@Test
	public void pairedDevicesShowNameKindAndService() {
		TelaDisegno tela = open(file("a.txt", "ciao"));
		// One icon per paired device.
		assertEquals(3, tela.iconeComp.size());
		// Per device: address, name, kind from its class, and listener, where 1 means the app's
		// service, 2 OBEX and 0 none.
		String[] atteso = { PHONE, "Anna's phone", "Phone", "1", PC, "Office PC", "Computer", "2", WATCH, "Watch", "Uncategorized", "0" };
		List<String> visti = new ArrayList<String>();
		for (String addr : new String[] { PHONE, PC, WATCH }) {
			Target target = target(addr);
			visti.addAll(Arrays.asList(addr, target.getNome(), target.getTipo(), "" + target.getListener()));
		}
		assertEquals(Arrays.asList(atteso), visti);
		// The off icon depends on the listener found for each device.
		assertSame(tela.bmpNormMyApp, target(PHONE).getIconaOff());
		assertSame(tela.bmpNorm, target(PC).getIconaOff());
		assertSame(tela.bmpNorm2, target(WATCH).getIconaOff());
	}

	@Test
	public void bluetoothOffShowsBtdown() {
		shadowOf(adapter).setEnabled(false);
		open(file("a.txt", "ciao"));
		assertEquals(app.getString(R.string.btdown), ShadowToast.getTextOfLatestToast());
		// With the radio off no device is listed and a toast says so.
		assertTrue(targets().isEmpty());
	}

	// 2. Probe

	@Test
	public void doubleTapOnDeviceFindsTheAppService() throws Exception {
		TelaDisegno tela = open(file("a.txt", "ciao"));
		tap(icon(WATCH), true);
		// WATCH advertises no service, but the shadow's connect succeeds, so the double tap's
		// probe finds the app's service.
		waitFor("the app's service", 5000, () -> target(WATCH).getListener() == 1);
		assertSame(tela.bmpNormMyApp, target(WATCH).getIconaOff());
	}

	@Test
	public void probeFallsBackToObexWhenTheAppIsNotThere() throws Exception {
		TelaDisegno tela = open(file("a.txt", "ciao"));
		// The shadow device hands the app this same socket until reset, so blocking its connect
		// here makes the probe wait on it.
		BluetoothSocket appSocket = adapter.getRemoteDevice(WATCH).createRfcommSocketToServiceRecord(ServListening.BT_SERVICE_UUID);
		shadowOf(appSocket).blockConnect();
		tap(icon(WATCH), true);
		waitFor("the probe's connect", 5000, appSocket::isConnected);
		// the app's service does not answer; the OBEX socket is a new one
		ShadowBluetoothDevice.reset();
		// Closing the blocked socket makes the probe's connect to the app's service fail.
		appSocket.close();
		waitFor("OBEX", 5000, () -> target(WATCH).getListener() == 2);
		assertSame(tela.bmpNorm, target(WATCH).getIconaOff());
	}

	// 3. Own protocol

	@Test
	public void ownProtocolSendsToServListening() throws Exception {
		service = Robolectric.buildService(ServListening.class).create();
		List<Intent> progress = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(intent);
			}
		}, new IntentFilter(ServListening.MESSAGE_PROGRESS));
		// An existing a.txt makes the received copy come out as a(1).txt while the old file keeps
		// its content.
		write(new File(root, "a.txt"), "older");
		// A history line from before, to check that new lines are added after it.
		write(new File(app.getFilesDir(), OperFragment.FILEHISTORY), "01\t1\tfirst.txt\t1\t1\tOK\n");
		byte[] grande = new byte[20000];
		// Byte values follow their position, so any lost, doubled or reordered chunk changes the
		// file.
		for (int kkk = 0; kkk < grande.length; kkk++)
			grande[kkk] = (byte) kkk;
		File second = file("b.bin", "");
		Files.write(second.toPath(), grande);
		// The second file goes into the sub folder on the receiving side.
		TelaDisegno tela = open(new String[] { file("a.txt", "ciao").getPath(), second.getPath() }, new String[] { "", "sub" });

		BluetoothDevice phone = adapter.getRemoteDevice(PHONE);
		BluetoothSocket sender = phone.createRfcommSocketToServiceRecord(ServListening.BT_SERVICE_UUID);
		BluetoothSocket receiver = incoming(phone);
		join(sender, receiver);
		// A single tap selects PHONE, then a double tap on the phone in the centre starts the
		// send.
		tap(icon(PHONE), false);
		tap(phoneCentre(tela), true);

		// Both files confirmed means the done icon is shown.
		waitFor("the done icon", 10000, () -> target(PHONE).filesOk == 2);
		assertEquals(100, target(PHONE).percentuale);
		assertSame(tela.bmpOkMyApp, target(PHONE).getIconaEnd());
		assertEquals("ciao", read(new File(root, "a(1).txt")));
		assertEquals("older", read(new File(root, "a.txt")));
		assertArrayEquals(grande, Files.readAllBytes(new File(root, "sub/b.bin").toPath()));
		List<String> storia = history();
		assertEquals(3, storia.size());
		assertEquals("01", storia.get(1).split("\t")[0]);
		// tail drops the first two fields, so only name, sizes and outcome are compared for the
		// old and the two new lines.
		assertEquals(Arrays.asList("first.txt\t1\t1\tOK", "a(1).txt\t4\t4\tOK", "b.bin\t20000\t20000\tOK"),
				Arrays.asList(tail(storia.get(0)), tail(storia.get(1)), tail(storia.get(2))));
		// Waits for more than two progress broadcasts, the last one with outcome OK.
		waitFor("the last progress", 2000, () -> progress.size() > 2 && "OK".equals(last(progress).getStringExtra(ServListening.EXTRA_MESSAGE_ESITO)));
		assertEquals("b.bin", last(progress).getStringExtra(ServListening.EXTRA_MESSAGE_NOME));
		assertEquals(20000, last(progress).getLongExtra(ServListening.EXTRA_MESSAGE_TXB, 0));
	}

	@Test
	public void ownProtocolRetriesOnANewSocketAndKeepsAccentedNames() throws Exception {
		service = Robolectric.buildService(ServListening.class).create();
		// Accented folder and file names must arrive unchanged.
		TelaDisegno tela = open(new String[] { file("città.txt", "ciao").getPath() }, new String[] { "perché" });
		BluetoothDevice phone = adapter.getRemoteDevice(PHONE);
		// the first connect fails
		phone.createRfcommSocketToServiceRecord(ServListening.BT_SERVICE_UUID).close();
		tap(icon(PHONE), false);
		tap(phoneCentre(tela), true);
		// After the reset the sender's next socket is a new one, which is joined to the receiver.
		ShadowBluetoothDevice.reset();
		join(phone.createRfcommSocketToServiceRecord(ServListening.BT_SERVICE_UUID), incoming(phone));
		waitFor("the done icon", 10000, () -> target(PHONE).filesOk == 1);
		assertEquals("ciao", read(new File(root, "perché/città.txt")));
	}

	@Test
	public void stopWhileWaitingToRetryEndsTheSend() throws Exception {
		TelaDisegno tela = open(file("a.txt", "ciao"));
		adapter.getRemoteDevice(PHONE).createRfcommSocketToServiceRecord(ServListening.BT_SERVICE_UUID).close();
		tap(icon(PHONE), false);
		tap(phoneCentre(tela), true);
		// The sending thread sleeps between connect attempts because the only socket is closed.
		Thread invio = target(PHONE).getThread();
		waitFor("the wait between connects", 5000, () -> invio.getState() == Thread.State.TIMED_WAITING);
		// Stopping during that wait ends the send with a toast of the short name and
		// ":interrupted".
		controller.get().stopTx();
		waitFor("the stop", 2000, () -> ShadowToast.showedToast(target(PHONE).getNomeSempl() + ":interrupted"));
	}

	@Test
	public void receiverServesOnlyPairedDevices() throws Exception {
		service = Robolectric.buildService(ServListening.class).create();
		// An address that is not among the paired devices.
		BluetoothSocket stranger = incoming(adapter.getRemoteDevice("00:11:22:33:44:99"));
		waitFor("the socket closed", 5000, () -> !stranger.isConnected());
		// The receiver closes the socket without writing anything back, not even its first reply.
		assertEquals(0, shadowOf(stranger).getOutputStreamSink().available());
	}

	@Test
	public void receiverReadsExactlyTheDeclaredBytesAndStaysInItsFolder() throws Exception {
		service = Robolectric.buildService(ServListening.class).create();
		BluetoothSocket socket = incoming(adapter.getRemoteDevice(PHONE));
		InputStream dalServer = shadowOf(socket).getOutputStreamSink();
		OutputStream alServer = shadowOf(socket).getInputStreamFeeder();
		// The receiver writes '2' when it takes a connection and again after each complete file,
		// as the assertions here expect.
		assertEquals('2', readByte(dalServer));
		// the end of one file and the whole next one in a single read
		alServer.write((header("one.txt", 3, "") + "abc" + header("two.txt", 5, "in") + "defgh").getBytes());
		alServer.flush();
		// One read carries both files, so two '2' replies must come back.
		assertEquals('2', readByte(dalServer));
		assertEquals('2', readByte(dalServer));
		assertEquals("abc", read(new File(root, "one.txt")));
		assertEquals("defgh", read(new File(root, "in/two.txt")));
		// a header that comes over two reads
		String terzo = header("three.txt", 2, "") + "ij";
		// The first 9 characters end inside the header: "02", the three-digit length and 4
		// characters of the fields.
		alServer.write(terzo.substring(0, 9).getBytes());
		alServer.flush();
		InputStream letto = socket.getInputStream();
		// Waits, up to 500 rounds of 10 ms, until the receiver has taken the first part, so the
		// rest comes in a separate read.
		for (int kkk = 0; kkk < 500 && letto.available() > 0; kkk++)
			Thread.sleep(10);
		alServer.write(terzo.substring(9).getBytes());
		alServer.flush();
		assertEquals('2', readByte(dalServer));
		assertEquals("ij", read(new File(root, "three.txt")));

		// A name with "../" or a folder of "../.." would point outside root; the receiver must
		// close the connection and write no file there.
		for (String[] fuori : new String[][] { { "../esce.txt", "" }, { "esce2.txt", "../.." } }) {
			socket = incoming(adapter.getRemoteDevice(PHONE));
			assertEquals('2', readByte(shadowOf(socket).getOutputStreamSink()));
			shadowOf(socket).getInputStreamFeeder().write((header(fuori[0], 2, fuori[1]) + "xx").getBytes());
			shadowOf(socket).getInputStreamFeeder().flush();
			BluetoothSocket chiuso = socket;
			waitFor("the refusal", 5000, () -> !chiuso.isConnected());
			assertFalse(new File(new File(root, fuori[1]), fuori[0]).exists());
		}
	}

	// 4. OBEX fallback

	@Test
	public void obexAfterFourFailedConnects() throws Exception {
		// Two small files, so each fits in one PUT packet.
		TelaDisegno tela = open(new String[] { file("photo.jpg", "a picture, more or less").getPath(), file("note.txt", "hi").getPath() },
				new String[] { "", "" });
		BluetoothDevice pc = adapter.getRemoteDevice(PC);
		pc.createRfcommSocketToServiceRecord(ServListening.BT_SERVICE_UUID).close();
		tap(icon(PC), false);
		tap(phoneCentre(tela), true);
		// every socket shares one shadow: the app's service stays closed until the sender gives up
		target(PC).getThread().join(20000);
		ShadowBluetoothDevice.reset();
		ObexPeer peer = new ObexPeer(pc.createRfcommSocketToServiceRecord(RfcommObexTransport.uuid), 0xA0);
		waitFor("the done icon", 20000, () -> target(PC).filesOk == 2 && peer.disconnected);
		// CONNECT, one final PUT per file, then DISCONNECT.
		assertEquals(Arrays.asList(0x80, 0x82, 0x82, 0x81), peer.ops);
		assertEquals(Arrays.asList("photo.jpg", "note.txt"), peer.names);
		assertEquals(Arrays.asList("image/jpeg", "image/jpeg"), peer.types);
		// The length headers carry each file's size, 23 and 2 bytes.
		assertEquals(Arrays.asList(23L, 2L), peer.lengths);
		assertEquals("a picture, more or less", peer.bodies.get(0).toString());
		assertEquals("hi", peer.bodies.get(1).toString());
	}

	@Test
	public void obexRefusalAndErrorCodes() throws Exception {
		// 3000 bytes is more than MAXPACKET, so the PUT spans several packets answered with
		// CONTINUE before the final one.
		byte[] grande = new byte[3000];
		Arrays.fill(grande, (byte) 'x');
		File file = file("big.txt", "");
		Files.write(file.toPath(), grande);
		open(file);
		// For 0xC3 the refusal message is expected; for 0xD0 the error message with the code
		// appended in decimal, 208.
		int[] codici = { 0xC3, 0xD0 };
		String[] attesi = { app.getString(R.string.btsendrefused), app.getString(R.string.btsenderror) + 0xD0 };
		for (int kkk = 0; kkk < codici.length; kkk++) {
			// Each round needs a new socket, and overObex starts the OBEX send directly, skipping
			// the app's service.
			ShadowBluetoothDevice.reset();
			ObexPeer peer = new ObexPeer(adapter.getRemoteDevice(PC).createRfcommSocketToServiceRecord(RfcommObexTransport.uuid), codici[kkk]);
			overObex(PC);
			String errore = "Office PC:" + attesi[kkk];
			waitFor(errore, 5000, () -> peer.disconnected && ShadowToast.showedToast(errore));
			// The whole body still arrives before the final code is answered.
			assertArrayEquals(grande, peer.bodies.get(0).toByteArray());
			assertEquals(0, target(PC).filesOk);
			// One file sent and none confirmed is the state that shows the error icon.
			assertEquals(1, target(PC).filesTx);
		}
	}

	@Test
	public void obexSendsNoPutForAFileThatIsGone() throws Exception {
		File gone = file("gone.txt", "x");
		open(new String[] { gone.getPath(), file("note.txt", "hi").getPath() }, new String[] { "", "" });
		// Deleted after the screen opened, so the file list still holds it.
		gone.delete();
		ShadowBluetoothDevice.reset();
		ObexPeer peer = new ObexPeer(adapter.getRemoteDevice(PC).createRfcommSocketToServiceRecord(RfcommObexTransport.uuid), 0xA0);
		overObex(PC);
		waitFor("the disconnect", 5000, () -> peer.disconnected);
		// Only the remaining file is put, and a toast reports the missing one.
		assertEquals(Arrays.asList("note.txt"), peer.names);
		assertTrue(ShadowToast.showedToast("Office PC:File Not Found"));
	}

	/**
	 * The other side of OBEX Object Push, from the specification's packet layout: opcode, two-byte
	 * length, then headers whose id's top bits give their form. It answers CONNECT with its packet
	 * size, a PUT with CONTINUE until its final packet, which gets finale, and DISCONNECT.
	 */
	class ObexPeer extends Thread {
		static final int MAXPACKET = 512;
		/**
		 * Reads what the app writes on the socket; out feeds what the app reads.
		 */
		final DataInputStream in;
		final OutputStream out;
		final int finale;
		final List<Integer> ops = new ArrayList<Integer>();
		final List<String> names = new ArrayList<String>();
		final List<String> types = new ArrayList<String>();
		final List<Long> lengths = new ArrayList<Long>();
		final List<ByteArrayOutputStream> bodies = new ArrayList<ByteArrayOutputStream>();
		/**
		 * Set before the reply to DISCONNECT, and read from the test thread.
		 */
		volatile boolean disconnected;

		ObexPeer(BluetoothSocket socket, int finale) {
			in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
			out = shadowOf(socket).getInputStreamFeeder();
			this.finale = finale;
			setDaemon(true);
			threads.add(this);
			start();
		}

		@Override
		public void run() {
			try {
				ByteArrayOutputStream body = null;
				while (true) {
					int op = in.readUnsignedByte();
					ops.add(op);
					// The packet length counts the opcode and the two length bytes, hence the 3
					// taken off.
					byte[] p = new byte[in.readUnsignedShort() - 3];
					in.readFully(p);
					// The reply to CONNECT carries version, flags and MAXPACKET as two bytes, so
					// the sender keeps its packets within 512 bytes.
					if (op == 0x80) {
						reply(0xA0, 0x10, 0, MAXPACKET >> 8, MAXPACKET & 0xFF);
						continue;
					}
					if (op == 0x81) {
						disconnected = true;
						reply(0xA0);
						return;
					}
					// One body per object: it is kept over CONTINUE packets and dropped after the
					// final PUT.
					if (body == null)
						bodies.add(body = new ByteArrayOutputStream());
					for (int pos = 0; pos < p.length;) {
						int id = p[pos] & 0xFF;
						// Top bits 10 mean a one-byte value, 2 bytes in all; 11 a four-byte value,
						// 5 in all; otherwise the two bytes after the id give the header's length.
						int len = (id & 0xC0) == 0x80 ? 2 : (id & 0xC0) == 0xC0 ? 5 : ((p[pos + 1] & 0xFF) << 8) | (p[pos + 2] & 0xFF);
						if (id == 0x01)
							names.add(new String(p, pos + 3, len - 5, StandardCharsets.UTF_16BE));
						else if (id == 0x42)
							types.add(new String(p, pos + 3, len - 4, StandardCharsets.US_ASCII));
						else if (id == 0xC3)
							lengths.add(new DataInputStream(new ByteArrayInputStream(p, pos + 1, 4)).readInt() & 0xFFFFFFFFL);
						else if (id == 0x48 || id == 0x49)
							body.write(p, pos + 3, len - 3);
						pos += len;
					}
					// The final PUT gets finale, so a test chooses success or a refusal; any other
					// packet gets CONTINUE.
					if (op == 0x82) {
						body = null;
						reply(finale);
					} else
						reply(0x90);
				}
			} catch (IOException e) {
			}
		}

		/**
		 * Builds a response: code, a length of 3 plus the fields, high byte 0, then each field as
		 * one byte.
		 */
		void reply(int code, int... fields) throws IOException {
			out.write(code);
			out.write(0);
			out.write(3 + fields.length);
			for (int field : fields)
				out.write(field);
			out.flush();
		}
	}

	/**
	 * What the own protocol's sender reports after its last failed connect: the send goes over OBEX.
	 */
	void overObex(String addr) {
		Message msg = new Message();
		Bundle b = new Bundle();
		// INDEX is the target's position in the activity's list, which the handler uses to find
		// it.
		b.putInt("OPER", 8);
		b.putInt("INDEX", targets().indexOf(target(addr)));
		msg.setData(b);
		controller.get().handler.sendMessage(msg);
	}

	BluetoothDevice device(String addr, String name, int classe, UUID... uuids) {
		BluetoothDevice device = adapter.getRemoteDevice(addr);
		shadowOf(device).setName(name);
		// The device class decides the kind shown, and the UUIDs the service found.
		shadowOf(device).setBluetoothClass(new BluetoothClass(classe));
		ParcelUuid[] parcel = new ParcelUuid[uuids.length];
		for (int kkk = 0; kkk < uuids.length; kkk++)
			parcel[kkk] = new ParcelUuid(uuids[kkk]);
		shadowOf(device).setUuids(parcel);
		return device;
	}

	void pair(BluetoothDevice... devices) {
		// Paired devices are the ones the send screen lists.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(devices)));
	}

	TelaDisegno open(File file) {
		return open(new String[] { file.getPath() }, new String[] { "" });
	}

	/**
	 * Starts the send screen as ManageActivity does, then does the host's part for its canvas:
	 * the surface is created.
	 */
	TelaDisegno open(String[] files, String[] dirs) {
		// Sizes are read now, so a file deleted later keeps its size in the intent; checksums are
		// left empty.
		long[] lun = new long[files.length];
		String[] md5 = new String[files.length];
		for (int kkk = 0; kkk < files.length; kkk++) {
			lun[kkk] = new File(files[kkk]).length();
			md5[kkk] = "";
		}
		Intent intent = new Intent(app, GraphSendActivity.class).putExtra(ManageActivity.EXTRA_MESSAGE, files)
				.putExtra(ManageActivity.EXTRA_MESSAGE2, md5).putExtra(ManageActivity.EXTRA_MESSAGE3, lun)
				.putExtra(ManageActivity.EXTRA_MESSAGE4, dirs);
		controller = Robolectric.buildActivity(GraphSendActivity.class, intent).setup();
		// Lets posted work from setup run before the canvas starts.
		shadowOf(Looper.getMainLooper()).idle();
		TelaDisegno tela = ReflectionHelpers.getField(controller.get(), "tela");
		// No real surface exists, so the canvas is told by hand that its surface is ready.
		tela.surfaceCreated(tela.getHolder());
		int attesi = adapter.isEnabled() ? adapter.getBondedDevices().size() : 0;
		// Waits until one icon per paired device exists, none when the radio is off, and the first
		// has been placed away from zero.
		waitFor("the paired devices", 5000, () -> tela.iconeComp.size() == attesi && (attesi == 0 || tela.iconeComp.get(0).getX() != 0));
		return tela;
	}

	List<Target> targets() {
		return ReflectionHelpers.getField(controller.get(), "computers");
	}

	Target target(String addr) {
		for (Target target : targets())
			if (target.getMac().equals(addr))
				return target;
		// A missing address fails the test with that address.
		throw new AssertionError(addr);
	}

	int[] icon(String addr) {
		for (DestinazioneGrafica icona : ((TelaDisegno) ReflectionHelpers.getField(controller.get(), "tela")).iconeComp)
			if (icona.getTarget().getMac().equals(addr))
				return new int[] { icona.getX(), icona.getY() };
		throw new AssertionError(addr);
	}

	int[] phoneCentre(TelaDisegno tela) {
		return new int[] { tela.datrasf.getX(), tela.datrasf.getY() };
	}

	/**
	 * One tap, or two as a double tap, at xy on the canvas; a single tap is confirmed once the
	 * double-tap time has passed.
	 */
	void tap(int[] xy, boolean doppio) {
		TelaDisegno tela = ReflectionHelpers.getField(controller.get(), "tela");
		long t = SystemClock.uptimeMillis();
		// The second tap comes 100 ms after the first, within the double-tap time.
		for (int kkk = 0; kkk < (doppio ? 2 : 1); kkk++) {
			long down = t + kkk * 100;
			tela.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
			tela.onTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
		}
		// A single tap counts only once the double-tap time has passed with no second tap, so the
		// looper is run past it.
		if (!doppio)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * An RFCOMM connection from device that BTServer's accept takes.
	 */
	BluetoothSocket incoming(BluetoothDevice device) {
		// The server socket BTServer accepts on, read by reflection.
		BTServer server = (BTServer) service.get().btServer;
		BluetoothServerSocket serverSocket = ReflectionHelpers.getField(server, "mmServerSocket");
		// The shadow hands this connection to the pending accept.
		BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(device);
		remoti.add(socket);
		return socket;
	}

	/**
	 * Joins the sender's socket to the receiver's: what one writes the other reads.
	 */
	void join(BluetoothSocket sender, BluetoothSocket receiver) {
		// The sender's writes go straight to what the receiver reads.
		shadowOf(sender).setOutputStream(shadowOf(receiver).getInputStreamFeeder());
		InputStream in = shadowOf(receiver).getOutputStreamSink();
		OutputStream out = shadowOf(sender).getInputStreamFeeder();
		// The receiver's replies are copied to the sender by a thread that polls every 5 ms in
		// chunks of up to 1024 bytes, until it is interrupted or a stream fails.
		Thread pump = new Thread(() -> {
			byte[] buffer = new byte[1024];
			try {
				while (!Thread.currentThread().isInterrupted()) {
					int n = in.available();
					if (n > 0) {
						out.write(buffer, 0, in.read(buffer, 0, Math.min(n, buffer.length)));
						out.flush();
					} else
						Thread.sleep(5);
				}
			} catch (Exception e) {
			}
			try {
				in.close();
			} catch (IOException e) {
			}
		});
		pump.setDaemon(true);
		threads.add(pump);
		pump.start();
	}

	/**
	 * The length counts "02" and its own three digits too: for "one.txt", 3 and "" the fields are
	 * 18 characters, so the header starts "02023".
	 */
	static String header(String name, int length, String dir) {
		String campi = "\t" + name + "\t\t8192\t" + length + "\t" + dir + "\t";
		return "02" + String.format("%03d", campi.length() + 5) + campi;
	}

	static int readByte(InputStream in) throws Exception {
		// Waits up to 5 s for a byte; -1 means none came.
		long fine = System.currentTimeMillis() + 5000;
		while (in.available() == 0 && System.currentTimeMillis() < fine)
			Thread.sleep(5);
		return in.available() > 0 ? in.read() : -1;
	}

	File file(String name, String text) {
		// Files to send live under the cache's out folder, apart from root where received files
		// land.
		File dir = new File(app.getCacheDir(), "out");
		File file = new File(dir, name);
		write(file, text);
		return file;
	}

	static void write(File file, String text) {
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.getBytes());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	List<String> history() throws IOException {
		return Files.readAllLines(new File(app.getFilesDir(), OperFragment.FILEHISTORY).toPath());
	}

	static String tail(String line) {
		String[] campi = line.split("\t");
		// Drops the first two tab-separated fields of a history line.
		return String.join("\t", Arrays.copyOfRange(campi, 2, campi.length));
	}

	static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}

	/**
	 * Runs the main looper until cond holds; fails after ms.
	 */
	static void waitFor(String what, long ms, BooleanSupplier cond) {
		long fine = System.currentTimeMillis() + ms;
		while (true) {
			// Runs queued main-thread work first, so messages from other threads are handled
			// before cond is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > fine)
				fail("no " + what + " in " + ms + " ms");
			try {
				// Gives background threads time between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
