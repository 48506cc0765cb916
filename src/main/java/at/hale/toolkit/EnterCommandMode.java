/*
 * Switches the Bluetooth module into command mode. Unless the caller reports it is already there,
 * it runs the "$$$" and bare-return steps through processQueue. It sets the staysInCommandMode
 * flag of CommandSequence and returns null, since no text is read back.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Puts the Bluetooth module into command mode and leaves it there.
 */
class EnterCommandMode extends CommandSequence {

	/**
	 * Static and filled once; LinkedHashMap keeps insertion order, so "$$$" is handled before
	 * "\r".
	 */
	private static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 3529041843950213746L;
		{
			put("$$$", "CMD\r\n");
			put("\r", "?\r\n");
		}
	};

	EnterCommandMode() {
		staysInCommandMode = true;
	}

	@Override
	String execute(InputStream in, OutputStream out, boolean inCommandMode) throws IOException, UnexpectedResponseException, TimeoutException {
		if (!inCommandMode) {
			processQueue(sQueue, in, out);
		}
		// Returns null whether or not anything was sent.
		return null;
	}
}
