/*
 * Answers LAN discovery requests. A background loop listens on a fixed UDP port for datagrams
 * starting with the ASK marker. It accepts them only when DefWIFI.isIpOk allows the sender for the
 * given address and mask. It replies over a short TCP connection to the sender's address and port,
 * sending the ASKOUT marker and, if one is set, the device name from the "settings" preferences.
 * onMyClose closes the socket, which makes the blocked receive fail and the loop end.
 */
package it.solravel.appload;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class UdpServer extends MyThreadIO {
	/**
	 * Created in run(). It stays null if the bind fails, and then the first receive throws, is
	 * caught by the generic catch, and stops the loop.
	 */
	DatagramSocket s=null;
	private int ipAddress;
	private int ipMask;
	private final Context parent;
	private byte[] ipAddressB;
	
	/**
	 * ipAddress is the packed int form; the byte form built here is used as the local bind address
	 * of the TCP reply.
	 */
	public UdpServer(int anIpAddress, int anIpMask,Context aparent){
		super();
		ipAddress=anIpAddress;
		ipMask=anIpMask;
		parent=aparent;
		
		//Converto in byte
		byte[] ipAddr=new byte[4];
		
		// The low byte goes first: 0x0100A8C0 becomes C0, A8, 00, 01, that is 192.168.0.1.
		int ipAddressL=ipAddress;
		ipAddr[0] = (byte) (ipAddressL & 0xFF);
		ipAddressL = ipAddressL >> 8;
		ipAddr[1] = (byte) (ipAddressL & 0xFF);
		ipAddressL = ipAddressL >> 8;
		ipAddr[2] = (byte) (ipAddressL & 0xFF);
		ipAddressL = ipAddressL >> 8;
		ipAddr[3] = (byte) (ipAddressL & 0xFF);
		
		
		ipAddressB=ipAddr;
	}

	/**
	 * Closing from another thread unblocks receive() with an exception, which is how the loop gets
	 * out of a blocking wait.
	 */
	@Override
	public void onMyClose() {
		try {
			s.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void run() {
		if(Funzioni.DEBUGGING) System.out.println("UdpServxx: ON");
		
		// Datagrams longer than 1500 bytes are truncated; only the first bytes are compared with
		// the marker.
		byte[] message = new byte[1500];
		DatagramPacket p = new DatagramPacket(message, message.length);
		try {
			s = new DatagramSocket(12777);
		} catch (SocketException e) {
			if(Funzioni.DEBUGGING) System.out.println("UdpServS: "+e.getMessage());
		}
		while (!Thread.currentThread().isInterrupted()) {
			try {
				s.receive(p);
			} catch (IOException e) {
				if(Funzioni.DEBUGGING) System.out.println("UdpServSM: "+e.getMessage());
				break;
			}catch (Exception e) {
				if(Funzioni.DEBUGGING) System.out.println("UdpServ: generic "+e.getMessage());
				break;
			}
			// The three checks run in order: enough bytes for the marker, the sender allowed by
			// address and mask, and then the prefix match. Anything after the marker is ignored.
			if (p.getLength() >= "it.solravel.appload.ASK".length())
				if(DefWIFI.isIpOk(p.getAddress().getAddress(), ipAddress, ipMask))
					if ((new String(message, 0, "it.solravel.appload.ASK".length()))
							.equals("it.solravel.appload.ASK")){
						UdpRispostaTcp(p,s);
					}
		}
		if (s != null)
			s.close();
		if(Funzioni.DEBUGGING) System.out.println("UdpServS Chiuso: ");
	}

	/**
	 * Rispondo in UDP quindi la velocità è altissima ma posso perdere pacchetti
	 * */
	private void UdpRisposta(DatagramPacket p,DatagramSocket s ) {
		int msg_length;
		byte[] message;
		
		SharedPreferences settings = parent.getSharedPreferences(
				"settings", Context.MODE_PRIVATE);
		String nomedev = settings.getString("nomeMio", "").trim();
		if (nomedev.length() == 0) {
			msg_length = "it.solravel.appload.ASKOUT".getBytes().length;
			message = "it.solravel.appload.ASKOUT".getBytes();
		} else {
			msg_length = ("it.solravel.appload.ASKOUT" + "\t" + nomedev).getBytes().length;
			message = ("it.solravel.appload.ASKOUT" + "\t" + nomedev).getBytes();
		}
		
		DatagramPacket outp = new DatagramPacket(message,
				msg_length, p.getAddress(), p.getPort());
		try {
			s.send(outp);
		} catch (IOException e) {
			if(Funzioni.DEBUGGING) System.out.println("UdpServRisp: "+e.getMessage());
		}

	}

	/**
	 * Rispondo effettuando una connesione diretta al client Il client sarà TCP
	 * in attesa di dati, è più lento di UDP ma è sicuro.
	 * */
	private void UdpRispostaTcp(DatagramPacket p,DatagramSocket s) {
		Socket socket=null;
		BufferedOutputStream out1=null;
		
		try{
			socket = new Socket();
			int msg_length;
			byte[] message;
			
			SharedPreferences settings = parent.getSharedPreferences(
					"settings", Context.MODE_PRIVATE);
			String nomedev = settings.getString("nomeMio", "").trim();
			// An empty or blank name sends the bare marker; otherwise it is "ASKOUT<tab>name" in
			// the platform default charset.
			if (nomedev.length() == 0) {
				msg_length = "it.solravel.appload.ASKOUT".getBytes().length;
				message = "it.solravel.appload.ASKOUT".getBytes();
			} else {
				msg_length = ("it.solravel.appload.ASKOUT" + "\t" + nomedev).getBytes().length;
				message = ("it.solravel.appload.ASKOUT" + "\t" + nomedev).getBytes();
			}

			if(socket!=null && !socket.isClosed()){
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			socket = new Socket();
			try {
				socket.bind(new InetSocketAddress(DefWIFI.ipWiFiString(ipAddressB), 0));
				socket.connect(new InetSocketAddress(p.getAddress(), p.getPort()),500);
				out1 = new BufferedOutputStream(socket.getOutputStream(),32768);
				out1.write(message, 0, msg_length);
				out1.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}finally{
			
			// The stream and the socket are closed in this order even after a failed connect, and
			// close errors are ignored.
			if (out1 != null)
				try {
					out1.close();
				} catch (IOException e) {
				}

			if (socket != null)
				try {
					socket.close();
				} catch (IOException e) {
				}
		}
	}//fine UdpRispostaTCP

}
