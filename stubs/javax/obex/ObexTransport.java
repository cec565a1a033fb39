package javax.obex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Replacement of the platform's javax.obex, which no registry serves: the connection that an
 * OBEX session runs over (RfcommObexTransport gives it a Bluetooth socket).
 */
public interface ObexTransport {

	void create() throws IOException;

	void listen() throws IOException;

	void close() throws IOException;

	void connect() throws IOException;

	void disconnect() throws IOException;

	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;

	DataInputStream openDataInputStream() throws IOException;

	DataOutputStream openDataOutputStream() throws IOException;
}
