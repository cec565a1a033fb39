/*
 * Finds other instances of the app on the local Wi-Fi subnet and sends them a batch of files over
 * TCP, reporting everything to Android Handlers as Bundle messages keyed by OPER. Discovery runs
 * two daemon threads: UdpAskWithTcp broadcasts a UDP query and collects TCP replies, while
 * UdpAskTimer posts periodic ticks. Both post to the private myHandler, which counts the devices
 * found, forwards them to the caller and stops the search once a tick brings no new device.
 * sendThruTcp first stops discovery, then TcpSending opens one connection per file and writes a
 * header followed by the file bytes, emitting progress, end or error messages. The constructor's
 * arrays are read in parallel by index.
 */
package it.solravel.appload;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

public class ClsTCP {
    private final myHandler forDiscovery;
    /**
     * arrFiles, arrMD5, arrLun and arrDirs are parallel arrays: entry i of each describes the same
     * file, and TcpSending reads all four at index i for every file it sends.
     */
    private String[] arrFiles;
    private String[] arrMD5;
    /**
     * ipWiFi and ipMask are the Wi-Fi address and netmask in DefWIFI's int layout. Discovery ANDs
     * or ORs them bit by bit, so both must use the same layout.
     */
    private int ipWiFi;
    private byte[] ipWiFiB;
    private int ipMask;
    private long[] arrLun;
    private String[] arrDirs;
    /**
     * Sum of arrLun. It is the denominator for progress percentages over the whole batch, not per
     * file.
     */
    private long totBytes;
    /**
     * Dotted text form of the Wi-Fi address. It is used to bind the sending socket and to
     * recognise replies that come from this device itself.
     */
    private String ipWiFiString;

    public ClsTCP (String[] arrFiles, String[] arrMD5, int ipAddr, int ipmask, long[] arrLun, android.os.Handler handler, String[] arrDirs)
    {
        // Handler's no-argument constructor binds myHandler to the Looper of the constructing
        // thread, so this object must be built on a thread that has a Looper. Discovery messages
        // are then handled there.
        forDiscovery = new myHandler(handler, this);
        this.arrFiles = arrFiles; this.arrMD5 = arrMD5;
        this.ipWiFi = ipAddr;
        this.ipWiFiB = DefWIFI.ipByte(ipAddr);
        this.ipMask = ipmask;
        this.arrLun = arrLun; this.arrDirs = arrDirs;
        this.totBytes = 0;
        // Example: lengths 1000 and 3000 give totBytes 4000, so finishing the first file reports
        // 25 percent.
        for (int cont=0; cont<arrLun.length; cont++)
            this.totBytes+=arrLun[cont];
        this.ipWiFiString = DefWIFI.ipWiFiString(this.ipWiFiB);
    }

    /**
     * Stops any running discovery and waits for its threads to end before starting the transfer,
     * so the caller blocks meanwhile. The returned thread can be interrupted, which TcpSending
     * reports as TXERR with message Interrupted.
     */
    public Thread sendThruTcp (String destIp, int port, int indiceTarget, android.os.Handler handler)
    {
        this.stopDiscovery();
        Thread tcpSend = new Thread(new TcpSending(destIp, port, indiceTarget, handler));
        tcpSend.setDaemon(true);
        tcpSend.start();
        return (tcpSend);
    }

