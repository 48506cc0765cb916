package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Reads the Bluetooth module's version text, e.g. "Ver 6.25 RN-42 08/01/12\r\r(c) Roving Networks".
 */
class BluetoothVersion extends CommandSequence {

	@Override
	String execute(InputStream in, OutputStream out, boolean inCommandMode) throws IOException, UnexpectedResponseException, TimeoutException {
		LinkedHashMap<String, String> queue = new LinkedHashMap<String, String>();
		if (!inCommandMode) {
			queue.put("$$$", "CMD\r\n");
			queue.put("\r", "?\r\n");
		}
		queue.put("V\r", "**RESPONSE**");
		// The version stays the result: the last marker's reply is returned.
		if (!inCommandMode) {
			queue.put("---\r", "END\r\n");
		}
		return processQueue(queue, in, out);
	}
}
