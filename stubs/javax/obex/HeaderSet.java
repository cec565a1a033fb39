package javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement of the platform's javax.obex, which no registry serves: the headers of one OBEX
 * packet. The two high bits of a header id give its encoding (OBEX specification): 00 text in
 * UTF-16 ending in a null, 01 bytes, both after a two-byte length; 10 one byte; 11 four bytes.
 */
public class HeaderSet {

	public static final int NAME = 0x01;
	public static final int TYPE = 0x42;
	public static final int LENGTH = 0xC3;
	static final int BODY = 0x48;
	static final int END_OF_BODY = 0x49;

	private final Map<Integer, Object> headers = new LinkedHashMap<Integer, Object>();

	/**
	 * This takes any value for any id. The platform's HeaderSet throws IllegalArgumentException
	 * when the value's type does not match the id.
	 */
	public void setHeader(int headerID, Object headerValue) {
		if (headerValue == null)
			headers.remove(headerID);
		else
			headers.put(headerID, headerValue);
	}

	Object getHeader(int headerID) {
		return headers.get(headerID);
	}

	byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<Integer, Object> header : headers.entrySet())
			encode(out, header.getKey(), header.getValue());
		return out.toByteArray();
	}

	static void encode(ByteArrayOutputStream out, int id, Object value) {
		out.write(id);
		switch (id & 0xC0) {
		case 0x00: {
			byte[] text = (value + "\0").getBytes(StandardCharsets.UTF_16BE);
			writeShort(out, text.length + 3);
			out.write(text, 0, text.length);
			break;
		}
		case 0x40: {
			// a String here is an ASCII type name, sent with its null ending
			byte[] bytes = value instanceof byte[] ? (byte[]) value
					: (value + "\0").getBytes(StandardCharsets.US_ASCII);
			writeShort(out, bytes.length + 3);
			out.write(bytes, 0, bytes.length);
			break;
		}
		case 0x80:
			out.write(((Number) value).intValue());
			break;
		default:
			long quantity = ((Number) value).longValue();
			writeShort(out, (int) (quantity >> 16));
			writeShort(out, (int) quantity);
		}
	}

	static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value >> 8);
		out.write(value);
	}

	/**
	 * Reads the headers that fill packet from offset to its end.
	 */
	static HeaderSet decode(byte[] packet, int offset) throws IOException {
		HeaderSet set = new HeaderSet();
		int pos = offset;
		while (pos < packet.length) {
			int id = packet[pos] & 0xFF;
			int kind = id & 0xC0;
			int len = kind == 0x80 ? 2 : kind == 0xC0 ? 5 : pos + 3 <= packet.length ? readShort(packet, pos + 1) : 0;
			if (kind < 0x80 && len < 3 || pos + len > packet.length)
				throw new IOException("OBEX header 0x" + Integer.toHexString(id) + " does not fit the packet");
			Object value;
			if (kind == 0x80)
				value = packet[pos + 1] & 0xFF;
			else if (kind == 0xC0)
				value = ((long) readShort(packet, pos + 1) << 16) | readShort(packet, pos + 3);
			else if (kind == 0x00)
				value = new String(packet, pos + 3, Math.max(0, len - 5), StandardCharsets.UTF_16BE);
			else {
				byte[] bytes = new byte[len - 3];
				System.arraycopy(packet, pos + 3, bytes, 0, bytes.length);
				value = bytes;
			}
			set.setHeader(id, value);
			pos += len;
		}
		return set;
	}

	static int readShort(byte[] packet, int pos) {
		return ((packet[pos] & 0xFF) << 8) | (packet[pos + 1] & 0xFF);
	}
}