    /**
     * Interrupts and then joins, so it returns only after the thread has finished. Blocking socket
     * calls do not react to an interrupt, so a thread waiting in accept or read ends only after
     * its socket timeout fires and it next checks the flag.
     */
    private static final void stopThread (Thread t)
    {
        if (t!=null)
            try {
                t.interrupt();
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    }

    public void close ()
    {
        this.stopDiscovery();
    }

    public void stopDiscovery ()
    {
        stopThread(ricerca);
        stopThread(ricercaTimer);
    }

    /**
     * Current discovery threads, null until the first search starts. isDiscovering looks only at
     * ricerca.
     */
    private Thread ricerca, ricercaTimer;
    /**
     * numDev counts the devices reported in the current search, and lastNum holds that count as
     * seen at the previous timer tick. myHandler updates both on its Looper thread.
     */
    private int lastNum, numDev;

    public void discovery()
    {
        // A previous search is stopped first so that only one pair of threads posts to myHandler.
        // The counters are then reset so the stop rule starts fresh.
        stopThread(ricerca);
        stopThread(ricercaTimer);
        lastNum = 0; numDev = 0;
        Thread t = new Thread (new UdpAskWithTcp());
        t.setDaemon(true);
        t.start();
        Thread tt = new Thread(new UdpAskTimer());
        tt.setDaemon(true);
        tt.start();
        ricerca = t; ricercaTimer = tt;
    }

    /**
     * Scan that posts results straight to the given handler, bypassing myHandler, so numDev and
     * the timer stop rule play no part. Its thread is stored in ricerca, so stopDiscovery and
     * isDiscovering also act on it. Each address costs a reverse lookup, so the running time grows
     * with the subnet size.
     */
    public void olddiscovery(final android.os.Handler handler)
    {
        stopThread(ricerca);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // walks every host address of the subnet and reports those with a reverse-resolved name
                int kkk = 0; int counter;
                // Network address: the Wi-Fi address with its host bits cleared by the mask.
                int temp = ipWiFi; temp &= ipMask;
                byte[] buf = DefWIFI.ipByte(temp); byte[] in = DefWIFI.ipByte(ipMask);
                int[] ip_i = { buf[0] & 255, buf[1] & 255, buf[2] & 255, buf[3] & 255 };
                // Flipping each mask byte leaves only the host bits. Read back as an int by
                // DefWIFI.byteToInt, the result bounds the loop below.
                for (; kkk<4; kkk++)
                    in[kkk] = (byte) (in[kkk] ^ 255);
                counter = DefWIFI.byteToInt(in);
                if ( Funzioni.DEBUGGING ) {
                    System.out.print("mask:" + DefWIFI.ipWiFiString(DefWIFI.ipByte(ipMask)));
                    System.out.print("mask2:" + DefWIFI.ipWiFiString(in));
                    System.out.print(" counter:");
                    System.out.println(counter);
                }
                // Offsets run from 1 to counter minus 1 past the network address. The interrupt
                // flag is checked at each step, so stopThread can end the scan between lookups.
                for (kkk = 1; kkk < counter && !Thread.currentThread().isInterrupted(); kkk++) {
                    ip_i[3]++;
                    if (ip_i[3] == 256) {
                        ip_i[3] = 0; ip_i[2]++;
                        if (ip_i[2] == 256) {
                            ip_i[2] = 0; ip_i[1]++;
                            if (ip_i[1] == 256) {
                                ip_i[1] = 0; ip_i[0]++;
                            }
                        }
                    }
                    buf[0] = (byte) (ip_i[0] & 255);
                    buf[1] = (byte) (ip_i[1] & 255);
                    buf[2] = (byte) (ip_i[2] & 255);
                    buf[3] = (byte) (ip_i[3] & 255);
                    if (Funzioni.DEBUGGING) {
                        System.out.println(DefWIFI.ipWiFiString(buf));
                    }
                    try {
                        Message msg = new Message();
                        InetAddress addr = InetAddress.getByAddress(buf);
                        // getHostName does a reverse lookup and falls back to the address text
                        // when no name is found. Equal strings therefore mean an unnamed host,
                        // which is skipped.
                        if (!addr.getHostAddress().equals(addr.getHostName())) {
                            Bundle b = new Bundle();
                            b.putInt("OPER", GraphSendActivity.FIELD_OPER_TCP_NODE);
                            b.putString("ADDR", addr.getHostAddress());
                            b.putString("NAME", addr.getHostName());
                            b.putInt("SERVICE", GraphSendActivity.FIELD_SERVICE_NONE);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        if (Funzioni.DEBUGGING) {
                            System.out.println("Error:" + e.toString());
                        }
                    }
                }
            }
        });
        t.start(); ricerca = t;
    }

    public boolean isDiscovering()
    { return (ricerca!=null && ricerca.isAlive()); }

    /**
     * Sends the files in array order, each over a fresh connection. The run ends with exactly one
     * TXEND or TXERR message carrying INDEX, sent from a finally block so it is posted even when
     * an exception escapes.
     */
    public class TcpSending implements Runnable {

        private String destIp;
        private int port;
        private int indiceTarget;
        private Handler handler;

        public TcpSending(String destIp, int port, int indiceTarget, Handler handler)
        {
            this.destIp = destIp; this.port = port;
            this.indiceTarget = indiceTarget;
            this.handler=handler;
        }

        @Override
        public void run() {
            // tot accumulates bytes across all files, matching totBytes, and lastPercent is the
            // last percentage reported.
            int i, totLen, tot = 0, lastPercent = 0;
            String errmsg = null;
            Socket s = null;
            FileInputStream file = null;
            File f;
            byte[] buf = new byte[32768];
            try {
                for (i=0; i<arrFiles.length; i++)
                {
                    try {
                        s = new Socket();
                        // Binding to the Wi-Fi address with port 0 makes the connection leave
                        // through that interface from an ephemeral port. The connect gives up
                        // after 500 ms and raises an IOException that ends the batch.
                        s.bind(new InetSocketAddress(ipWiFiString, 0));
                        s.connect(new InetSocketAddress(destIp, port), 500);
                        int len;
                        String arrivo = arrFiles[i]; String md5 = arrMD5[i];
                        f = new File(arrivo);
                        // header: "02" + three-digit total header length + tab-separated file fields
                        arrivo = "\t"
                                + f.getName()
                                + "\t"
                                + md5
                                + "\t"
                                + 32768
                                + "\t"
                                + arrLun[i]
                                + "\t"
                                + arrDirs[i]
                                + "\t";
                        // The length field counts itself: 2 ("02") + 3 (digits) + body length in
                        // bytes, hence +5. Example: a 40-byte body gives "045" and a 45-byte
                        // header. Body over 994 bytes overflows the three digits.
                        arrivo = String.format(Locale.US, "%03d", (arrivo.getBytes().length+5));
                        arrivo = "02" + arrivo;
                        arrivo += "\t"
                                + f.getName()
                                + "\t"
                                + md5
                                + "\t"
                                + 32768
                                + "\t"
                                + arrLun[i]
                                + "\t"
                                + arrDirs[i]
                                + "\t";
                        totLen = arrivo.getBytes().length;

                        if (Funzioni.DEBUGGING) {
                            System.out.println("Sending " + arrivo);
                        }
                        // The header advertises 32768, the same size as buf and this stream's
                        // buffer.
                        BufferedOutputStream out = new BufferedOutputStream(s.getOutputStream(), 32768);
                        InputStream in = s.getInputStream();
                        // totLen counts the bytes of the platform charset (UTF-8 on Android), as the
                        // receiver's header length does.
                        out.write(arrivo.getBytes(),0,totLen);
                        out.flush();
                        file = new FileInputStream(f);
                        BufferedInputStream file_in = new BufferedInputStream(file, ServListening.FILEBUFFERLEN);
                        // Each chunk counts toward tot before the interrupt check, so an
                        // interrupted transfer stops after at most one further 32 KB write.
                        while ((len = file_in.read(buf)) != -1) {
                            out.write(buf,0,len); tot+=len;
                            lastPercent = sendProgress (lastPercent, tot);
                            if (Thread.currentThread().isInterrupted())
                                break;
                        }
                        out.flush(); s.shutdownOutput(); file_in.close();
                        // Ending the output tells the receiver the file is complete; waiting for
                        // one byte or the receiver's close acts as an acknowledgement before the
                        // next file; its value is not checked.
                        if (!Thread.currentThread().isInterrupted())
                        {
                            try {
                                in.read();
                            } catch (Exception e)
                            {
                                if (Funzioni.DEBUGGING)
                                    System.out.println(e.getMessage());
                            }
                        }
                        else {
                            // Output was already shut down above, so the receiver sees a short
                            // file. The loop ends and the finally block reports TXERR with this
                            // text.
                            errmsg = "Interrupted";
                            break;
                        }
                    } catch (FileNotFoundException e) {
                        // Breaking here ends the whole batch, so later files in the arrays are not
                        // sent.
                        errmsg = "File Not Found";
                        if (Funzioni.DEBUGGING) {
                            System.out.println("SEND:" + e.getMessage());
                        }
                        break;
                    } catch (IOException e) {
                        errmsg = e.getMessage();
                        if (Funzioni.DEBUGGING) {
                            System.out.println("SEND:" + e.getMessage());
                        }
                        break;
                    } finally {
                        try {
                            if (s != null)
                                s.close();
                        } catch (IOException e) {
                            if (Funzioni.DEBUGGING)
                                System.out.println("SEND:" + e.getMessage());
                        }
                        // Cleared so that the outer finally does not close the same socket again.
                        s=null;
                    }
                }
            } finally {
                if (s != null && s.isConnected())
                    try {
                        s.close();
                    } catch (IOException e) {
                        if (Funzioni.DEBUGGING)
                            System.out.println("SEND:" + e.getMessage());
                    }
                // An exception during a copy skips file_in.close. Because the loop breaks on any
                // caught exception, the last opened stream is the one that can still be open here.
                if (file != null)
                    try {
                        file.close();
                    } catch (IOException e) {}
                Message msg = new Message();
                Bundle b = new Bundle();
                // A null errmsg means every file completed, or the arrays were empty, and the
                // caller gets TXEND. Otherwise the text of the first failure is sent in MSG.
                if (errmsg == null)
                {
                    b.putInt("OPER", GraphSendActivity.FIELD_OPER_TCP_TXEND);
                } else {
                    b.putInt("OPER", GraphSendActivity.FIELD_OPER_TCP_TXERR);
                    b.putString("MSG", errmsg);
                }
                b.putInt("INDEX", indiceTarget);
                msg.setData(b);
                handler.sendMessage(msg);
            }
        }

        /**
         * Reports only when the integer percentage rises and returns the new value, otherwise the
         * old one. Example: with totBytes 2000 and tot 1000 the result is 50; if lastPercent was
         * 49, a PERC 50 message goes out and 50 is returned. A totBytes of zero never reports.
         */
        private int sendProgress(int lastPercent, long tot) {
            if (totBytes!=0 && tot*100/totBytes > lastPercent)
            {
                lastPercent = (int) (tot*100/totBytes);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("OPER", GraphSendActivity.FIELD_OPER_PROGRESS);
                b.putInt("PERC", lastPercent);
                b.putInt("INDEX", indiceTarget);
                msg.setData(b);
                handler.sendMessage(msg);
            }
            return lastPercent;
        }
    }

    /**
     * UDP-only search: broadcasts the query and expects datagram replies on the same socket,
     * unlike UdpAskWithTcp, which takes replies over TCP. It runs until interrupted, and the 10 s
     * receive timeout bounds how long that takes.
     */
    public class UdpAsk implements Runnable
    {
        @Override
        public void run() {
            int temp = ipWiFi; temp |= ~ipMask;
            byte[] buf = DefWIFI.ipByte(temp);
            DatagramPacket outp=null;
            int msg_length = "it.solravel.appload.ASK".length();
            byte[] message = "it.solravel.appload.ASK".getBytes();
            try {
                // The query goes to port 12777. The length counts chars, which equal bytes for
                // this ASCII text.
                outp = new DatagramPacket(message,msg_length,InetAddress.getByAddress(buf),12777);
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }
            DatagramSocket s = null;
            try {
                s = new DatagramSocket();
            } catch (SocketException e) {
                if (Funzioni.DEBUGGING)
                    System.out.println("UdpServRisp2: " + e.getMessage());
            }
            try {
                s.send(outp);
            } catch (IOException e) {
                if (Funzioni.DEBUGGING)
                    System.out.println("UdpServRisp2: " + e.getMessage());
            }
            byte[] messagein = new byte[1500];
            DatagramPacket p = new DatagramPacket(messagein, messagein.length);
            try {
                s.setSoTimeout(10000);
            } catch (SocketException e1) {
                if (Funzioni.DEBUGGING) {
                    System.out.println("UdpServ2: " + e1.getMessage());
                }
            }
            int tries = 0;
            while (!Thread.currentThread().isInterrupted())
            {
                try {
                    // Two consecutive timeouts, about 20 s of silence, trigger a new broadcast.
                    // Any received datagram resets the count.
                    if (tries == 2) {
                        try {
                            s.send(outp);
                        } catch (IOException e) {
                        }
                        tries = 0;
                    }
                    s.receive(p);
                    tries=0;
                    // A datagram is accepted only if it starts with the reply tag and did not come
                    // from this device's own address. The reported name is the reverse-resolved
                    // sender name.
                    if (p.getLength() >= "it.solravel.appload.ASKOUT".length() &&
                            new String(messagein, 0, "it.solravel.appload.ASKOUT".length()).equals("it.solravel.appload.ASKOUT") &&
                            !p.getAddress().getHostAddress().equals(ipWiFiString)) {
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString(FIELD_DISCOVER, FIELD_DISCOVER_DEVFOUND);
                        b.putString(FIELD_NOME, p.getAddress().getHostName());
                        b.putString(FIELD_IP, p.getAddress().getHostAddress());
                        msg.setData(b);
                        forDiscovery.sendMessage(msg);
                    }
                } catch (SocketTimeoutException e) {
                    tries++;
                    if (Funzioni.DEBUGGING) {
                        System.out.println("UdpServTmeOut: " + e.getMessage());
                    }
                } catch (IOException e) {
                    if (Funzioni.DEBUGGING) {
                        System.out.println("UdpServ22: " + e.getMessage());
                    }
                }
            }
            if (Funzioni.DEBUGGING)
                System.out.println("UdpAsk: interrotto");
            s.close();
        }

    }

    /**
     * Runs until interrupted: it broadcasts the query, accepts one TCP connection at a time from
     * responders and posts each valid reply to myHandler as a found device.
     */
    public class UdpAskWithTcp implements Runnable
    {
        @Override
        public void run() {
            int temp = ipWiFi; temp |= ~ipMask;
            byte[] indirizzo = DefWIFI.ipByte(temp);
            DatagramPacket outp=null;
            ServerSocket s = null;
            int msg_length = "it.solravel.appload.ASK".length();
            byte[] message = "it.solravel.appload.ASK".getBytes();
            try {
                outp = new DatagramPacket(message,msg_length,InetAddress.getByAddress(indirizzo),12777);
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }
            DatagramSocket ds = null;
            try {
                ds = new DatagramSocket();
            } catch (SocketException e) {
                if (Funzioni.DEBUGGING)
                    System.out.println("UdpServRisp2: " + e.getMessage());
            }
            // replies arrive over TCP on the same port number as the UDP broadcast source
            try {
                InetAddress temp2 = InetAddress.getByAddress(ipWiFiB);
                // Backlog of 5 pending connections. The socket is bound to the Wi-Fi address only,
                // so replies must be sent to that address.
                s = new ServerSocket(ds.getLocalPort(),5,temp2);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                ds.send(outp);
            } catch (IOException e) {
                if (Funzioni.DEBUGGING)
                    System.out.println("UdpServRisp2: " + e.getMessage());
            }
            byte[] messagein = new byte[1500];
            try {
                // accept wakes every 2.5 s so the loop can see an interrupt and count silent
                // periods.
                s.setSoTimeout(2500);
            } catch (SocketException e1) {
                if (Funzioni.DEBUGGING) {
                    System.out.println("UdpServ2: " + e1.getMessage());
                }
            }
            int tries = 0, len;
            Socket incoming = null;
            while (!Thread.currentThread().isInterrupted())
            {
                try {
                    // After two consecutive accept timeouts, about 5 s without replies, the query
                    // is broadcast again. An accepted connection resets the count.
                    if (tries == 2) {
                        try {
                            ds.send(outp);
                        } catch (IOException e) {
                        }
                        tries = 0;
                    }
                    incoming = s.accept();
                    // A responder that sends nothing times out like the accept.
                    incoming.setSoTimeout(2500);
                    InputStream in = incoming.getInputStream();
                    tries=0;
                    // A single read is made, so only the part of a reply that arrives in it is
                    // parsed.
                    len = in.read(messagein);
                    // Unless Funzioni.MYSELF is set, replies from this device's own Wi-Fi address
                    // are ignored.
                    if (len >= "it.solravel.appload.ASKOUT".length() &&
                            new String(messagein, 0, "it.solravel.appload.ASKOUT".length()).equals("it.solravel.appload.ASKOUT") &&
                            (Funzioni.MYSELF || !incoming.getInetAddress().getHostAddress().equals(ipWiFiString))) {
                        String nome = incoming.getInetAddress().getHostName();
                        // Text after the tag is split on tabs, and field 1 replaces the resolved
                        // name. For example, the tag followed by "\tTablet" reports Tablet, while
                        // a reply without a tab keeps the resolved host name.
                        if (len > "it.solravel.appload.ASKOUT".length())
                        try {
                            String ricevuto  = new String(messagein, 0, len);
                            String[] strarr = ricevuto.split("\\t");
                            if (strarr!=null && strarr.length>1)
                                nome = new String (strarr[1]);
                        } catch (Exception e) {}
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString(FIELD_DISCOVER, FIELD_DISCOVER_DEVFOUND);
                        b.putString(FIELD_NOME, nome);
                        b.putString(FIELD_IP, incoming.getInetAddress().getHostAddress());
                        msg.setData(b);
                        forDiscovery.sendMessage(msg);
                    }
                    incoming.close();
                } catch (SocketTimeoutException e) {
                    tries++;
                    if (Funzioni.DEBUGGING) {
                        System.out.println("UdpServTmeOut: " + e.getMessage());
                    }
                } catch (IOException e) {
                    if (Funzioni.DEBUGGING) {
                        System.out.println("UdpServ22: " + e.getMessage());
                    }
                } finally {
                    try {
                        if (incoming != null)
                            incoming.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (Funzioni.DEBUGGING)
                System.out.println("UdpAsk: interrotto");
            ds.close();
            try {
                if (s != null)
                    s.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * The first tick after 12 s is a partial one that only makes myHandler notify the caller.
     * Later ticks every 30 s drive the stop rule. An interrupt during the first sleep ends the
     * thread without sending any message.
     */
    public class UdpAskTimer implements Runnable
    {
        @Override
        public void run() {
            try {
                Thread.sleep(12000);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString(FIELD_DISCOVER, FIELD_DISCOVER_TIMERCLICKPARZ);
                msg.setData(b);
                forDiscovery.sendMessage(msg);
            } catch (InterruptedException e) {
                return;
            }
            while (true)
            {
                // Catches an interrupt that arrived while the thread was not sleeping, for
                // instance during sendMessage, because sleep only throws if the flag is set or set
                // during the sleep.
                if (Thread.currentThread().isInterrupted())
                {
                    if (Funzioni.DEBUGGING)
                        System.out.println("UdpAskTimer: interrotto");
                    break;
                }
                else
                {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        if (Funzioni.DEBUGGING)
                            System.out.println("UdpAskTimer: 2interrotto");
                        break;
                    }
                }
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString(FIELD_DISCOVER, FIELD_DISCOVER_TIMERCLICK);
                msg.setData(b);
                forDiscovery.sendMessage(msg);
            }
        }

    }

    /**
     * Bundle keys and values for messages between the discovery threads and myHandler.
     * FIELD_DISCOVER tells which of the three kinds a message is.
     */
    private static final String FIELD_NOME = "NOME";
    private static final String FIELD_IP = "IPADDR";
    private static final String FIELD_DISCOVER = "it.solravel.appload.UDPDISCOVER";
    private static final String FIELD_DISCOVER_DEVFOUND = "it.solravel.appload.FOUND";
    private static final String FIELD_DISCOVER_TIMERCLICK = "it.solravel.appload.TIMER";
    private static final String FIELD_DISCOVER_TIMERCLICKPARZ = "it.solravel.appload.TIMERPARZ";

    /**
     * Handles messages on the Looper thread it was created on, so numDev and lastNum change only
     * there. The WeakReference means the handler does not by itself keep its ClsTCP reachable.
     */
    private static class myHandler extends Handler
    {
        private final Handler locHandler;
        WeakReference<ClsTCP> refer;

        public myHandler(Handler destHandler, ClsTCP refer)
        {
            locHandler=destHandler;
            this.refer = new WeakReference<ClsTCP>(refer);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Bundle b = msg.getData();
            // Every message posted to this handler by the code here carries FIELD_DISCOVER.
            String key = b.getString(FIELD_DISCOVER);
            // Example: the first full tick at 42 s sees 3 devices and sets lastNum to 3. If the
            // tick at 72 s still sees 3, both threads are interrupted. With no device found,
            // lastNum stays 0 and the search never stops by itself.
            if (key.equals(FIELD_DISCOVER_TIMERCLICK)) {
                // stop searching once a timer period passes without new devices
                if (refer.get().lastNum == refer.get().numDev && refer.get().lastNum != 0) {
                    // Interrupts without joining, so this Looper thread is not blocked while the
                    // search thread waits out its accept timeout.
                    refer.get().ricercaTimer.interrupt();
                    refer.get().ricerca.interrupt();
                }
                refer.get().lastNum = refer.get().numDev;
            } else if (key.equals(FIELD_DISCOVER_TIMERCLICKPARZ))
            {
                // The 12 s tick only becomes a FIELD_OPER_TCP_MSG for the caller, with no other
                // data.
                Message msgOut = new Message();
                Bundle b2 = new Bundle();
                b2.putInt("OPER", GraphSendActivity.FIELD_OPER_TCP_MSG);
                msgOut.setData(b2);
                locHandler.sendMessage(msgOut);
            } else if (key.equals(FIELD_DISCOVER_DEVFOUND)) {
                // Counted before forwarding, with no check for repeats: a device that answers
                // again after a re-broadcast is counted and forwarded again.
                refer.get().numDev++;
                String nome = b.getString(FIELD_NOME);
                String ipAddr = b.getString(FIELD_IP);
                Message msgOut = new Message();
                Bundle b2 = new Bundle();
                b2.putInt("OPER", GraphSendActivity.FIELD_OPER_TCP_NODE);
                b2.putString("ADDR", ipAddr);
                b2.putString("NAME", nome);
                b2.putInt("SERVICE", GraphSendActivity.FIELD_SERVICE_MYAPP);
                msgOut.setData(b2);
                locHandler.sendMessage(msgOut);
            }
        }

    }


}
