/*
 * Receives files over Bluetooth RFCOMM and saves them under a root directory read from the
 * "settings" preferences. run() accepts connections on the server socket opened in the constructor
 * and hands each socket to a daemon thread running BtRecServer, which serves only bonded devices.
 * For each file, the receiver sends '2', reads a tab-separated header, picks a free name inside
 * the root and writes the declared number of bytes. It reports progress to the parent, which must
 * be a ServListening, and appends a line to the history file through scriviStoria. onMyClose
 * closes the server socket, which makes a blocked accept fail and ends run().
 */
package it.solravel.appload;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

public class BTServer extends MyThreadIO {
    private final BluetoothServerSocket mmServerSocket;
	private BluetoothAdapter mBluetoothAdapter;
	private final Context parent;
     
    /**
     * Opens the listening socket at once; if listenUsingRfcommWithServiceRecord throws, the
     * exception is dropped and mmServerSocket stays null, so the first accept in run() throws and
     * the loop ends.
     */
    public BTServer(Context parent) {
    	mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
    	this.parent=parent;
        // Use a temporary object that is later assigned to mmServerSocket,
        // because mmServerSocket is final
        BluetoothServerSocket tmp = null;
        try {
            tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(ServListening.BT_SERVICE_NAME, ServListening.BT_SERVICE_UUID);
        } catch (IOException e) { }
        mmServerSocket = tmp;
        
    }
 
    /**
     * Serves one accepted connection carrying a sequence of files on the same stream, each sent as
     * a header followed by exactly the declared number of payload bytes.
     */
    private class BtRecServer implements Runnable {
    	private final InputStream mmInStream;
    	private final OutputStream mmOutStream;
        private final BluetoothSocket mmSocket;
        /**
         * Indices into the tab-split header: field 1 is the file name, field 4 the payload length
         * in bytes and field 5 an optional subdirectory, read only from version "02" on.
         */
        private static final int POS_FILE=1;
        private static final int POS_LUNG=4; 
        private static final int POS_MD5=2; 
        private static final int POS_DIR=5;         
        /**
         * If a stream getter throws, the exception is dropped and that stream field stays null.
         */
        public BtRecServer(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut =null;
            // Get the input and output streams, using temp objects because
            // member streams are final
            try {
                tmpIn = socket.getInputStream();
                tmpOut=socket.getOutputStream();
            } catch (IOException e) { }
            mmInStream = tmpIn;
            mmOutStream=tmpOut;
        }

