package it.solravel.appload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The receiver: ServListening on a loopback "Wi-Fi" (address 127.0.0.2, mask 255.0.0.0, network
 * "casa"), which Robolectric's Wi-Fi and connectivity shadows give to DefWIFI.getWIFIinfo.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

	/**
	 * Set through receiver(); it stays null if a test fails before that, which close() checks.
	 */
	private ServiceController<ServListening> receiver;

	@After
	public void close() {
		if (receiver != null)
			receiver.destroy();
	}

	@Test
	public void checkedWiFiStartsTheServersAndLosingItStopsThem() throws Exception {
		receiver = receiver("01\no:casa\n");
		ServListening service = receiver.get();
		assertTrue(service.udpServer.isAlive() && service.tcpServer.isAlive());
		assertFalse("TCP listens on the Wi-Fi address only", aperto("127.0.0.1"));

		// With Wi-Fi off, a new connectivity broadcast stops both Wi-Fi servers. The Bluetooth
		// server keeps running until the adapter reports STATE_OFF.
		wifi(null, null);
		broadcast(service, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(service.udpServer.isAlive() || service.tcpServer.isAlive());
		assertFalse(aperto("127.0.0.2"));

		assertTrue(service.btServer.isAlive());
		broadcast(service, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		assertFalse(service.btServer.isAlive());
	}

	@Test
	public void uncheckedOrUnlistedNetworkStartsNothing() throws Exception {
		// ospiti is listed with x: rather than o:, so it counts as unchecked.
		receiver = receiver("01\no:casa\nx:ospiti\n");
		ServListening service = receiver.get();

		wifi("ospiti", "127.0.0.2");
		broadcast(service, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(service.udpServer.isAlive() || service.tcpServer.isAlive());

		// bar does not appear in networks.txt at all.
		wifi("bar", "127.0.0.2");
		broadcast(service, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(service.udpServer.isAlive() || service.tcpServer.isAlive());

		// Once the file is deleted, even casa starts nothing, so the decision follows the file as
		// it stands at the broadcast.
		app().deleteFile(NetFragment.FILENET);
		wifi("casa", "127.0.0.2");
		broadcast(service, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(service.udpServer.isAlive() || service.tcpServer.isAlive());
	}

	@Test
	public void blankDeviceNameGivesTheBareReply() throws Exception {
		receiver = receiver("01\no:casa\n");
		// The name is set to spaces only, after startup; the reply is then the ASKOUT text alone.
		app().getSharedPreferences("settings", 0).edit().putString("nomeMio", "  ").commit();
		// As ClsTCP asks: a broadcast query, the answer over TCP to the query's source port.
		try (DatagramSocket domanda = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
				ServerSocket risposte = new ServerSocket(domanda.getLocalPort(), 5, InetAddress.getByName("127.0.0.1"))) {
			// The reply comes back over TCP to the query's source port, so the listener takes the
			// UDP socket's port. Both bind 127.0.0.1.
			byte[] ask = "it.solravel.appload.ASK".getBytes();
			risposte.setSoTimeout(1000);
			// receiver() waits only for TCP and the UDP server may start later, so there are up to
			// five tries, each with a one-second accept timeout.
			for (int kkk = 0; kkk < 5; kkk++) {
				domanda.send(new DatagramPacket(ask, ask.length, InetAddress.getByName("127.255.255.255"), 12777));
				try (Socket risposta = risposte.accept(); InputStream in = risposta.getInputStream()) {
					assertEquals("it.solravel.appload.ASKOUT", new String(in.readAllBytes()));
					return;
				} catch (SocketTimeoutException e) {
					// the UDP server was not listening yet: ask again, as ClsTCP does
				}
			}
			throw new AssertionError("no reply");
		}
	}

	@Test
	public void namesOrFoldersLeavingTheFolderAreRefused() throws Exception {
		receiver = receiver("01\no:casa\n");
		// The first two uploads try to leave the folder, one through the name and one through the
		// folder field. The third is valid and gives until() something to wait for.
		invia("../fuori.txt", "", "no");
		invia("a.txt", "../fuori", "no");
		invia("a.txt", "sub", "si");

		// Length 2 is the byte count of si, so the wait ends only once the whole file has been
		// written.
		until(() -> new File(rx(), "sub/a.txt").length() == 2, "the next file saved");
		assertEquals("si", new String(Files.readAllBytes(new File(rx(), "sub/a.txt").toPath())));
		// rx().getParentFile() is where either ../ path would have landed.
		assertFalse(new File(rx().getParentFile(), "fuori.txt").exists() || new File(rx().getParentFile(), "fuori").exists());
	}

	@Test
	public void aMalformedUploadEndsAloneAndACutShortOneIsNotOk() throws Exception {
		receiver = receiver("01\no:casa\n");
		// The first connection sends a header whose length field is not a number, then closes. The
		// second upload must still be handled.
		try (Socket socket = new Socket("127.0.0.2", 12777)) {
			socket.getOutputStream().write("02xx\t".getBytes());
		}
		try (Socket socket = new Socket("127.0.0.2", 12777)) {
			// The header declares 10 bytes but only 5 follow. campi is 22 characters, and 22 + 5
			// gives the length field 027.
			String campi = "\tcorto.txt\t\t32768\t10\t\t";
			socket.getOutputStream().write(("02" + String.format("%03d", campi.length() + 5) + campi + "12345").getBytes());
			socket.shutdownOutput();
			socket.setSoTimeout(5000);
			// read returning -1 means the receiver closed the connection after storing the short
			// file.
			assertEquals("closed once saved", -1, socket.getInputStream().read());
		}
		// The fields are name, declared size, bytes received and the KO mark: 10 were declared but
		// only 5 arrived.
		assertEquals(List.of("corto.txt\t10\t5\tKO"), storia());
	}

	/**
	 * The receiver's history.txt, without its version and id columns.
	 */
	static List<String> storia() {
		List<String> righe = new ArrayList<String>();
		// A split limit of 3 keeps everything after the second tab in one piece; for example,
		// 01\t7\tcorto.txt\t10\t5\tKO gives corto.txt\t10\t5\tKO. A missing file gives an empty
		// list.
		try {
			for (String riga : Files.readAllLines(new File(app().getFilesDir(), OperFragment.FILEHISTORY).toPath()))
				righe.add(riga.split("\t", 3)[2]);
		} catch (IOException e) {
		}
		return righe;
	}

	/**
	 * One file as ClsTCP.TcpSending sends it: "02", the header's length, tab-separated fields.
	 */
	private static void invia(String nome, String cartella, String testo) throws IOException {
		// The length field counts the whole header: 2 for "02", 3 for itself, plus the fields. For
		// a.txt in folder sub with text si, campi is 20 characters, so the field is 025.
		String campi = "\t" + nome + "\t\t32768\t" + testo.length() + "\t" + cartella + "\t";
		// Closing the socket ends the upload; nothing is read back.
		try (Socket socket = new Socket("127.0.0.2", 12777); OutputStream out = socket.getOutputStream()) {
			out.write(("02" + String.format("%03d", campi.length() + 5) + campi + testo).getBytes());
		}
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The receiver's Wi-Fi folder.
	 */
	static File rx() {
		// receiver() stores this path as wifiDirectory, so Wi-Fi uploads land here.
		return new File(app().getFilesDir(), "ricevuti");
	}

	/**
	 * ServListening as the host creates it, named "Tablet", on Wi-Fi "casa" at 127.0.0.2 with the
	 * given networks.txt; returns once its TCP server listens.
	 */
	static ServiceController<ServListening> receiver(String reti) throws Exception {
		// networks.txt and the preferences are written before the service is created, so both are
		// in place when the broadcast reaches it.
		try (FileOutputStream out = app().openFileOutput(NetFragment.FILENET, Context.MODE_PRIVATE)) {
			out.write(reti.getBytes());
		}
		app().getSharedPreferences("settings", 0).edit().putString("nomeMio", "Tablet")
				.putString("wifiDirectory", rx().getPath()).commit();
		wifi("casa", "127.0.0.2");
		ServiceController<ServListening> receiver = Robolectric.buildService(ServListening.class).create();
		broadcast(receiver.get(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Only TCP is awaited here; the ASK test retries because UDP may still be starting.
		until(() -> aperto("127.0.0.2"), "TCP server listening");
		return receiver;
	}

	/**
	 * Connected to Wi-Fi ssid with address ip and mask 255.0.0.0; with ip null, off Wi-Fi and with
	 * no network.
	 */
	static void wifi(String ssid, String ip) throws IOException {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wifiManager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		// When ip is null, Wi-Fi is reported as disconnected and there is no active network. The
		// earlier connection and DHCP info are left as they were.
		NetworkInfo rete = ip == null
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(ip == null ? null : rete);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, rete);
		if (ip != null) {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setInetAddress(InetAddress.getByName(ip));
			shadowOf(info).setSSID(ssid);
			shadowOf(wifiManager).setConnectionInfo(info);
			DhcpInfo dhcp = new DhcpInfo();
			dhcp.netmask = 0xFF; // 255.0.0.0, first octet in the low byte as Android packs it
			shadowOf(wifiManager).setDhcpInfo(dhcp);
		}
	}

	/**
	 * Delivers a broadcast to the service's receivers as Android does: with the service as the
	 * context (Robolectric would hand them its base context).
	 */
	static void broadcast(ServListening service, Intent intent) {
		// Only receivers registered with the service's base context and whose filter has the
		// intent's action get the intent. onReceive runs synchronously on the test thread.
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (wrapper.getContext() == service.getBaseContext() && wrapper.getIntentFilter().hasAction(intent.getAction()))
				wrapper.getBroadcastReceiver().onReceive(service, intent);
	}

	static boolean aperto(String ip) {
		try (Socket socket = new Socket()) {
			// Any IOException, whether the connection is refused or times out after 500 ms, counts
			// as closed.
			socket.connect(new InetSocketAddress(ip, 12777), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs the main looper until ok holds, for at most 10 s.
	 */
	static void until(BooleanSupplier ok, String what) throws InterruptedException {
		long fine = System.currentTimeMillis() + 10000;
		// Idling the main looper runs posted work between checks. A final check after the deadline
		// fails with the message what.
		while (!ok.getAsBoolean() && System.currentTimeMillis() < fine) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(what, ok.getAsBoolean());
	}
}
