package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Reads the level of the taximeter's hired signal at the Bluetooth module's GPIO 3: LOW while
 * hired, HIGH otherwise.
 */
class TaxiStatus extends CommandSequence {

	enum Status {LOW, HIGH};

	private static final int HIRED_PIN = 3;

	@Override
	String execute(InputStream in, OutputStream out, boolean inCommandMode) throws IOException, UnexpectedResponseException, TimeoutException {
		LinkedHashMap<String, String> queue = new LinkedHashMap<String, String>();
		if (!inCommandMode) {
			queue.put("$$$", "CMD\r\n");
			queue.put("\r", "?\r\n");
		}
		// The module answers with the levels of GPIO 0 to 7 as a hex byte.
		queue.put("G&\r", "**RESPONSE**");
		if (!inCommandMode) {
			queue.put("---\r", "END\r\n");
		}
		String reply = processQueue(queue, in, out).trim();

		int pins;
		try {
			pins = Integer.parseInt(reply, 16);
		} catch (NumberFormatException e) {
			throw new UnexpectedResponseException(String.format("The command \"%s\" yielded the answer \"%s\", when a hex byte was expected!", "G&", reply));
		}
		return ((pins & (1 << HIRED_PIN)) == 0 ? Status.LOW : Status.HIGH).name();
	}
}
