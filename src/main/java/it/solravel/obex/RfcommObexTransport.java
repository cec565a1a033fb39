/*
 * Adapts an Android Bluetooth RFCOMM socket to a remote device so that an OBEX session can run
 * over it. The constructor resolves the device from its address. create() builds a fresh socket
 * aimed at the Object Push service, connect() opens it, and the stream methods hand out the
 * socket's own streams. create() must run before connect() or the stream methods, because until
 * then the socket is null.
 */
package it.solravel.obex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import it.solravel.appload.Funzioni;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import javax.obex.ObexTransport;

/**
 * Imlementation of ObexTransport for rfcomm
 *
 */
public class RfcommObexTransport implements ObexTransport{
	
	/**
	 * Standard Bluetooth OBEX Object Push service UUID, used by create() for the service lookup on
	 * the remote device.
	 */
	public final static ParcelUuid ObexObjectPush = ParcelUuid
			.fromString("00001105-0000-1000-8000-00805f9b34fb");
	public final static UUID uuid = ObexObjectPush.getUuid();

	/**
	 * Set by create() and closed by close().
	 */
	private BluetoothSocket socket = null;
	private BluetoothDevice mmDevice;
	private final BluetoothAdapter mBluetoothAdapter;
	

	public RfcommObexTransport( BluetoothAdapter mBluetoothAdapter, String address ){
		this.mBluetoothAdapter = mBluetoothAdapter;
		// Android rejects a malformed address here with IllegalArgumentException.
		mmDevice = this.mBluetoothAdapter.getRemoteDevice(address);		
	}

	@SuppressLint("NewApi")
	@Override
	public void create() throws IOException {
		// Closes any earlier socket so repeated create() calls don't leave one open; errors while
		// closing are ignored.
		if (socket != null)
			try {
				socket.close();
			} catch (Exception e1) {
			}

		// The socket is not yet connected; connect() does that.
		socket = mmDevice.createRfcommSocketToServiceRecord(uuid);
	}

	@Override
	public void listen() throws IOException {
	}

	@Override
	public void close() throws IOException {
		if(Funzioni.DEBUGGING){
			System.out.println("chiamato close");
		}
		if(socket!=null){
			socket.close();
		}
	}

	@Override
	public void connect() throws IOException {
		socket.connect();
	}

	@Override
	public void disconnect() throws IOException {
		// Only logs; the socket stays open until close().
		if(Funzioni.DEBUGGING){
			System.out.println("chiamato disconnect");
		}
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public DataInputStream openDataInputStream() throws IOException {
		return null;
	}

	@Override
	public DataOutputStream openDataOutputStream() throws IOException {
		return null;
	}



}
