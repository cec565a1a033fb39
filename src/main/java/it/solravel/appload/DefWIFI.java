package it.solravel.appload;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Address, netmask and name of the connected Wi-Fi network. Addresses are ints packed as Android
 * gives them, first octet in the low byte.
 */
public class DefWIFI {

	public static class WiFiMy {
		public int ipAddr;
		public int maskAddr;
		public String nome;
	}

	/**
	 * The SSID loses its surrounding quotes, as in the saved network list; nome stays null when
	 * there is no connection.
	 */
	public static WiFiMy getWIFIinfo(Context context) {
		WiFiMy wifiDati = new WiFiMy();
		WifiManager mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = mainWifi.getConnectionInfo();
		DhcpInfo dhcp = mainWifi.getDhcpInfo();
		if (info != null) {
			wifiDati.ipAddr = info.getIpAddress();
			String ssid = info.getSSID();
			if (ssid != null && ssid.startsWith("\"")) {
				// Drops the first and last characters; only a name that starts with a quote is
				// changed.
				ssid = ssid.substring(1, ssid.length() - 1); // tolgo le virgolette
			}
			wifiDati.nome = ssid;
		}
		if (dhcp != null)
			wifiDati.maskAddr = dhcp.netmask;
		return wifiDati;
	}

	/**
	 * The packed address as 4 bytes in address order.
	 */
	public static byte[] ipByte(int ipAddr) {
		byte[] ipB = new byte[4];
		for (int kkk = 0; kkk < 4; kkk++) {
			ipB[kkk] = (byte) (ipAddr & 0xFF);
			ipAddr = ipAddr >> 8;
		}
		return ipB;
	}

	/**
	 * Dotted text of any number of bytes; at least one is needed.
	 */
	public static String ipWiFiString(byte[] ipB) {
		String retval = Integer.toString(Funzioni.uByte(ipB[0]));
		for (int kkk = 1; kkk < ipB.length; kkk++)
			retval += "." + Funzioni.uByte(ipB[kkk]);
		return retval;
	}

	/**
	 * True when addr, in address order, is in the subnet of the packed ip under the packed mask.
	 */
	public static boolean isIpOk(byte[] addr, int ip, int mask) {
		byte[] ipB = ipByte(ip);
		byte[] maskB = ipByte(mask);
		// Null or not exactly 4 bytes is never in the subnet.
		if (addr == null || addr.length != 4)
			return false;
		for (int kkk = 0; kkk < 4; kkk++) {
			if ((addr[kkk] & maskB[kkk]) != (ipB[kkk] & maskB[kkk]))
				return false;
		}
		return true;
	}

	/**
	 * The 4 bytes as one number, the first byte most significant.
	 */
	public static int byteToInt(byte[] ipB) {
		int retval = 0;
		for (int kkk = 0; kkk < 4; kkk++)
			retval = (retval << 8) | Funzioni.uByte(ipB[kkk]);
		return retval;
	}
}
