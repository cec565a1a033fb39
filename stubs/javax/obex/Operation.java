package javax.obex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Replacement of the platform's javax.obex, which no registry serves: one PUT in progress, from
 * ClientSession.put.
 */
public interface Operation {

	/**
	 * The object's bytes, sent as BODY headers; closing it sends the END-OF-BODY packet.
	 */
	OutputStream openOutputStream() throws IOException;

	/**
	 * Ends the PUT if it is still open and gives the peer's final response code, final bit
	 * included (0xA0 success, 0xC3 forbidden).
	 */
	int getResponseCode() throws IOException;

	void close() throws IOException;
}
