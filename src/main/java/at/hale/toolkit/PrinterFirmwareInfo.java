/*
 * Asks the printer for its firmware version and parses the binary reply into a firmware name, a
 * charset name and a release time. It validates the reply's three-byte header and minimum length,
 * then takes fixed offsets. The parsed values are returned as one newline-joined string that
 * Printer.onCommandResult splits again.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

class PrinterFirmwareInfo extends CommandSequence {

	static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 7120000008246225291L;
		{
			// The only command sent. A LinkedHashMap keeps commands in insertion order for
			// processQueue.
			put(Commands.GET_PRINTER_VERSION, "**RESPONSE**");
		}
	};

	/**
	 * Maps the first three characters of the firmware name to a Java charset name. Codes not
	 * listed give no charset.
	 */
	private static final Map<String, String> sCharset = new HashMap<String, String>() {
		private static final long serialVersionUID = 5299100738435628562L;
		{
			put("CZ0", "ISO-8859-2");
			put("GR0", "windows-1253");
			put("RS0", "windows-1251");
			put("TR0", "ISO-8859-9");
			put("LT0", "ISO-8859-13");
		}
	};

	private String mCharset;
	private String mName;
	private Calendar mReleaseDate;

	@Override
	String execute(InputStream in, OutputStream out, boolean inConfigMode) throws IOException, UnexpectedResponseException, TimeoutException {

		String reply = processQueue(sQueue, in, out);

		reply = stripEcho(reply, Commands.GET_PRINTER_VERSION);

		// Expected response: 0x04 0x21 (>= 0x13), then a 9 character name whose
		// first three characters select the charset, then day, month and a
		// two byte year.

		if (reply.length() < 3 || reply.charAt(0) != 0x04 || reply.charAt(1) != 0x21 || reply.charAt(2) < 0x13) {
			throw new UnexpectedResponseException(
				String.format("The command \"%s\" yielded an answer starting with \"%s\", but \"%s\" was expected!", Commands.GET_PRINTER_VERSION, new String(new byte[] { 0x04, 0x21, 0x13 }), reply.substring(0, Math.min(3, reply.length()))));
		}
		// Sixteen characters are required because the fields read below end at index 15.
		if (reply.length() < 16) {
			throw new UnexpectedResponseException(String.format("The command \"%s\" yielded an answer with length %d, but an aswer of at least length %d was expected!", Commands.GET_PRINTER_VERSION,
				reply.length(), 16));
		}
		// The name is the nine characters at indices 3 to 11.
		mName = reply.substring(3, 12);
		// A fixed time zone, together with zero milliseconds and the fixed time of day, gives the
		// same millisecond value for the same reply on every device.
		mReleaseDate = new GregorianCalendar(TimeZone.getTimeZone("Europe/Vienna"));
		mReleaseDate.set(Calendar.MILLISECOND, 0);
		// The year is built from two characters, high then low. For example, 0x01 then 0x02 gives
		// 0x0102 = 258.
		mReleaseDate.set((reply.charAt(14) << 8) & 0xFF00 | reply.charAt(15) & 0xFF, reply.charAt(13) - 0x01, reply.charAt(12), 12, 0, 0); // 12:00:00 on the day of release; the month in the response is 1-based
		String charsetCode = reply.substring(3, 6);
		// A null charset is sent as an empty line, which Printer turns back into a null Charset.
		mCharset = sCharset.get(charsetCode);
		// Line order must match the split in Printer.onCommandResult: name, charset name, then
		// epoch milliseconds.
		return mName + "\n" + (mCharset == null ? "" : mCharset) + "\n" + mReleaseDate.getTimeInMillis();
	}

	public String getName() {
		return mName;
	}

	/**
	 * @return The {@link Charset} of this firmware, or <code>null</code> if
	 *         unknown
	 */
	public Charset getCharset() {
		return mCharset == null ? null : Charset.forName(mCharset);
	}

	public Calendar getReleaseDate() {
		return mReleaseDate;
	}

}
