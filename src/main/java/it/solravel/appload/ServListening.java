/*
 * Android service that keeps the app's listener threads running. It starts a Bluetooth server in
 * onCreate, and starts UDP and TCP servers only when the device joins a Wi-Fi network that the
 * saved network list marks as allowed. One ConnectivityReceiver, registered for connectivity and
 * Bluetooth state broadcasts, stops and starts those threads as the network state changes.
 * onDestroy unregisters the receiver and stops all three threads. Clients bind through MyBinder to
 * reach the instance. Transfer code reports progress through progressNewFile, which records the
 * current file and sends a local broadcast.
 */
package it.solravel.appload;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class ServListening extends Service {

	public final static String EXTRA_MESSAGE_ID = "FILE_ID";
	public final static String EXTRA_MESSAGE_NOME = "FILE_NOME";
	public final static String EXTRA_MESSAGE_TOTB = "FILE_TOTB";
	public final static String EXTRA_MESSAGE_TXB = "FILE_TXB";
	public final static String EXTRA_MESSAGE_ESITO = "FILE_ESITO";
	public final static String EXTRA_MESSAGE_VAL_ESITO_OK = "OK";
	
	public final static String MESSAGE_PROGRESS = "FILEPROGRESS";
	
	public final static int FILEBUFFERLEN = 64*64*1024; //4MB
	public final static int BT_BUFFER_SIZE = 8192;
	
	public final static ParcelUuid appLoadUuid = ParcelUuid.fromString("985bd665-2c50-3c42-96b5-73fc52df6d1f");
	/**
	 * The same identifier as appLoadUuid, in java.util.UUID form.
	 */
	public final static UUID BT_SERVICE_UUID = appLoadUuid.getUuid();
	public static final String BT_SERVICE_NAME = "SOLRAVEL.IT.APPLOAD";

	/**
	 * These hold the current listener threads. Each is null until first started, which stopThread
	 * accepts. A stopped thread stays referenced until it is replaced.
	 */
	MyThreadIO btServer;
	MyThreadIO udpServer;
	MyThreadIO tcpServer;
	/**
	 * Set when the service object is created; OperFragment reads it for its header row.
	 */
	public Calendar startTime = Calendar.getInstance();

	public long filesGet = 0;
	public long bytesGet = 0;
	
	WifiManager mainWifi;
	public List<ScanResult> wifiList;
	private String[] networksAllowed;
	/**
	 * The allowed-network array is swapped whole under the service's lock. Callers get the same
	 * array reference, not a copy.
	 */
	public synchronized String[] getNetworksAllowed() {
		return networksAllowed;
	}
	public synchronized void setNetworksAllowed(String[] networksAllowed) {
		this.networksAllowed = networksAllowed;
	}
	
	
	private ConnectivityReceiver receiver = new ConnectivityReceiver(); 

	@Override
	public void onCreate() {

		if (Funzioni.DEBUGGING)
			System.out.println("onCreate");
		receiver = new ConnectivityReceiver();
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// The same receiver is registered for two actions, so onReceive checks the action. The one
		// unregisterReceiver in onDestroy removes both.
		registerReceiver(receiver, filter);	
		
		IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(receiver, filter2);	
		
		// If the Bluetooth server cannot be built, btServer is left null and the service runs
		// without it. It is daemon so it cannot keep the process alive by itself.
		try {
			btServer = new BTServer(ServListening.this);
			btServer.setDaemon(true);
			btServer.start();
		} catch (Exception e) {
			btServer=null;
		}
				
	}
	
	public class ConnectivityReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				ConnectivityManager conn =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		
				if (networkInfo!=null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					//spegni eventuali precedenti operazioni
					stopThread(udpServer);
					stopThread(tcpServer);
					
					DefWIFI.WiFiMy wifiDati = DefWIFI.getWIFIinfo(context);
										
					List<NetsData> retiKnown;
					FileInputStream fis = null;
					
					// The known-network list comes from NetFragment's file. If the file is
					// missing, the list is empty, no name matches, and no listener starts.
					try {
						fis = context.openFileInput(NetFragment.FILENET);
						retiKnown = NetFragment.leggiRetiOk(fis);
					} catch (FileNotFoundException e) {
						retiKnown = new ArrayList<NetsData>();
					} finally {
						if (fis != null) try { fis.close(); } catch (IOException e) {};
					}
					
					if (Funzioni.DEBUGGING)
						System.out.print("WiFi ON:");
					String nome = wifiDati.nome;
					if (nome != null) {
						// Only the first entry whose name equals the current network's name is
						// checked. The loop breaks there whether or not that entry is marked ok,
						// and only an ok entry starts the listeners.
						for (int jjj=0;jjj<retiKnown.size();jjj++) {
							if (nome.equals(retiKnown.get(jjj).getName())) {
								if (retiKnown.get(jjj).isOk()) {
									// Both servers get the interface's address and mask, taken
									// from DefWIFI for this network.
									udpServer = new UdpServer(wifiDati.ipAddr, wifiDati.maskAddr, context);
									udpServer.setDaemon(true);
									udpServer.start();
									
									tcpServer = new TcpServer(wifiDati.ipAddr, wifiDati.maskAddr, context);
									tcpServer.setDaemon(true);
									tcpServer.start();		
									
									if (Funzioni.DEBUGGING)
										System.out.print(" LISTENING ON ");

								}
								break;
							}
						}
					}

					if (Funzioni.DEBUGGING)
						System.out.println(wifiDati.nome);
			
				} else {
					// Any non-Wi-Fi network, or no network at all, stops the UDP and TCP
					// listeners. The two branches differ only in their debug text.
					if (networkInfo!=null) {
						stopThread(udpServer);
						stopThread(tcpServer);
						
						if (Funzioni.DEBUGGING)
							System.out.println("WiFi off");

					} else {
						stopThread(udpServer);
						stopThread(tcpServer);
						
						if (Funzioni.DEBUGGING)
							System.out.println("WiFi off2");

					}
				}
			} else {
				if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
				{
					// Only STATE_OFF stops the Bluetooth server. STATE_ON only logs, since
					// btServer is created just in onCreate.
					if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
					
						stopThread(btServer);

						if (Funzioni.DEBUGGING)
							System.out.println("BT off");

					} else {
						if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
							if (Funzioni.DEBUGGING)
								System.out.println("BT ON");

						}
					}
				}
			}
		}
	}
		
	public int count;
	/**
	 * Sleeps in 5-second steps and increments the shared count after each one. It ends when
	 * interrupted, whether that happens during the sleep or at the loop check.
	 */
	public class FakeUdpServer implements Runnable  {
		@Override
		public void run() {
			System.out.println("UdpServ: ON");
			while (!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					if (Funzioni.DEBUGGING)
						System.out.println("UdpServ:morto "+Integer.toString(count));
					break;
				}
				count++;
				if (Funzioni.DEBUGGING)
					System.out.println("UdpServ:loop "+Integer.toString(count));
			}
		}
	}

	int mStartMode = START_STICKY_COMPATIBILITY;       // indicates how to behave if the service is killed
	IBinder mBinder = new MyBinder();      // interface for clients that bind
	boolean mAllowRebind = false; // indicates whether onRebind should be used
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service is starting, due to a call to startService()
		if (Funzioni.DEBUGGING)
			System.out.println("onStart");
		return mStartMode;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// A client is binding to the service with bindService()
		if (Funzioni.DEBUGGING)
			System.out.println("onBind");
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		if (Funzioni.DEBUGGING)
			System.out.println("onUnbind");
		return mAllowRebind;
	}
	
	@Override
	public void onRebind(Intent intent) {
		// A client is binding to the service with bindService(),
		// after onUnbind() has already been called
		if (Funzioni.DEBUGGING)
			System.out.println("onREBind");
	}
	
	@Override
	public void onDestroy() {
		// The service is no longer used and is being destroyed
		if (Funzioni.DEBUGGING)
			System.out.println("onDestroyListenng");
		if (receiver != null)
			unregisterReceiver(receiver);

		// Each stopThread call joins, so onDestroy returns only after the UDP, TCP and Bluetooth
		// threads have all ended, in that order.
		stopThread(udpServer);
		stopThread(tcpServer);
		stopThread(btServer);

	}

	public class MyBinder extends Binder {
		public ServListening getServerInstance() {
			return ServListening.this;
		}
	}
	
	/**
	 * interrupt runs before onMyClose, so a thread that opens its socket only after the close still
	 * stops at its interrupt check; onMyClose releases a thread blocked on I/O; join then waits
	 * for it to end, blocking the caller.
	 */
	public static final void stopThread(MyThreadIO thread) {
		if (thread!=null) {
			thread.interrupt();
			// If the calling thread is itself interrupted during join, the wait is abandoned with
			// a stack trace and the target may still be running.
			try {thread.onMyClose();thread.join();} catch (InterruptedException e) {e.printStackTrace();};
		}
	}

	/**
	 * This overload has no close step, so join returns only once the thread reacts to the
	 * interrupt on its own.
	 */
	public static final void stopThread(Thread thread) {
		if (thread!=null) {
			try {thread.interrupt();thread.join();} catch (InterruptedException e) {e.printStackTrace();};
		}
	}
	
	public String currentFile = "pippo.txt";
	public long lunFile = 2345;
	public long byteTx = 88;
	/**
	 * Synchronized, so progress reports from several worker threads go out one at a time. The
	 * three fields always match the last broadcast. Each broadcast carries the id, name, total,
	 * bytes sent and the outcome string, with EXTRA_MESSAGE_VAL_ESITO_OK as the success value.
	 * Listeners register with LocalBroadcastManager for MESSAGE_PROGRESS.
	 */
	public synchronized void progressNewFile(long id, String nome, long lun, long tx, String esito) {
		currentFile = nome;
		lunFile = lun;
		byteTx = tx;
		
		Intent intent = new Intent(MESSAGE_PROGRESS);
		intent.putExtra(EXTRA_MESSAGE_ID,id);
		intent.putExtra(EXTRA_MESSAGE_NOME,nome);
		intent.putExtra(EXTRA_MESSAGE_TOTB,lun);
		intent.putExtra(EXTRA_MESSAGE_TXB,tx);
		intent.putExtra(EXTRA_MESSAGE_ESITO,esito);
		LocalBroadcastManager.getInstance(ServListening.this).sendBroadcast(intent);
	}
}
