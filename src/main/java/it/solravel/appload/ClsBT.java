/*
 * Finds Bluetooth peers that offer either this app's own RFCOMM service or the OBEX object push
 * service, then sends a fixed set of files to one of them. Every result reaches the UI as a
 * Handler message whose Bundle holds an "OPER" code plus fields such as ADDR, NAME, SERVICE, PERC,
 * INDEX or MSG. checkBtooth reports bonded devices from their cached UUIDs, scanDeviceUiid probes
 * a device by really connecting, and the broadcast receiver reports devices whose UUID lists
 * arrive later. sendThruBT (own framing) and sendThruObexBT (OBEX PUT) first stop any scan
 * threads, then run the transfer on a daemon thread; between connect retries it waits on a
 * per-address lock in semaforo, which the receiver notifies. close() stops scans and unregisters
 * the receiver that the constructor registers.
 */
package it.solravel.appload;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Parcelable;

import it.solravel.obex.RfcommObexTransport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

@SuppressLint("DefaultLocale")
public class ClsBT
{
	/**
	 * checkBtooth sets this to twice the number of bonded devices and resets it to 0 when it ends;
	 * the receiver lowers it on each ACTION_UUID broadcast, and it is otherwise only printed.
	 */
	public int countDown;
	/**
	 * Parallel to foundAddr: entry i is the service UUID chosen for the device at foundAddr entry
	 * i, which BtSending uses instead of the default app UUID.
	 */
	ArrayList<UUID> foundUuid;
	/**
	 * Probe threads started by scanDeviceUiid; null before any scan and after closeScanThreads.
	 */
	ArrayList<Thread> scanThreads;
	ArrayList<String> foundAddr;
    /**
     * One String per device address, used only as a monitor: senders wait on it between connect
     * retries and the receiver notifies it when that address's UUIDs arrive. Lookups match with
     * equals, but the lock must be the very object stored here, so every wait and notify fetches
     * it with get(indice).
     */
    private Vector<String> semaforo=new Vector<String>();
    /**
     * Read by scan threads and written from the calling side, hence the synchronized accessors
     * below.
     */
    private boolean stopScan;
	private final Handler handler;
    /**
     * Sum of all declared file lengths, the denominator for progress percentages across the whole
     * batch.
     */
    private long totBytes;
    /**
     * Parallel arrays indexed by file: entry i of each describes the same file, so each needs at
     * least arrFiles.length entries.
     */
    private String[] arrFiles,arrMD5,arrDirs;
	private long[] arrLun;
	private final Context context;
	
    /**
     * Returns false when the device has no Bluetooth adapter or it is switched off, true
     * otherwise.
     */
    public static boolean CHECKON()
    {
  		BluetoothAdapter mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
  		if(mBluetoothAdapter==null || !mBluetoothAdapter.isEnabled()) return false;
  		return true;
    }

