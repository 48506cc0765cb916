package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Bluetooth module's transmit power and returns it in dBm, or null for a code that the
 * module's table does not hold.
 */
class TransmitPower extends CommandSequence {

	/**
	 * Power codes of firmware before version 6, which takes the same codes as the newer one.
	 */
	protected static final Map<String, Integer> sOldVersionTable = new HashMap<String, Integer>() {
		private static final long serialVersionUID = -2398620174453025518L;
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

	private static final Pattern sVersion = Pattern.compile("Ver (\\d+)\\.");

	protected final LinkedHashMap<String, String> mStartQueue = new LinkedHashMap<String, String>();
	protected final LinkedHashMap<String, String> mEndQueue = new LinkedHashMap<String, String>();

	@Override
	String execute(InputStream in, OutputStream out, boolean inConfigMode) throws IOException, UnexpectedResponseException, TimeoutException {
		mStartQueue.clear();
		if (!inConfigMode) {
			mStartQueue.put("$$$", "CMD\r\n");
			mStartQueue.put("\r", "?\r\n");
		}
		mStartQueue.put("V\r", "**RESPONSE**");
		mEndQueue.clear();
		if (!inConfigMode) {
			mEndQueue.put("---\r", "END\r\n");
		}

		mIn = in;
		mOut = out;

		Map<String, Integer> table = isOldVersion(processQueue(mStartQueue)) ? sOldVersionTable : SetTransmitPower.sNewVersionTable;

		// The module answers with the four hex digits that SY set.
		LinkedHashMap<String, String> queue = new LinkedHashMap<String, String>();
		queue.put("GY\r", "**RESPONSE**");
		String code = processQueue(queue).trim().toLowerCase(Locale.US);

		processQueue(mEndQueue);

		Integer dbm = table.get(code);
		return dbm == null ? null : String.valueOf(dbm);
	}

	/**
	 * @param versionReply the module's reply to "V", e.g. "Ver 4.77 RN-42 01/05/10"
	 */
	boolean isOldVersion(String versionReply) {
		Matcher matcher = sVersion.matcher(versionReply);
		return matcher.find() && Integer.parseInt(matcher.group(1)) < 6;
	}
}
