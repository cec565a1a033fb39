/*
 * Runs a thread that listens on port 12777 at the given IPv4 address and stores each connection's
 * payload as one file under the wifiDirectory preference. A connection starts with a text header:
 * two version characters, a three-digit header length, then tab-separated fields indexed by the
 * POS_ constants. The bytes after the header are file content, written through an MD5 digest
 * stream under a name made unique with version suffixes. After each chunk the thread reports
 * progress to the parent, cast to ServListening, and when the sender closes it reports OK or KO
 * and appends a line to the history file. onMyClose closes the listening socket to stop it.
 */
package it.solravel.appload;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TcpServer extends MyThreadIO{
	private int ipAddress;
	private int ipMask;
	private final Context parent;
	private byte[] ipAddressB;
	ServerSocket serverSocket;
	/**
	 * Indexes into the tab-split header line.
	 */
	private static final int POS_FILE=1;
	private static final int POS_MD5=2;
	private static final int POS_BUFFSIZE=3;
	private static final int POS_LUNG=4;
	private static final int POS_DIR=5;
	public TcpServer(int ipAddress, int ipMask, Context parent){
		this.ipAddress = ipAddress;
		this.ipMask = ipMask;
		this.parent=parent;
		ipAddressB=new byte[4];
		// The int holds the address lowest byte first, so 0x0101A8C0 becomes 192.168.1.1.
		ipAddressB[0]=(byte)(ipAddress & 0x000000FF);
		ipAddressB[1]=(byte)( (ipAddress >> 8 ) & 0x000000FF);
		ipAddressB[2]=(byte)( (ipAddress >> 16 ) & 0x000000FF);
		ipAddressB[3]=(byte)( (ipAddress >> 24 ) & 0x000000FF);
	}
	@Override
	public void onMyClose() {
		try {
			// Closing makes a blocked accept throw; that exception reaches the outer IOException
			// catch and ends run.
			serverSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	public void run(){
		if (Funzioni.DEBUGGING) System.out.println("TcpServ: ON");
		try {
			// Set the Socket.
			InetAddress addrSoc = InetAddress.getByAddress(ipAddressB);
			// Binds only the given address, with a backlog of 5 pending connections.
			serverSocket = new ServerSocket( 12777, 5, addrSoc );
			// The interrupt flag is checked only between connections.
			while (!Thread.currentThread().isInterrupted()) {
	            Socket clientSocket = serverSocket.accept();
				DigestOutputStream dis = null;
				// One failed or malformed upload ends only its own connection.
				try {
				InputStream input = clientSocket.getInputStream();
				int bytesRead=0;
				byte[] buffer=new byte[ 32768];
				String rootdir;
				// Read again for each connection, so a changed directory applies to the next
				// upload.
				SharedPreferences settings = parent.getSharedPreferences("settings", Context.MODE_PRIVATE);
				rootdir=settings.getString("wifiDirectory", Settings.STANDARDDIR);
				if (!Thread.currentThread().isInterrupted()) {
					//leggo intestazione
					bytesRead = input.read(buffer); 
					// The header may take more than one read: read on until its declared length is in.
					int letti;
					// Reads on until the 5 bytes of version and length are in and the declared
					// length is reached, or the stream ends. For example, header "087" with a
					// first read of 40 bytes keeps reading to at least 87. Three digits cap a
					// header at 999, inside the 32768 buffer.
					while (bytesRead > 0 && (bytesRead < 5 || bytesRead < Integer.parseInt(new String(buffer, 2, 3)))
							&& (letti = input.read(buffer, bytesRead, buffer.length - bytesRead)) != -1)
						bytesRead += letti;
					if(bytesRead >0) {
						String riga;
						String versione=new String(buffer,0, 2);
						int lung=Integer.parseInt(new String(buffer,2, 3));
						// riga covers only the header; any bytes past lung belong to the file.
						if (lung==bytesRead) riga=new String(buffer,0, bytesRead);
						else riga = new String(buffer,0, lung);
						// The -1 limit keeps trailing empty fields, so an empty MD5 or subfolder
						// still has its index.
						String dati[] = riga.split("\t",-1);
						//leggo file
						long timeAsId = System.currentTimeMillis();
						String nomefileout = new String(dati[POS_FILE]);
						String directory="";
						// Versions are compared as strings; from "02" on, a blank subfolder means
						// the root.
						if (versione.compareTo("02")>=0) if (!dati[POS_DIR].trim().equals("")) directory="/"+ new String(dati[POS_DIR]);
						File f = new File(rootdir+directory+"/"+nomefileout);
						File base = new File(rootdir+"/");
						// The canonical path must stay under the root; a name using ".." to climb
						// out closes the connection and skips it.
						if (!isInside(base, f)) {
							clientSocket.close();
							continue;
						}
						File dirs = new File(f.getParent());
						if (Funzioni.DEBUGGING) System.out.println(f.getAbsolutePath()+ " - " + bytesRead);
						if(!dirs.exists()){
							if (Funzioni.DEBUGGING) System.out.println(dirs.getAbsolutePath());
							dirs.mkdirs();
						}
						// Tries getFileWithVersion with counter 1, 2, ... until no file of that
						// name exists.
						int filevers=0;
						while (f.exists())
						{
							filevers++;
							nomefileout=new String(Funzioni.getFileWithVersion(dati[POS_FILE], filevers));
							f=new File(rootdir+directory+"/"+nomefileout);
						}
						// Checked again because the versioned name is a new path.
						if (!isInside(base, f)) {
							clientSocket.close();
							continue;
						}
						f.createNewFile();
						((ServListening)parent).progressNewFile(timeAsId,nomefileout,Long.parseLong(dati[POS_LUNG]),0,"");
						FileOutputStream fos = new FileOutputStream(f);
						BufferedOutputStream bos = new BufferedOutputStream(fos, ServListening.FILEBUFFERLEN);
						MessageDigest md = MessageDigest.getInstance("MD5");
						dis = new DigestOutputStream(bos, md);
						try{
							// A header-given buffer size replaces the 32768 buffer; a non-numeric
							// value keeps it.
							if (Integer.parseInt(dati[POS_BUFFSIZE])!=32768) buffer = new byte[Integer.parseInt(dati[POS_BUFFSIZE])];
						}catch(Exception e){}
						// Counts file bytes received, for comparison with the declared length at
						// the end.
						long totTx=0;
						if(bytesRead > lung) {
							dis.write(buffer, lung, bytesRead-lung);
							totTx+=(bytesRead-lung);
							((ServListening)parent).progressNewFile(timeAsId,nomefileout,Long.parseLong(dati[POS_LUNG]),totTx,"");
						}
						// Reads until the sender closes or shuts down its output.
						while ((bytesRead = input.read(buffer)) != -1) {
							dis.write(buffer, 0, bytesRead);
							
							totTx+=bytesRead;
							((ServListening)parent).progressNewFile(timeAsId,nomefileout,Long.parseLong(dati[POS_LUNG]),totTx,"");
						}
						if (Funzioni.DEBUGGING) System.out.println("SO sendFile:" + totTx + " - " + Long.parseLong(dati[POS_LUNG]));
							dis.flush();
							dis.close();
							// OK only when the declared length arrived and, where the header gives
							// one, the MD5 (as Funzioni.getFileMD5 gives it) matches.
							String esito = "OK";
							// The result is KO when the byte count differs from the declared
							// length, or when an MD5 is given and differs. The comparison uses the
							// first 8 digest bytes read as a big-endian long, in decimal.
							if (totTx != Long.parseLong(dati[POS_LUNG]) || (!dati[POS_MD5].equals("")
									&& !dati[POS_MD5].equals(String.valueOf(ByteBuffer.wrap(md.digest()).getLong()))))
								esito = "KO";
							((ServListening)parent).progressNewFile(timeAsId,nomefileout,Long.parseLong(dati[POS_LUNG]),totTx,esito);
							// History is appended for both OK and KO results.
							scriviStoria(timeAsId,nomefileout,Long.parseLong(dati[POS_LUNG]),totTx,esito);
						}
					}
				} catch (IOException | RuntimeException e) {
					if (Funzioni.DEBUGGING) System.out.println("ServerTcp:" +e.getMessage());
				} finally {
					// Closing tells the sender the file is saved.
					try {
						if (dis != null) dis.close();
					} catch (IOException e) {}
					clientSocket.close();
				}
	        }
		} catch ( IOException e ) {
			// Handle exceptions.
			if (Funzioni.DEBUGGING) System.out.println("ServerTcp:" +e.getMessage());
        } catch (NoSuchAlgorithmException e) {
        	// Handle exceptions.
			if (Funzioni.DEBUGGING) System.out.println("ServerTcp:" +e.getMessage());
		}
	}
	/**
	 * Adds a trailing separator so that a root of /data/in does not accept /data/inbox/x.
	 */
	private static boolean isInside(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		if (!b.endsWith(File.separator)) b += File.separator;
		return f.getCanonicalPath().startsWith(b);
	}
	/**
	 * Appends one tab-separated line, led by HISTORYVERSION, to the private history file, creating
	 * it if needed; write and close errors are ignored.
	 */
	private void scriviStoria(long id,String nome, long lung, long tx, String esito) {
		  try{
            FileOutputStream fos =   parent.openFileOutput(OperFragment.FILEHISTORY, Context.MODE_APPEND | Context.MODE_PRIVATE);
            OutputStreamWriter tmp = new OutputStreamWriter(fos);
            BufferedWriter buf = new BufferedWriter(tmp);
            String text=OperFragment.HISTORYVERSION + "\t" + Long.toString(id) + "\t" + nome +"\t" + Long.toString(lung) + "\t" + Long.toString(tx) +"\t" + esito;
  			try   { 
  				buf.append(text); 
  				buf.newLine();
        	} catch (IOException ex) { } 
            try {
              buf.close();
          } catch (IOException e) {
          }
          try {
              tmp.close();
          } catch (IOException e) {
          }
          try {
              fos.close();
          } catch (IOException e) {
          }
        }catch(FileNotFoundException e){ }
	}

}
