/*
 * Takes the module out of command mode by running the "---\r" step through processQueue, but only
 * when the caller reports command mode is active. It sets the leavesCommandMode flag of
 * CommandSequence and always returns null.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Takes the Bluetooth module out of command mode, so data passes through again.
 */
class LeaveCommandMode extends CommandSequence {

	/**
	 * A single shared step, filled once and never changed afterwards.
	 */
	private static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = -1870464409625136930L;
		{
			put("---\r", "END\r\n");
		}
	};

	LeaveCommandMode() {
		leavesCommandMode = true;
	}

	@Override
	String execute(InputStream in, OutputStream out, boolean inCommandMode) throws IOException, UnexpectedResponseException, TimeoutException {
		// Outside command mode nothing is written, so the call does nothing and still returns
		// null.
		if (inCommandMode) {
			processQueue(sQueue, in, out);
		}
		return null;
	}
}