	//costruttore
	@SuppressLint("InlinedApi")
	public ClsBT(Context locContext,Handler locHandler,String[] locFiles,String[] locMD5,long[] locLun,String[] locDirs)
	{
		context=locContext;
		handler=locHandler;
		arrFiles=locFiles;
		arrMD5=locMD5;
		arrLun=locLun;
		arrDirs=locDirs;
		// Example: lengths {1000, 3000} give totBytes 4000, so once 1000 bytes are sent the
		// progress is 25 percent.
		totBytes=0;
		for(int indice=0;indice<arrLun.length;indice++)
		{
			totBytes=totBytes+arrLun[indice];
		}
		try
		{
			// Only this registration sits in a try, so a failure here does not stop the
			// constructor; the other actions feed nothing but debug output.
			context.registerReceiver(ActionFoundReceiver,new IntentFilter(BluetoothDevice.ACTION_UUID));
		}catch (Exception e) {}
		context.registerReceiver(ActionFoundReceiver,new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		context.registerReceiver(ActionFoundReceiver,new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
		context.registerReceiver(ActionFoundReceiver,new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		context.registerReceiver(ActionFoundReceiver,new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		context.registerReceiver(ActionFoundReceiver,new IntentFilter(BluetoothDevice.ACTION_CLASS_CHANGED));
		context.registerReceiver(ActionFoundReceiver,new IntentFilter(BluetoothDevice.ACTION_FOUND));
		context.registerReceiver(ActionFoundReceiver,new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED));
	}
	
	//ricevitore discovery
	private final BroadcastReceiver ActionFoundReceiver=new BroadcastReceiver()
	{
	// Handles ACTION_UUID by reporting a matching device and waking any sender waiting on that
	// address; every other registered action only prints the device name when debugging.
	@SuppressLint({ "DefaultLocale", "InlinedApi" })
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action=intent.getAction();
			// When the UUIDs of a device are received
			if(BluetoothDevice.ACTION_UUID.equals(action))
			{
				int indice;
				countDown--;
				if(Funzioni.DEBUGGING) System.out.println(countDown);
				//il dispositivo trovato
				BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The extra is read inside a try, so a failing read leaves uuidExtra null and the
				// device counts as offering no known service.
				Parcelable[] uuidExtra=null;
				try
				{
					uuidExtra=intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
				}
				catch (Exception e){}
				int servizio=GraphSendActivity.FIELD_SERVICE_NONE;
				UUID uuid=null;
				if(uuidExtra != null)
				{
					ParcelUuid parcelUuid;
					// The app's own service wins and ends the loop at once; an OPP match is
					// recorded but the loop goes on, so an app UUID later in the list still
					// replaces it. Example: a list {OPP, app} ends with MYAPP and the app UUID.
					for(int i=0; i<uuidExtra.length;i++)
					{
						parcelUuid = (ParcelUuid) uuidExtra[i];
						// Matching compares the Parcelable's string form with the UUID's string
						// form, not UUID objects.
						if (uuidExtra[i].toString().equals(ServListening.BT_SERVICE_UUID.toString()))
						{
							servizio=GraphSendActivity.FIELD_SERVICE_MYAPP;
							uuid=parcelUuid.getUuid();
							break;
						}
						if (uuidExtra[i].toString().equals(RfcommObexTransport.uuid.toString()))
						{
							uuid=parcelUuid.getUuid();
							servizio=GraphSendActivity.FIELD_SERVICE_OPP;
						}
					}
				}
				// Only devices offering one of the two services are remembered for BtSending and
				// reported to the handler as a node.
				if(servizio != GraphSendActivity.FIELD_SERVICE_NONE)
				{
					foundAddr.add(device.getAddress());
					foundUuid.add(uuid);
					Bundle b=new Bundle();
					b.putInt("OPER",GraphSendActivity.FIELD_OPER_BT_NODE);
					b.putString("ADDR",device.getAddress());
					b.putString("NAME",device.getName());
					b.putInt("BTCLASS",device.getBluetoothClass().getDeviceClass());
					b.putInt("SERVICE",servizio);
					Message msg=new Message();
					msg.setData(b);
					handler.sendMessage(msg);
				}
				// A sender retrying this address waits on the same String object stored here, so
				// notifyAll on it ends that wait before its two seconds run out.
				if(semaforo != null)
				{
					for(indice=0;indice<semaforo.size();indice++)
					{
						if (semaforo.get(indice).equals(device.getAddress()))
						{
							synchronized(semaforo.get(indice))
							{
								try
								{
									semaforo.get(indice).notifyAll();
								}
								catch (Exception e)
								{
								}
							}
							break;
						}
					}
				}
			}
			else
			{
					// Each of these actions only prints the device name, and only when debugging.
					BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && Funzioni.DEBUGGING)
						{
							System.out.println("ACTION_ACL_CONNECTED:"+device.getName());
						}
						if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action) && Funzioni.DEBUGGING)
						{
							System.out.println("ACTION_ACL_DISCONNECT_REQUESTED:"+device.getName());
						}
						if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && Funzioni.DEBUGGING)
						{
							System.out.println("ACTION_ACL_DISCONNECTED:"+device.getName());
						}
						if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) && Funzioni.DEBUGGING)
						{
							System.out.println("ACTION_BOND_STATE_CHANGED:"+device.getName());
						}
						if(BluetoothDevice.ACTION_CLASS_CHANGED.equals(action) && Funzioni.DEBUGGING)
						{
							System.out.println("ACTION_CLASS_CHANGED:"+device.getName());
						}
						if(BluetoothDevice.ACTION_FOUND.equals(action) && Funzioni.DEBUGGING)
						{
							System.out.println("ACTION_FOUND:"+device.getName());
						}
						if(BluetoothDevice.ACTION_NAME_CHANGED.equals(action) && Funzioni.DEBUGGING)
						{
							System.out.println("ACTION_NAME_CHANGED:"+device.getName());
						}
			}
		}
	};
	
	public synchronized boolean isStopScan()
	{
		return stopScan;
	}
	public synchronized void setStopScan(boolean stopScan)
	{
		this.stopScan=stopScan;
	}
	
	/**
	 * Turns a device class into localized text for its major class.
	 */
	public static String getTipoDaBtClass(int btclass,Context locContext)
	{
		// Keeps only the major device class bits. For example, 0x020C & 0x1F00 = 0x0200, which
		// maps to the phone text.
		switch(btclass & 0x1F00)
		{
		case 0x0000:
            return locContext.getResources().getString(R.string.btclass_major_misc);
		case 0x0100:
			return locContext.getResources().getString(R.string.btclass_major_computer);
		case 0x0200:
            return locContext.getResources().getString(R.string.btclass_major_phone);
		case 0x0300:
			return locContext.getResources().getString(R.string.btclass_major_networking);
		case 0x0400:
			return locContext.getResources().getString(R.string.btclass_major_audio_video);
		case 0x0500:
			return locContext.getResources().getString(R.string.btclass_major_peripheral);
		case 0x0600:
			return locContext.getResources().getString(R.string.btclass_major_imaging);
		case 0x0700:
			return locContext.getResources().getString(R.string.btclass_major_wearable);
		case 0x0900:
			return locContext.getResources().getString(R.string.btclass_major_health);
		case 0x1F00:
			return locContext.getResources().getString(R.string.btclass_major_uncategorized);
		default:
			// A major class without a case, such as 0x0804 masked to 0x0800, gives the
			// unknown-code text followed by "800".
			return locContext.getResources().getString(R.string.btclass_major_unkcode)+Integer.toHexString(btclass & 0x1F00);
		}
	}

	//scrivo
	public Thread sendThruBT(String addr,int indiceLocale,BluetoothAdapter mBluetoothAdapter,final Handler lochandler)
	{
		if(Funzioni.DEBUGGING) System.out.println("inizio stopscan");
		// Probe threads hold RFCOMM connections, so they are stopped and joined before the
		// transfer starts; this blocks until each probe thread has ended.
		closeScanThreads();
		if(Funzioni.DEBUGGING) System.out.println("fine stopscan");
		// Daemon thread, so a running transfer does not keep the process alive; the caller can end
		// it with stopThread.
		Thread btsend=new Thread(new BtSending(mBluetoothAdapter,addr,indiceLocale,lochandler));
		btsend.setDaemon(true);
		btsend.start();
		return btsend;
	}

	//scrivo
	public Thread sendThruObexBT(String addr,int indiceLocale,BluetoothAdapter mBluetoothAdapter,final Handler lochandler)
	{
		closeScanThreads();
		// Same flow as sendThruBT, but the transfer is an OBEX PUT over RFCOMM done by
		// SendFileTask.
		Thread btsend=new Thread(new SendFileTask(mBluetoothAdapter,addr,indiceLocale,lochandler));
		btsend.setDaemon(true);
		btsend.start();
		return btsend;
	}

	//ferma un thread
	public final static void stopThread(Thread thread) {
		// Interrupts and then joins, so the caller blocks until the thread has finished; an
		// interrupt of the caller during the join is printed and swallowed.
		if (thread != null) {
			try {
				thread.interrupt();
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	//chiudo il threads
	public void close()
	{
		// Scans are stopped before the receiver is removed; unregistering a receiver that is not
		// registered throws, which is ignored here, so close can be called more than once.
		closeScanThreads();
		try
		{
			if(Funzioni.DEBUGGING) System.out.println("unregistered");
			context.unregisterReceiver(ActionFoundReceiver);
		}catch (Exception e) {}
	}

	//chiudo gli scan threads
	public void closeScanThreads()
	{
		if(scanThreads != null)
		{
			// The flag is raised first because probe threads check it, along with their interrupt
			// flag, before each device and after each connect.
			setStopScan(true);
			for(int i=0; i< scanThreads.size();i++)
			{
				stopThread(scanThreads.get(i));
			}
			// Dropping the list lets the next scanDeviceUiid start a fresh one.
			scanThreads=null;
		}
	}
	
	//controllo se sono in discovery
	public boolean isDiscovering() {
		// True while any recorded probe thread is still alive; a null or empty list gives false.
		if ((scanThreads != null) && (scanThreads.size() > 0)) {
			for (int i = 0; i < scanThreads.size(); i++) {
				if ((scanThreads.get(i) != null) && scanThreads.get(i).isAlive())
					return true;
			}
			return false;
		} else
			return false;
	}

	//thread per inviare dati bt
	public class BtSending implements Runnable
	{
		/**
		 * Sends every file over one RFCOMM socket with the app's own framing, with four connect
		 * attempts at most, and reports the outcome through the outer handler; mmSocket is
		 * replaced on each retry.
		 */
		private BluetoothSocket mmSocket;
		private final UUID mmUuid;
		private final BluetoothDevice mmDevice;
		private final BluetoothAdapter mBluetoothAdapter;
		private final int indiceTarget;
	
		//costruttore
		public BtSending(BluetoothAdapter locBluetoothAdapter,String locaddr,int indiceLocale,Handler lochandler)
		{
			// Discovery is cancelled before connecting, because an active inquiry slows down a
			// Bluetooth connection.
			locBluetoothAdapter.cancelDiscovery();
			indiceTarget=indiceLocale;
            BluetoothSocket tmp=null;
			mBluetoothAdapter=locBluetoothAdapter;
			mmDevice=mBluetoothAdapter.getRemoteDevice(locaddr);
			// The default target service is the app's own UUID; a device the receiver recorded
			// earlier uses the UUID stored for it, which may be the OPP UUID.
			UUID locUuid=ServListening.BT_SERVICE_UUID;
			int indice;
			if (foundAddr != null)
			{
				for(indice=0;indice<foundAddr.size();indice++)
				{
					if(locaddr.equals(foundAddr.get(indice)))
					{
						locUuid=foundUuid.get(indice);
						if(Funzioni.DEBUGGING) System.out.println("UUID");
						break;
					}
				}
			}
			// A failed socket creation leaves mmSocket null, and run then makes a new socket on
			// its first attempt.
			try
			{
		        tmp=mmDevice.createRfcommSocketToServiceRecord(locUuid);
			} catch (IOException e) { }
	        mmSocket=tmp;
			mmUuid=locUuid;
		}
	
	    //parte del thread
		public void run()
	    {
			// volte counts failed connects, so it is 0 on the first attempt.
			int indice,volte=0;
			String errmsg=null;
            // The loop ends on a successful connect or on an interrupt, or returns after the
            // fourth failure once it has sent FIELD_OPER_BT_TXRETRY with the exception text.
            while(!Thread.currentThread().isInterrupted())
            {
            	try
		    	{
		            // A socket whose connect failed cannot connect again, so a retry, like a first
		            // attempt without a socket, closes the old one and connects on a new one.
		            if(volte>0 || mmSocket==null)
		            {
		            	if(mmSocket!=null) mmSocket.close();
		            	mmSocket=mmDevice.createRfcommSocketToServiceRecord(mmUuid);
		            }
		            mmSocket.connect();
					if(Funzioni.DEBUGGING) System.out.println("connect");
					break;
	            }
		    	catch(IOException connectException)
	            {
		    		// Finds this address's lock String; when it is absent, indice equals the old
		    		// size, which is the index the add below gives the new entry. Example: with
		    		// two entries and no match, indice is 2 and the new String lands at index 2.
		    		for(indice=0;indice<semaforo.size();indice++)
		    		{
		    			if (semaforo.get(indice).equals(mmDevice.getAddress())) break;
		    		}
		    		//non lo trova
		    		if(indice>=semaforo.size())
		    		{
		    			semaforo.add(new String(mmDevice.getAddress()));
		    		}
		    		{
		    			try
		    			{
		    				// Between attempts it sleeps one second and then waits up to two more,
		    				// ending early when the receiver gets this address's UUIDs and
		    				// notifies the lock.
		    				Thread.sleep(1000);
		    				synchronized(semaforo.get(indice))
		    				{
				    			try
				    			{
				    				semaforo.get(indice).wait(2000);
				    			}
				    			catch (Exception e)
				    			{
				    				// only an interrupt ends this wait with an exception: its flag is kept
				    				Thread.currentThread().interrupt();
				    				if(Funzioni.DEBUGGING) System.out.println(e.getMessage());
				    			}
		    				}
		    			}
		    			catch (InterruptedException e)
		    			{
		    				// An interrupt during the sleep keeps the flag set, so the while test
		    				// ends the loop.
		    				Thread.currentThread().interrupt();
		    				e.printStackTrace();
		    			}
		    		}
		    		volte++;
		    		// Trace: failures raise volte to 1, 2, 3 and 4, and the report is sent at 4,
		    		// so the device gets four connect attempts in all.
		    		if(volte>3)
		    		{
		    			// mmSocket is still null when no socket could ever be made
		    			try
		    			{
		    				mmSocket.close();
		    			}
		    			catch(Exception closeException) {}
		    			Message msg=new Message();
		    			Bundle b=new Bundle();
						b.putInt("OPER",GraphSendActivity.FIELD_OPER_BT_TXRETRY);
						b.putString("MSG",connectException.getMessage());
						b.putInt("INDEX",indiceTarget);
						msg.setData(b);
						handler.sendMessage(msg);
		    			return;
		    		}
	            }
            }
	    	OutputStream mmOutStream;
	    	InputStream streamAck;
            FileInputStream fis=null;
            byte[] buffer = new byte[ServListening.BT_BUFFER_SIZE];
	    	try
		    {
	    		// Leaving the retry loop through an interrupt leaves the socket unconnected, so
	    		// nothing is sent and the outcome is reported as an error.
	    		if (Thread.currentThread().isInterrupted())
	    		{
	    			errmsg="interrupted";
	    		}
	    		else
	    		{
	    			mmOutStream=new BufferedOutputStream(mmSocket.getOutputStream(),ServListening.BT_BUFFER_SIZE);
					streamAck=mmSocket.getInputStream();
					// The peer must send one byte before any file goes out; its value is ignored,
					// and polling every 100 ms has no time limit.
					while(streamAck.available()<= 0)
	    			{
		    			Thread.sleep(100);
	    			}
	    			streamAck.read();
					BufferedInputStream inputStream;
	    			int len;
	    			long lenTotal=0;
		    		int perc=0;
		    		int inx;
		    		File f;
		    		String filePath;
		    		String header;
		    		String MD5File;
		    		String lunCalc;
					if(Funzioni.DEBUGGING) System.out.println("ciclo");
		    		for(inx=0;inx<arrFiles.length;inx++)
		    		{
		    			filePath=arrFiles[inx];
		    			MD5File=arrMD5[inx];
		    			f=new File(filePath);
		    			// Header fields are tab separated and tab framed: file name, MD5, buffer
		    			// size, declared length from arrLun and target directory.
		    			header="\t"+f.getName()+"\t"+MD5File+"\t"+ServListening.BT_BUFFER_SIZE+"\t"+arrLun[inx]+"\t"+arrDirs[inx]+"\t";
		    			// The length prefix counts itself: five prefix bytes ("02" plus three
		    			// digits) are added to the body's length in bytes, as BTServer reads it. A
		    			// 40-byte body gives "045", so the full prefix is "02045".
		    			String tmpstr = String.format(Locale.US, "%03d", header.getBytes().length+5);
						lunCalc="02"+tmpstr;
		    			header=lunCalc+header;
						if(Funzioni.DEBUGGING) System.out.println("Sending "+header);
		    			mmOutStream.write(header.getBytes());
		    			mmOutStream.flush();
						fis=new FileInputStream(f);
				    	inputStream=new BufferedInputStream(fis,ServListening.FILEBUFFERLEN);
				    	// Body bytes follow the header directly; lenTotal runs across all files,
				    	// so the percentage refers to the whole batch.
				    	while((len=inputStream.read(buffer))!= -1)
				    	{
				    		mmOutStream.write(buffer,0,len);
				    		lenTotal=lenTotal+len;
				    		perc=sendProgress(perc,lenTotal);
							if(Funzioni.DEBUGGING) System.out.println("Sending:"+lenTotal);
							if(Thread.currentThread().isInterrupted())
							{
								break;
							}
				    	}
				    	// After a complete file the sender flushes, closes that file's stream and
				    	// waits, with no time limit, for one acknowledgement byte before the next
				    	// header.
				    	if(!Thread.currentThread().isInterrupted())
				    	{
							mmOutStream.flush();
							inputStream.close();
							while(streamAck.available() <= 0)
							{
								Thread.sleep(100);
							}
							streamAck.read();
						}
				    	else
				    	{
				    		errmsg="interrupted";
				    		break;
				    	}
		    		}
		    		mmOutStream.close();
				}
		    }
		    catch(FileNotFoundException e)
		    {
				errmsg="File Not Found";
				if(Funzioni.DEBUGGING) System.out.println("SEND:"+e.getMessage());
			}
		    catch(IOException e)
		    {
		    	e.printStackTrace();
		    	errmsg=e.getMessage();
				if(Funzioni.DEBUGGING) System.out.println("SEND:"+e.getMessage());
			} catch (InterruptedException e)
		    {
				e.printStackTrace();
				errmsg=e.getMessage();
			} finally
		    {
		    	// Every run that gets past the connect loop ends here with one final message:
		    	// TXEND when errmsg stayed null, otherwise TXERR with its text, both carrying
		    	// INDEX.
		    	if(mmSocket != null)
	            {
	                try
	                {
	                    mmSocket.close();
	                }
			    	catch(IOException e)
	                {
					    if(Funzioni.DEBUGGING) System.out.println("SEND:"+e.getMessage());
	                }
	            }
		    	//chiudi il file
		    	if(fis != null)
		    	{
		    		try
		    		{
		    			fis.close();
		    		}
		    		catch(IOException e) {}
		    	}
	   			Message msg2=new Message();
	   			Bundle b=new Bundle();
	   			if(errmsg==null)
	   				b.putInt("OPER",GraphSendActivity.FIELD_OPER_BT_TXEND);
	   			else
	   			{
		   			b.putInt("OPER",GraphSendActivity.FIELD_OPER_BT_TXERR);
					b.putString("MSG",errmsg);
	   			}
		   		b.putInt("INDEX",indiceTarget);
		   		msg2.setData(b);
	   			handler.sendMessage(msg2);
            }
	    }

		//scrivo i progressi
		private int sendProgress(int perc, long lenTotal)
		{
			// A message is sent only when the whole percentage rises. Example: totBytes 2000 and
			// lenTotal 500 give 25 over a previous 0, so PERC 25 is sent and 25 returned; at
			// lenTotal 510 it is still 25 and nothing is sent. A zero total sends nothing.
			int newPerc,locPerc=perc;
			if(totBytes != 0 && (lenTotal*100/totBytes)>perc)
			{
				newPerc=(int)(lenTotal*100/totBytes);
				locPerc=newPerc;
				Message msg=new Message();
	   			Bundle b=new Bundle();
				b.putInt("OPER",GraphSendActivity.FIELD_OPER_PROGRESS);
	   			b.putInt("PERC",newPerc);
		   		b.putInt("INDEX",indiceTarget);
	   			msg.setData(b);
	   			handler.sendMessage(msg);
	   		}
			return locPerc;
		}
    }


	
	//controlla il bluetooth
	public ArrayList<String> checkBtooth(BluetoothAdapter mBluetoothAdapter)
	{
		// Returns null when there is no adapter, an empty list when it is off, and otherwise one
		// "name\naddress\nclass" entry per bonded device; each device is also posted as a BT_NODE
		// message with the service found in its cached UUIDs.
		ArrayList<String> arrayOfFoundDevice=null;
        Set<BluetoothDevice> pairedDevices;
	    // Check that Bluetooth is available and on
	    if (mBluetoothAdapter == null) return null;
	    else arrayOfFoundDevice=new ArrayList<String>();
	    if (mBluetoothAdapter.isEnabled())
	    {
	        // Query paired devices
	        pairedDevices=mBluetoothAdapter.getBondedDevices();
	        //setto il countdown
	        countDown=pairedDevices.size()*2;
	        // If there are paired devices
	        if(pairedDevices.size()>0)
	        {
	            //cancella la discovery
	            mBluetoothAdapter.cancelDiscovery();
	            // Loop through paired devices
	            scanThreads=new ArrayList<Thread>();
	            int service;
	            for(BluetoothDevice device : pairedDevices)
	            {
	        		service=GraphSendActivity.FIELD_SERVICE_NONE;
	            	setStopScan(false);
	            	// Both lists are replaced with empty ones for each bonded device, so after the
	            	// loop they are empty and only later UUID broadcasts fill them.
	            	foundUuid=new ArrayList<UUID>();
	            	foundAddr=new ArrayList<String>();
	                // Add the name and address to the list
	            	Object[] arg=null;
	            	try
		            {
						// getUuids is called by reflection and returns UUIDs the system already
						// holds, so no connection is made; any reflection failure is printed and
						// leaves the service NONE.
						Method methods=device.getClass().getMethod("getUuids",(Class[])arg);
						ParcelUuid[] myuuid=(ParcelUuid[])methods.invoke(device,arg);
						if(myuuid != null)
						{
							// Same preference as the receiver: an app UUID ends the search, and
							// OPP stays only when no app UUID follows.
							for(int indice=0; indice<myuuid.length; indice++)
					        {
								if(myuuid[indice].getUuid().equals(ServListening.BT_SERVICE_UUID))
					        	{
									service=GraphSendActivity.FIELD_SERVICE_MYAPP;
									break;
					        	}
								else if(myuuid[indice].getUuid().equals(RfcommObexTransport.uuid))
								{
									service=GraphSendActivity.FIELD_SERVICE_OPP;
								}
					        }
						}
	            	}catch (NoSuchMethodException e)
	            	{
	            		e.printStackTrace();
	            	}catch (IllegalArgumentException e)
	            	{
	            		e.printStackTrace();
	            	}catch (IllegalAccessException e)
	            	{
	            		e.printStackTrace();
	            	}catch (InvocationTargetException e)
	            	{
	            		e.printStackTrace();
	            	}
	                arrayOfFoundDevice.add(device.getName()+"\n"+device.getAddress()+"\n"+device.getBluetoothClass().getDeviceClass());
	            	Bundle b=new Bundle();
	            	b.putInt("OPER",GraphSendActivity.FIELD_OPER_BT_NODE);
	                b.putString("ADDR",device.getAddress());
	                b.putString("NAME",device.getName());
	                b.putInt("BTCLASS",device.getBluetoothClass().getDeviceClass());
	                b.putInt("SERVICE",service);
	                Message msg=new Message();
	                msg.setData(b);
	                handler.sendMessage(msg);
	            }
	            setStopScan(true);
	            countDown=0;
	        }
	    }
	    return arrayOfFoundDevice;
	}

	//cerca dispositivo con UUID
	public Thread scanDeviceUiid(BluetoothDevice device)
	{
		// Clearing the shared stop flag lets every probe thread still running go on, not only the
		// new one; the thread is recorded so closeScanThreads can stop and join it.
		setStopScan(false);
		Thread locTread=new Thread(new AskAppLoad(new BluetoothDevice[]{device},this));
		locTread.setDaemon(true);
		locTread.start();
		if(scanThreads==null)
		{
			scanThreads=new ArrayList<Thread>();
		}
		scanThreads.add(locTread);
		return locTread;
	}
	
	/**
	 * Probes each device by really connecting, first to the app's UUID and, if that fails, to the
	 * OPP UUID; a successful connection is closed at once and reported as a BT_NODE with MYAPP or
	 * OPP, and a device where both fail is not reported.
	 */
	private class AskAppLoad implements Runnable
	{
		private BluetoothDevice[] btDev;
		private final ClsBT caller;

		public AskAppLoad(BluetoothDevice[] arrDevice,ClsBT locCaller)
		{
			btDev=arrDevice;
			caller=locCaller;
		}
	
	    public void run()
	    {
	    	int indice=0;
	        for(indice=0;indice<btDev.length;indice++)
	        {
				// Stop is checked before each device and after each connect, so a stop requested
				// during a blocking connect suppresses that device's report.
				if(Thread.currentThread().isInterrupted() || caller.isStopScan())
				{
					if(Funzioni.DEBUGGING) System.out.println("INT:"+btDev[indice].getName()+" ");
					break;
				}
				BluetoothSocket tmp=null;
				try
				{
					// Get a BluetoothSocket to connect with the given BluetoothDevice
					tmp=btDev[indice].createRfcommSocketToServiceRecord(ServListening.BT_SERVICE_UUID);
					if(Funzioni.DEBUGGING) System.out.println("start:"+btDev[indice].getName()+" ");
					//connette
					tmp.connect();
					//chiude
					tmp.close();
					if(Funzioni.DEBUGGING) System.out.println("ok:"+btDev[indice].getName()+" ");
					if(Thread.currentThread().isInterrupted() || caller.isStopScan())
					{
						if(Funzioni.DEBUGGING) System.out.println("INT:"+btDev[indice].getName()+" ");
						break;
					}
					Bundle b=new Bundle();
					b.putInt("OPER",GraphSendActivity.FIELD_OPER_BT_NODE);
					b.putString("ADDR",btDev[indice].getAddress());
					b.putString("NAME",btDev[indice].getName());
					b.putInt("BTCLASS",btDev[indice].getBluetoothClass().getDeviceClass());
					b.putInt("SERVICE",GraphSendActivity.FIELD_SERVICE_MYAPP);
					Message msg=new Message();
					msg.setData(b);
					handler.sendMessage(msg);
				}
				catch (IOException e1)
				{
					if(Thread.currentThread().isInterrupted() || caller.isStopScan())
					{
						if(Funzioni.DEBUGGING) System.out.println("INT:"+btDev[indice].getName()+" ");
						break;
					}
					int servizio=GraphSendActivity.FIELD_SERVICE_NONE;
					try
					{
						// Get a BluetoothSocket to connect with the given BluetoothDevice
						tmp= btDev[indice].createRfcommSocketToServiceRecord(RfcommObexTransport.uuid);
						// Connect the device through the socket
						tmp.connect();
						// An interrupt here only prints; the check after the close is what skips
						// the report.
						if(Thread.currentThread().isInterrupted())
						{
							if(Funzioni.DEBUGGING) System.out.println("interrupt1");
						}
						tmp.close();
						servizio=GraphSendActivity.FIELD_SERVICE_OPP;
						if(Funzioni.DEBUGGING) System.out.println("ok2:"+btDev[indice].getName());
						if(Thread.currentThread().isInterrupted() || caller.isStopScan())
						{
							if(Funzioni.DEBUGGING) System.out.println("INT:"+btDev[indice].getName()+" ");
							break;
						}
						Bundle b=new Bundle();
						b.putInt("OPER",GraphSendActivity.FIELD_OPER_BT_NODE);
						b.putString("ADDR",btDev[indice].getAddress());
						b.putString("NAME",btDev[indice].getName());
						b.putInt("BTCLASS",btDev[indice].getBluetoothClass().getDeviceClass());
						b.putInt("SERVICE",servizio);
						Message msg=new Message();
						msg.setData(b);
						handler.sendMessage(msg);
					}
					catch(IOException e2)
					{
						// Unable to connect
						if(Funzioni.DEBUGGING) System.out.println("no:"+btDev[indice].getName()+e2.getMessage());
					}
				}
		    }
	    }
    }

	
	//thread per inviare dati bt
	public class SendFileTask implements Runnable
	{
		/**
		 * Sends every file as an OBEX PUT over RFCOMM through RfcommObexTransport, posting
		 * progress and one outcome message per file.
		 */
		private final BluetoothAdapter mBluetoothAdapter;
		private final String address;
		private final int indiceTarget;
	
		//costruttore
		public SendFileTask(BluetoothAdapter mBluetoothAdapter,String address,int indiceLocale,Handler lochandler) {
			this.address = address;
			indiceTarget = indiceLocale;
			this.mBluetoothAdapter = mBluetoothAdapter;
		}

		//parte del thread
		public void run()
	    {
			mBluetoothAdapter.cancelDiscovery();
	    	String errmsg=null;
			int indice,len,volte,perc=0;
			long lenTotal=0;
			RfcommObexTransport connection=null;
			ClientSession cs = null;
			Operation putOperation=null;
			HeaderSet hs = null;
			File f;
			String fileName, filePath;
			long length;
			byte[] buffer = new byte[ServListening.FILEBUFFERLEN];
			try
			{
                       // A failed first create is only printed; the retry loop below then keeps
                       // trying to connect.
                       connection = new RfcommObexTransport(mBluetoothAdapter, address);
	                    try
	                    {
							connection.create();
	                    }
	                    catch (Exception e)
	                    {
	                        e.printStackTrace();
	                    }
						volte = 0;
                    // Same retry scheme as BtSending: a one second sleep plus up to two seconds on
                    // the address's lock, four attempts in all; after the fourth failure the
                    // exception is rethrown and its message becomes errmsg.
                    loop:
						while (true)
						{
							if (Thread.currentThread().isInterrupted()) {
								break loop;
							}

							try {
								// a failed connect leaves the socket unusable, so each retry makes a new one
								if (volte > 0) connection.create();
								connection.connect();
								break loop;
							} catch (Exception e) {
								for (indice = 0; indice < semaforo.size(); indice++) {
									if (semaforo.get(indice).equals(address)) {
										break;
									}
								}
								//non lo trova
								if (indice >= semaforo.size()) {
									semaforo.add(new String(address));
								}
								if (!Thread.currentThread().isInterrupted()) {
									Thread.sleep(1000);
									synchronized (semaforo.get(indice)) {
										if (Thread.currentThread().isInterrupted()) {
											break loop;
										}
										try {
											semaforo.get(indice).wait(2000);
										} catch (Exception e2) {
											// only an interrupt ends this wait with an exception: its flag is kept
											Thread.currentThread().interrupt();
											if (Funzioni.DEBUGGING) System.out.println(e2.getMessage());
										}
									}
									volte++;
									if (Funzioni.DEBUGGING) System.out.println(e.getMessage()+volte);
									if (volte > 3) {
										throw e;
									}
								}
							}
						}
                      	// An interrupt during the retries leaves no session, so a single TXERR
                      	// "interrupted" goes out instead of per-file results.
                      	if (Thread.currentThread().isInterrupted()) {
                            errmsg = "interrupted";
                       	}
						else
						{
                            // The header set returned by the session connect is reused for every
                            // PUT, with NAME, TYPE and LENGTH overwritten for each file.
                            cs = new ClientSession(connection);
                           	hs = cs.connect(null);
						}
				}
			    catch (Exception ex)
			    {
			    	ex.printStackTrace();
                	errmsg=ex.getMessage();
				}
			// Unlike BtSending, one TXEND or TXERR message goes out after each file, all carrying
			// the same INDEX.
			if (errmsg == null)
			{
                           	//per ogni file
							for(indice=0;indice<arrFiles.length;indice++)
							{
									filePath = arrFiles[indice];
									f = new File(filePath);
									fileName = f.getName();
									length = f.length();
									FileInputStream fis = null;
									try {
										fis = new FileInputStream(f);
									} catch (FileNotFoundException ex) {
										errmsg = "File Not Found";
										ex.printStackTrace();
									}
									// a file that could not be opened gets no PUT, and its error text stays
									if (fis != null) try {
										hs.setHeader(HeaderSet.NAME, fileName);
										// The type header is the same for every file; LENGTH is
										// the file's size on disk, while progress uses the lengths
										// given to the constructor.
										hs.setHeader(HeaderSet.TYPE, "image/jpeg");
										hs.setHeader(HeaderSet.LENGTH, length);
										// Create PUT Operation
										putOperation = cs.put(hs);
										// Send the file
										OutputStream outputStream = putOperation.openOutputStream();
										// Progress counts the bytes of all files sent so far, against their total.
										while ((len = fis.read(buffer)) != -1) {
											outputStream.write(buffer, 0, len);
											lenTotal += len;
											perc = sendProgress(perc, lenTotal);
											if(Thread.currentThread().isInterrupted())
											{
												break;
											}
										}
										outputStream.flush();
										if(Thread.currentThread().isInterrupted())
										{
											errmsg="interrupted";
										}
										else
										{
											// 195 gives the refused text; any code other than 144
											// and 160 gives the error text followed by the code;
											// 144 and 160 leave errmsg as it was.
											int esito = putOperation.getResponseCode();
											if (Funzioni.DEBUGGING) System.out.println("esito:" + esito);
											if (esito == 195) {
												errmsg = context.getResources().getString(R.string.btsendrefused);
											} else if (esito != 144 && esito != 160) {
												errmsg = context.getResources().getString(R.string.btsenderror) + esito;
											}
											outputStream.close();
										}
										if (Funzioni.DEBUGGING) System.out.println("inviato");
									} catch (Exception e) {
										errmsg = e.getMessage();
										e.printStackTrace();
									}
								// Each PUT and its file are closed after every file, whether it succeeded
								// or not. Exceptions are ignored because putOperation or fis may be unset.
								try {
									putOperation.close();
								} catch (Exception e) {
								}
								try {
									fis.close();
								} catch (Exception e) {
								}
								Message msg2 = new Message();
								Bundle b = new Bundle();
								if (errmsg == null)
									b.putInt("OPER", GraphSendActivity.FIELD_OPER_BT_TXEND);
								else {
									b.putInt("OPER", GraphSendActivity.FIELD_OPER_BT_TXERR);
									b.putString("MSG", errmsg);
								}
								b.putInt("INDEX", indiceTarget);
								msg2.setData(b);
								handler.sendMessage(msg2);
                    			// An interrupt ends the batch after the current file has been
                    			// reported.
                    			if(Thread.currentThread().isInterrupted()) break;
							}
			}
			else
			{
    				Message msg=new Message();
    	   			Bundle b=new Bundle();
    				b.putInt("OPER",GraphSendActivity.FIELD_OPER_BT_TXERR);
    				b.putString("MSG",errmsg);
                    b.putInt("INDEX",indiceTarget);
    	   			msg.setData(b);
    	   			handler.sendMessage(msg);
			}
                // Each teardown step has its own try, so a null session or transport, or a failure
                // in one step, does not skip the others.
                try
                {
                    cs.disconnect(null);
                }catch (Exception cse) {}
                try
                {
                    connection.disconnect();
                }catch (Exception dde) {}
                try
                {
                    connection.close();
                }catch (Exception ie) {}
			}

			/**
			 * Same rule as BtSending's method: a message only when the whole percentage of
			 * totBytes rises, and none when totBytes is zero.
			 */
			private int sendProgress(int perc, long lenTotal)
			{
				int newPerc,locPerc=perc;		
				if(totBytes != 0 && (lenTotal*100/totBytes)>perc)
				{
					newPerc=(int)(lenTotal*100/totBytes);
					locPerc=newPerc;
					Message msg=new Message();
					Bundle b=new Bundle();
					b.putInt("OPER",GraphSendActivity.FIELD_OPER_PROGRESS);
					b.putInt("PERC",newPerc);
					b.putInt("INDEX",indiceTarget);
					msg.setData(b);
					handler.sendMessage(msg);
				}
				return locPerc;
			}
		}
}
