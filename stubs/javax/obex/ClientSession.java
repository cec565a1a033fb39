package javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Replacement of the platform's javax.obex, which no registry serves: the client side of an OBEX
 * session, written from the OBEX specification's packet layout. Every packet is an opcode (a
 * response code in replies), its total length in two bytes, then its fields and headers.
 */
public class ClientSession {

	private static final int CONNECT = 0x80;
	private static final int DISCONNECT = 0x81;
	private static final int PUT = 0x02;
	private static final int FINAL = 0x80;
	private static final int OBEX_VERSION = 0x10;
	private static final int RESPONSE_CONTINUE = 0x90;
	private static final int RESPONSE_OK = 0xA0;
	/**
	 * Largest packet this side takes; the one it sends is the smaller of this and the peer's.
	 */
	private static final int MAX_PACKET = 0xFFFF;

	private final DataInputStream in;
	private final OutputStream out;
	// the OBEX minimum, until the CONNECT reply gives the peer's
	private int maxPacket = 255;

	public ClientSession(ObexTransport transport) throws IOException {
		in = new DataInputStream(transport.openInputStream());
		out = transport.openOutputStream();
	}

	/**
	 * The platform's ClientSession throws IOException when connect is called on a session already
	 * connected. This one sends CONNECT again.
	 */
	public HeaderSet connect(HeaderSet headers) throws IOException {
		byte[] reply = request(CONNECT, new byte[] { OBEX_VERSION, 0, (byte) (MAX_PACKET >> 8), (byte) MAX_PACKET },
				headers == null ? new byte[0] : headers.encode());
		if ((reply[0] & 0xFF) != RESPONSE_OK || reply.length < 7)
			throw new IOException("OBEX connect refused: 0x" + Integer.toHexString(reply[0] & 0xFF));
		maxPacket = Math.max(255, Math.min(MAX_PACKET, HeaderSet.readShort(reply, 5)));
		return HeaderSet.decode(reply, 7);
	}

	/**
	 * The platform's ClientSession throws IOException on put before a successful connect. This one
	 * starts the PUT without that check.
	 */
	public Operation put(HeaderSet headers) throws IOException {
		return new PutOperation(headers.encode());
	}

	public HeaderSet disconnect(HeaderSet headers) throws IOException {
		byte[] reply = request(DISCONNECT, new byte[0], headers == null ? new byte[0] : headers.encode());
		return HeaderSet.decode(reply, 3);
	}

	/**
	 * Sends one packet and gives back the whole reply packet.
	 */
	private byte[] request(int opcode, byte[] fields, byte[] headers) throws IOException {
		int length = 3 + fields.length + headers.length;
		ByteArrayOutputStream packet = new ByteArrayOutputStream(length);
		packet.write(opcode);
		HeaderSet.writeShort(packet, length);
		packet.write(fields, 0, fields.length);
		packet.write(headers, 0, headers.length);
		packet.writeTo(out);
		out.flush();

		byte[] reply = new byte[3];
		in.readFully(reply);
		int replyLength = HeaderSet.readShort(reply, 1);
		if (replyLength < 3)
			throw new IOException("OBEX reply of length " + replyLength);
		byte[] whole = new byte[replyLength];
		System.arraycopy(reply, 0, whole, 0, 3);
		in.readFully(whole, 3, replyLength - 3);
		return whole;
	}

	/**
	 * A PUT: its headers go with the first packet, the body follows in packets as large as the
	 * peer takes, and the last one carries END-OF-BODY with the final bit. A reply other than
	 * CONTINUE ends it early; what is written after that is dropped.
	 */
	private class PutOperation implements Operation {
		private byte[] headers;
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private int responseCode = -1;
		private OutputStream stream;

		PutOperation(byte[] headers) {
			this.headers = headers;
		}

		private int room() {
			return maxPacket - 3 - headers.length - 3;
		}

		private void send(boolean last) throws IOException {
			int len = last ? body.size() : room();
			byte[] all = body.toByteArray();
			ByteArrayOutputStream packetHeaders = new ByteArrayOutputStream();
			packetHeaders.write(headers, 0, headers.length);
			byte[] part = new byte[len];
			System.arraycopy(all, 0, part, 0, len);
			HeaderSet.encode(packetHeaders, last ? HeaderSet.END_OF_BODY : HeaderSet.BODY, part);
			body.reset();
			body.write(all, len, all.length - len);
			headers = new byte[0];

			int code = request(last ? PUT | FINAL : PUT, new byte[0], packetHeaders.toByteArray())[0] & 0xFF;
			if (last || code != RESPONSE_CONTINUE)
				responseCode = code;
		}

		private void finish() throws IOException {
			if (responseCode == -1)
				send(true);
		}

		@Override
		public OutputStream openOutputStream() {
			if (stream == null)
				stream = new OutputStream() {
					@Override
					public void write(int b) throws IOException {
						write(new byte[] { (byte) b }, 0, 1);
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						if (responseCode != -1)
							return;
						body.write(b, off, len);
						while (responseCode == -1 && body.size() > room())
							send(false);
					}

					@Override
					public void close() throws IOException {
						finish();
					}
				};
			return stream;
		}

		@Override
		public int getResponseCode() throws IOException {
			finish();
			return responseCode;
		}

		@Override
		public void close() throws IOException {
			finish();
		}
	}
}