        /**
         * Per-file state lives across reads: dati holds the parsed header of the file in progress
         * and is null between files, totTx counts payload bytes written, and avanzo with rimanenza
         * keep bytes already read that belong to the next header.
         */
        public void run() {
    		int bytesRead;
			BufferedOutputStream bos=null;
			DigestOutputStream dis=null;
			boolean procedi=false;
			long timeAsId;
			String nomefileout="";
			String versione,riga;
			String[] dati=null;
			long lung;
		    File f; 
			String directory;
			byte[] avanzo=null;
			long totTx;
			int filevers, rimanenza=0;
		    MessageDigest md ;
	    	if (Funzioni.DEBUGGING) System.out.println("BtRServ: ON");
	    	// For an unpaired device procedi stays false, so the loop is skipped and the
	    	// connection goes straight to the closing steps.
	    	procedi=isDevicePaired(mmSocket.getRemoteDevice().getAddress());
	    	SharedPreferences settings = parent.getSharedPreferences("settings", Context.MODE_PRIVATE);
	    	String rootdir = settings.getString("btDirectory", Settings.STANDARDDIR);
        	try{
        		byte[] arrLoc;
	        	while(procedi){	    			
	    			timeAsId=System.currentTimeMillis();
		    		dati=null;
		    		totTx=0;
		    		avanzo=null;
		    		rimanenza=0;
		    		bytesRead=0;
					// '2' is sent here once per outer pass and again after each completed file
					// inside the read loop.
					mmOutStream.write('2'); //spara 2 per configurare
					mmOutStream.flush();
					arrLoc=new byte[ServListening.BT_BUFFER_SIZE];
					// a leftover that already holds the next header is taken without waiting for a read
					while ((bytesRead = (rimanenza>=5 && rimanenza>=Integer.parseInt(new String(avanzo,2,3)) ? 0 : mmInStream.read(arrLoc))) != -1){
						// On interrupt, the bytes just read are dropped and the loop ends before
						// they are used.
						if (Thread.currentThread().isInterrupted()) {
							procedi=false;
							break;
						}
						byte[] aByte;
					    int startpos=0;
						// prepend the bytes left over from the previous file
						if (rimanenza>0) {
							// With 25 leftover bytes and a 100-byte read, aByte holds 125 bytes,
							// leftover first, and bytesRead becomes 125.
							aByte=new byte[bytesRead+rimanenza];
							System.arraycopy(avanzo, 0, aByte, 0, rimanenza);
							System.arraycopy(arrLoc, 0, aByte, rimanenza, bytesRead);
							bytesRead+=rimanenza;
							rimanenza=0;
							avanzo=null;
						} else {
							aByte=arrLoc;
						}
	    				if(dati==null){
		    				// A header not whole yet is kept as leftover, and the next read adds to it.
		    				if (bytesRead<5 || bytesRead<Integer.parseInt(new String(aByte,2,3))) {
		    					avanzo=new byte[bytesRead];
		    					System.arraycopy(aByte, 0, avanzo, 0, bytesRead);
		    					rimanenza=bytesRead;
		    					continue;
		    				}
		    				// header: 2-char version, then 3-digit header length
		    				lung =	Integer.valueOf(new String(aByte,2,3)); 
							// Both branches take bytes 0 to lung-1 as the header text, since
							// bytesRead is at least lung here.
							if (lung==bytesRead) {
								riga=new String(aByte,0,bytesRead);
							} else {
								riga=new String(aByte,0,(int)lung);
							}
							versione=new String(aByte,0,2);
		    				// The -1 limit keeps trailing empty fields, so an empty directory
		    				// field still exists at index 5.
		    				dati=riga.split("\t",-1);
		    				if(Funzioni.DEBUGGING) System.out.println("Ricevuto:"+dati[0]+"*"+dati[POS_FILE]+"*"+dati[POS_LUNG]);
					        nomefileout=new String(dati[POS_FILE]); 
					        
					        directory="";
					        // The two-character version is compared as a string, so "01" ignores
					        // the directory field, and a blank directory also means the root
					        // itself.
					        if (versione.compareTo("02")>=0 && !dati[POS_DIR].trim().equals("")) {
					        	directory="/"+new String(dati[POS_DIR]);
					        } 
							f=new File(rootdir+directory+"/"+nomefileout);
							// Throws IOException when the name or directory leads outside rootdir;
							// the catch below then ends the connection before any directory or
							// file is made.
							checkInsideRoot(rootdir, f);
							File dirs = new File(f.getParent());
							timeAsId=System.currentTimeMillis();
							if (!dirs.exists())
								   dirs.mkdirs();
						    filevers=0;
						    // Tries versioned names with counters 1, 2, ... until none exists, and
						    // the new name is checked against the root again below.
						    while (f.exists()){
						    	filevers++;
						    	nomefileout=new String(Funzioni.getFileWithVersion(dati[POS_FILE],filevers));
						    	f=new File(rootdir+directory+"/"+nomefileout);
						    }
						    checkInsideRoot(rootdir, f);
					        ((ServListening)parent).progressNewFile(timeAsId,nomefileout,Long.parseLong(dati[POS_LUNG]),0, "");    
							f.createNewFile();
						    
						    FileOutputStream fos = new FileOutputStream (f);
						    bos = new BufferedOutputStream (fos, 8192*512);
						    md = MessageDigest.getInstance("MD5");
						    dis = new DigestOutputStream (bos, md);
							totTx=0;
							// Example: with header length 045 and a 100-byte read, payload starts
							// at startpos 45 and bytesRead becomes 55.
							startpos=(int)lung;
							bytesRead=bytesRead-(int)lung;
						}
	    				// Example: declared length 30, totTx 0 and 55 payload bytes: 30 bytes are
	    				// written and the 25 from startpos+30 become the leftover. A zero-length
	    				// file passes this test at once, writes nothing and keeps every payload
	    				// byte as leftover.
	    				if (bytesRead + totTx >= Long.parseLong(dati[POS_LUNG])){
	    					// rimanenza first holds the bytes still owed to this file, then is
	    					// reused for the leftover length.
	    					rimanenza=(int)(Long.parseLong(dati[POS_LUNG])-totTx);
						    bos.write(aByte, startpos, rimanenza);
						    totTx=Long.parseLong(dati[POS_LUNG]);
						    // bytes past the end of this file belong to the next one
						    if (bytesRead-rimanenza>0){
		   						avanzo=new byte[bytesRead-rimanenza];
		   						System.arraycopy(aByte, startpos+rimanenza, avanzo, 0, bytesRead-rimanenza);
				    	    	rimanenza=avanzo.length;
						    } else {
						    	rimanenza=0;
						    }
				    		// Closing dis also flushes and closes bos and the FileOutputStream
				    		// under it.
				    		dis.flush();
				    		dis.close();
			    			((ServListening)parent).progressNewFile(timeAsId,nomefileout,Long.parseLong(dati[POS_LUNG]),totTx, "OK");
        					scriviStoria(timeAsId, nomefileout, Long.parseLong(dati[POS_LUNG]), totTx, "OK");    					        			    	
			    			// A null dati makes the next pass read a new header.
			    			dati=null;
							mmOutStream.write('2'); //spara 2 per configurare
	    				} else {
						    // The whole chunk belongs to the current file.
						    bos.write(aByte, startpos, bytesRead);	
						    totTx+=bytesRead;
			    			((ServListening)parent).progressNewFile(timeAsId,nomefileout,Long.parseLong(dati[POS_LUNG]),totTx, "");    
	    				}
		            }
		        }					        
		    } catch (IOException e) {
		    	// Any failure, such as a bad header field, a path outside the root or a lost link,
		    	// ends this connection and leaves the current file as written so far.
		    	e.printStackTrace();
		    } catch (Exception e) { 
		        e.printStackTrace();	        
		    }
        	// The file cut short, the streams and the socket are closed one by one, each with its
        	// own try, so a failure on one close does not skip the others.
        	try {
				// dis is still null when no file was ever opened; the resulting exception is
				// caught here.
				dis.close();
			} catch(Exception e){
				
			}
        	try {
				mmOutStream.close();
			} catch(Exception e){
				
			}
        	try {
				mmInStream.close();
			} catch(Exception e){
				
			}
        	try {
				mmSocket.close();
			} catch(Exception e){
				
			}
		}
    }
 
