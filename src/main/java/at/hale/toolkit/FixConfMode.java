package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Sets the Bluetooth module's configuration timer to 255, so that command mode can be entered
 * over the Bluetooth link at any time and not only in the first minute after power-up. It takes
 * effect after the reboot that SetTransmitPower triggers.
 */
class FixConfMode extends CommandSequence {

	FixConfMode() {
		leavesCommandMode = true;
	}

	@Override
	String execute(InputStream in, OutputStream out, boolean inCommandMode) throws IOException, UnexpectedResponseException, TimeoutException {
		LinkedHashMap<String, String> queue = new LinkedHashMap<String, String>();
		if (!inCommandMode) {
			queue.put("$$$", "CMD\r\n");
			queue.put("\r", "?\r\n");
		}
		queue.put("ST,255\r", "AOK\r\n");
		queue.put("---\r", "END\r\n");
		return processQueue(queue, in, out);
	}
}
