/*
 * Sets the Bluetooth module's transmit power on the printer. The requested dBm value is rounded up
 * to the next level the firmware supports. It reads the firmware version to choose between two
 * value tables, sends that level's hex code, and then reboots the module. Enter and leave
 * sequences are added only when the module is not already in config mode.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

class SetTransmitPower extends TransmitPower {

	/**
	 * Maps the hex code sent with SY to its dBm level. Negative levels use the 16-bit
	 * two's-complement code.
	 */
	protected static final Map<String, Integer> sNewVersionTable = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 7682384715559399757L;
		{
			put("0010", 16);
			put("000c", 12);
			put("0008", 8);
			put("0004", 4);
			put("0000", 0);
			put("fffc", -4);
			put("fff8", -8);
			put("fff4", -12);
		}
	};

	protected final int mDbm;

	SetTransmitPower(int dbm) {
		mDbm = dbm;
	}

	@Override
	String execute(InputStream in, OutputStream out, boolean inConfigMode) throws IOException, UnexpectedResponseException, TimeoutException {
		// The start and end queues are shared fields, so they are rebuilt on each run to match the
		// current config mode.
		mStartQueue.clear();
		if (!inConfigMode) {
			mStartQueue.put("$$$", "CMD\r\n");
			mStartQueue.put("\r", "?\r\n");
		}
		// Fetch the firmware version to choose the matching power table
		mStartQueue.put("V\r", "**RESPONSE**");
		mEndQueue.clear();
		if (!inConfigMode) {
			mEndQueue.put("---\r", "END\r\n");
		}

		mIn = in;
		mOut = out;

		String reply = processQueue(mStartQueue);

		Map<String, Integer> table = null;

		// The reply to V decides which level table applies.
		if (isOldVersion(reply)) {
			table = sOldVersionTable;
		} else {
			table = sNewVersionTable;
		}
		Integer[] array = table.values().toArray(new Integer[table.values().size()]);
		Arrays.sort(array);

		Integer dbmValue = null;
		// Picks the smallest supported level at or above the request. For example, 5 gives 8 and
		// -20 gives -12. A request above every level, such as 20, falls back to the highest, 16.
		for (Integer value : array) {
			if (value >= mDbm) {
				dbmValue = value;
				break;
			}
		}
		if (dbmValue == null) {
			dbmValue = array[array.length - 1];
		}

		String dbmHex = null;
		// Reverse lookup from the chosen level to its hex code.
		for (String key : table.keySet()) {
			if (table.get(key) == dbmValue) {
				dbmHex = key;
				break;
			}
		}
		if (dbmHex == null) {
			Log.e("Couldn't set power level %d for an uknown reason!", mDbm);
			// Only on this path is the end queue sent to leave config mode. On success, the reboot
			// ends the session instead.
			processQueue(mEndQueue);

		} else {

			// Tells the caller that running this command restarts the module.
			triggersReboot = true;
			LinkedHashMap<String, String> queue = new LinkedHashMap<String, String>();

			// The code is left-padded to four characters. For "0008", "00000008".substring(4)
			// gives "0008", so "SY,0008\r" is sent.
			queue.put("SY," + String.format("%s\r", ("0000" + dbmHex).substring(dbmHex.length())), "AOK\r\n");
			queue.put("R,1\r", "Reboot!\r\n");
			processQueue(queue);
		}

		return null;
	}

}