    /**
     * Handles a connection whose first read must hold the whole header, with field 3 giving a read
     * buffer size, followed by the file content up to the end of the stream. It does not check
     * pairing and sends nothing back.
     */
    private class oldBtRecServer implements Runnable {
    	private final InputStream mmInStream;
        private final BluetoothSocket mmSocket;
        private static final int POS_FILE=1;
        private static final int POS_LUNG=4; 
        private static final int POS_MD5=2; 
        private static final int POS_BUFFSIZE=3;         
        public oldBtRecServer(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            // Get the input stream, using a temp object because
            // the member stream is final
            try {
                tmpIn = socket.getInputStream();
            } catch (IOException e) { }
            mmInStream = tmpIn;
        }

        public void run() {		       
	        int bytesRead;
            String ricevuto;
            if(Funzioni.DEBUGGING) System.out.println("BtRServ: ON");
            try {
					byte[] aByte;
					while(true){
							
					        aByte=new byte[ServListening.BT_BUFFER_SIZE]; 
					    	    bytesRead = mmInStream.read(aByte);
					        ricevuto=new String(aByte,0,bytesRead);
					        String[] dati=ricevuto.split("\t",-1);
					  		SharedPreferences settings = parent.getSharedPreferences("settings", Context.MODE_PRIVATE);
				    		// Without a saved setting, the root is the "it.solravel.appload"
				    		// folder in external storage.
				    		String rootdir = settings.getString("btDirectory", Environment.getExternalStorageDirectory()+"/it.solravel.appload");
				    		    
					        String nomefileout=new String(dati[POS_FILE]); 
							File f=new File(rootdir+"/"+nomefileout);
							checkInsideRoot(rootdir, f);
							File dirs = new File(f.getParent());
							if (!dirs.exists())
								   dirs.mkdirs();
						    int filevers=0;
						    while (f.exists()){
						    	filevers++;
						    	nomefileout= new String(Funzioni.getFileWithVersion(dati[POS_FILE],filevers));
						    	f=new File(rootdir+"/"+nomefileout);
						    }
						    checkInsideRoot(rootdir, f);
						    
						    long timeAsId=System.currentTimeMillis();
					        ((ServListening)parent).progressNewFile(timeAsId,nomefileout,Long.parseLong(dati[POS_LUNG]),0, "");    
							f.createNewFile();
						    if(Funzioni.DEBUGGING) System.out.println("SO sendFile:");
						    FileOutputStream fos = new FileOutputStream (f);
						    BufferedOutputStream bos = new BufferedOutputStream (fos, 8192*512);
						    MessageDigest md = MessageDigest.getInstance("MD5");
						    DigestOutputStream dis = new DigestOutputStream (bos, md);
							long totTx=0;
					        try{
					        	// A buffer size from the header that differs from BT_BUFFER_SIZE
					        	// replaces the buffer; an unparsable value keeps the default one.
					        	if (Integer.parseInt(dati[POS_BUFFSIZE])!=ServListening.BT_BUFFER_SIZE) aByte=new byte[Integer.parseInt(dati[POS_BUFFSIZE])]; 
					        }catch(Exception e){	
					        	
					        }
							try {
				    		    // Copies until read returns -1, so the end of the stream ends the
				    		    // file; an exception here is dropped, and the file is still closed
				    		    // and recorded as OK with the bytes received.
				    		    while ((bytesRead = mmInStream.read(aByte)) != -1) {
			    				    bos.write(aByte, 0, bytesRead);	
					        		totTx+=bytesRead;
			    					((ServListening)parent).progressNewFile(timeAsId,nomefileout,Long.parseLong(dati[POS_LUNG]),totTx, "");    
						        }
							} catch(Exception e){
								
							}    
							dis.flush();
				    		dis.close();
			    			((ServListening)parent).progressNewFile(timeAsId,nomefileout,Long.parseLong(dati[POS_LUNG]),totTx, "OK");
	    					scriviStoria(timeAsId, nomefileout, Long.parseLong(dati[POS_LUNG]), totTx, "OK");
	    					
					}
	        } catch (IOException e) {
	        	e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
       	try {
				mmInStream.close();
			} catch(IOException e){
				
			}
        	try {
				mmSocket.close();
			} catch(IOException e){
				
			}
		}
       
    }

	/**
	 * Closing the server socket makes a thread blocked in accept get an IOException, so run()
	 * leaves its loop; close errors are ignored.
	 */
	@Override
	public void onMyClose() {
    	try {
			mmServerSocket.close();
		} catch(Exception e){
			
		}

	}
    /**
     * Each connection runs on its own daemon thread, so accept resumes at once and the receivers
     * do not keep the process alive.
     */
    public void run() {
        // Keep listening until an exception occurs or the thread is interrupted
        while (!Thread.currentThread().isInterrupted()) {
            BluetoothSocket socket;
            try {
                // Any exception here, including the one caused by onMyClose, ends the listening
                // loop.
                socket = mmServerSocket.accept();
            } catch (IOException e) {
                break;
            } catch (Exception e) {
				break;
			}
            // If a connection was accepted
            if (socket != null) {
                // Do work to manage the connection (in a separate thread)
        			Thread recBT=new Thread(new BtRecServer(socket));
        			recBT.setDaemon(true);
        			recBT.start();
            }
        }
    
    }
    
    /**
     * Appends one tab-separated record: HISTORYVERSION, id, name, declared length, bytes received
     * and outcome. Append mode keeps earlier records; write and close errors are ignored, and if
     * the file cannot be opened no record is written.
     */
    private void scriviStoria(long id,String nome, long lung, long tx, String esito){
		try {
			FileOutputStream fos = parent.openFileOutput(OperFragment.FILEHISTORY, parent.MODE_PRIVATE | parent.MODE_APPEND); 
		   	OutputStreamWriter tmp = new OutputStreamWriter(fos);
			BufferedWriter buf= new BufferedWriter(tmp);
			String text = OperFragment.HISTORYVERSION+"\t"+Long.toString(id)+"\t"+nome+"\t"+Long.toString(lung)+"\t"+Long.toString(tx)+"\t"+esito;
			try {
				buf.append(text);
				buf.newLine();
			} catch (IOException e) {
			}
			try{
				buf.close();
			}catch (IOException e) {
			}
			try {
				tmp.close();
			} catch (IOException e) {
			}
			try {
				fos.close();
			} catch (IOException e) {
			}
				
		} catch (FileNotFoundException e) {
		}
	}

	/**
	 * Example: rootdir "/sdcard/x" and name "../y" give "/sdcard/y", which does not start with
	 * "/sdcard/x/", so IOException. The trailing separator keeps "/sdcard/x2" from passing as
	 * inside "/sdcard/x".
	 */
	private static void checkInsideRoot(String rootdir, File f) throws IOException {
		String base = new File(rootdir + "/").getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + f.getName());
		}
	}

	/**
	 * True only when address equals the address of a bonded device; an empty bonded set gives
	 * false.
	 */
	private boolean isDevicePaired(String address){
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				if (device.getAddress().equals(address)){
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
}
