/*
 * Plays the device side of a socket in tests: each queued command is answered one character per
 * read() call, from a table of fixed replies, a regex match for power commands, or test data
 * queued as a marker. Setters replace table entries to change device state, and listeners are told
 * when echo is turned off or a power command arrives. Only single-byte read and available work;
 * the bulk read, mark, reset, skip and close methods throw.
 */
package at.hale.toolkit.test;

import at.hale.toolkit.Commands;
import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MockInputStream extends InputStream {

	/**
	 * Queue marker whose answer is the current value of rawData.
	 */
	public static final String SEND_DATA = "test-SEND_DATA";
	/**
	 * Answer that read() swaps for the current power plus "\r\n", so later setPower calls show up
	 * in replies.
	 */
	private static final String CURRENT_POWER = "**CURRENT_POWER**";
	private static final String EMPTY_TRIP_STORE = new String(new int[] { 0x17, 0x17, 0x17, 0x17, 0x17, 0x17, 0x17,
			0x17, 0x17, 0x17, 0x17, 0x17, 0x17, 0x17, 0x17, 0x17, 0x17, 0x17, 0x17, 0xE7 }, 0, 20);
	public String rawData = "1234567890123456789012";
	private final LinkedList<String> mCommandQueue;
	public OnEchoChangeListener elistener;
	public OnPowerChangeListener pListener;

	private String mPower = "4";
	/**
	 * Maps a command to its reply; when no key equals the command, keys are tried as regular
	 * expressions and the first group of a match becomes the new power.
	 */
	private final Map<String, String> mAnswers = new HashMap<String, String>() {

		private static final long serialVersionUID = -6180432821125854296L;

		{
			put("$$$", "CMD\r\n");
			put("", String.valueOf(new char[] {}));
			put("", "Ver 4.77 RN-42 01/05/10\r\r(c) Roving Networks");
			put("", CURRENT_POWER);
			// Matches SY, four hex digits and a carriage return; the digits become the power value
			// and the reply is empty.
			put("SY,([\\dabcdefABCDEF]{4})\r", "");
			put("", "Reboot!\r\n");
			put("\r", "?\r\n");
			put("", "");
			put("", "");
			put("", "");
			put("---\r", "END\r\n");
			put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "1");
			put(Commands.GET_STORED_TRIP, EMPTY_TRIP_STORE);
			put(Commands.GREET_PRINTER, "");
			put(Commands.GET_PRINTER_VERSION, new String(new char[] { 0x04, '!', 0x13, '0', '0', '0', 'H', 'T', 'P',
					'D', '3', '2', 0x1B, 0x03, 0x07, 0xDE, 0x03, 0x01, 'Y', 0, 0, 0 }));
			put(Commands.CHECK_PAPER, new String(new char[] { 0x03 }));
			put(Commands.GET_BUFFER_SIZE, new String(new char[] { '*' }));
		}
	};

	/**
	 * Commands repeated back ahead of their reply while echo is on.
	 */
	private final List<String> mShallEcho = new ArrayList<String>() {

		private static final long serialVersionUID = -6677241649439691710L;

		{
			add(Commands.GET_TAXI_STATUS_VIA_PRINTER);
			add(Commands.GET_STORED_TRIP);
			add(Commands.GREET_PRINTER);
			add(Commands.GET_PRINTER_VERSION);
			add(Commands.CHECK_PAPER);
			add(Commands.GET_BUFFER_SIZE);
		}
	};

	private boolean mEcho;
	/**
	 * Index of the last character served for the command at the queue head, or -1 before the
	 * first.
	 */
	private int lastResponse;

	public MockInputStream(LinkedList<String> commandQueue) {
		mEcho = false;
		lastResponse = -1;
		mCommandQueue = commandQueue;
	}

	/**
	 * Counts queued commands, not characters, so a nonzero value means at least one reply is
	 * pending.
	 */
	@Override
	public int available() {
		return mCommandQueue.size();
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void mark(int readlimit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean markSupported() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int read() throws IOException {
		if (mCommandQueue.size() > 0) {
			String seq = mCommandQueue.getFirst();
			// Decided before the command is handled, from the echo flag as it was.
			boolean shallEcho = mEcho && mShallEcho.contains(seq);
			String response = null;
			if (seq.equals(Commands.TURN_OFF_ECHO)) {
				mEcho = false;
				response = Commands.RES_TURN_OFF_ECHO;
				if (elistener != null) {
					elistener.onEchoChange(mEcho);
				}
			} else if (seq.equals(SEND_DATA)) {
				response = rawData;
			} else if (!mAnswers.containsKey(seq)) {
				// Not a one-to-one mapping of command and answer.
				// Maybe it's a power setting.
				for (String pat : mAnswers.keySet()) {
					Pattern p = Pattern.compile(pat);
					Matcher m = p.matcher(seq);
					if (m.matches()) {
						mPower = m.group(1).replaceAll("", "");
						response = mAnswers.get(pat);
						if (pListener != null) {
							pListener.onPowerChange(mPower);
						}
						break;
					}
				}
				if (response == null) {
					Log.d("Unknown command \"%s\" to mock! Assume printing.", seq);
					response = "";
				}
			} else {
				response = mAnswers.get(seq);
			}

			if (response.equals(CURRENT_POWER)) {
				response = mPower + "\r\n";
			}
			// Worked example: with echo on, an echoed two-character command "AB" answered "1"
			// gives length 3 and reads return 'A', 'B', '1'; the third read sees lastResponse 2 >=
			// 2, so the command is removed and the index reset. An empty reply without echo
			// returns -1 on the first read and is removed at once.
			lastResponse++;
			int length = response.length();
			length += (shallEcho) ? seq.length() : 0;
			boolean lastChar = lastResponse >= length - 1;
			int chInt = (lastResponse >= length) ? -1 : ((shallEcho) ? ((lastResponse >= seq.length()) ? response
					.charAt(lastResponse - seq.length()) : seq.charAt(lastResponse)) : response.charAt(lastResponse));
			// Removing only after the last character keeps the command at the head so the next
			// read continues the same reply.
			if (lastChar) {
				mCommandQueue.removeFirst();
				lastResponse = -1;
			}
			Log.d("Responded with 0x%02x/%s for command \"%s\".", chInt,
					(chInt > 31 && chInt < 127) ? new String(new int[] { chInt }, 0, 1) : ".", seq);
			return chInt;
		}
		return -1;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void reset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long skip(long byteCount) {
		throw new UnsupportedOperationException();
	}

	public void setOldFirmware(boolean oldFw) {
		if (oldFw) {
			mAnswers.put("", "Ver 4.77 RN-42 01/05/10\r\r(c) Roving Networks");
		} else {
			mAnswers.put("", "Ver 6.25 RN-42 08/01/12\r\r(c) Roving Networks");
		}
	}

	public void setPower(String p) {
		mPower = p;
	}

	/**
	 * Sets the status reply: nothing for UNKNOWN, otherwise 1, 2 or 3.
	 */
	public void setTaxiStatus(HaleDevice.Status status) {
		switch (status) {
		case UNKNOWN:
			mAnswers.put("", new String(new char[] {}));
			mAnswers.put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "");
			break;
		case FOR_HIRE:
			mAnswers.put("", new String(new char[] {}));
			mAnswers.put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "1");
			break;
		case HIRED:
			mAnswers.put("", new String(new char[] {}));
			mAnswers.put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "2");
			break;
		case STOPPED:
			mAnswers.put("", new String(new char[] {}));
			mAnswers.put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "3");
			break;
		}
	}

	/**
	 * Rebuilds the printer version reply with the charset name spliced in ahead of a fixed tail.
	 */
	public void setPrinterCharset(String charsetName) {
		mAnswers.put(
				Commands.GET_PRINTER_VERSION,
				new String(new char[] {}) + charsetName
						+ new String(new char[] { 'H', 'T', 'P', 'D', '3', '2', 0x1B, 0x03, 0x07, 0xDE, 0x03, 0x01, 'Y',
								0, 0, 0 }));
	}

	public void setEcho(boolean echo) {
		mEcho = echo;
	}

	public void setOutOfPaper(boolean noPaper) {
		mAnswers.put(Commands.CHECK_PAPER, new String((noPaper) ? new char[] {} : new char[] {}));
	}

	/**
	 * Null restores the empty trip store reply.
	 */
	public void setStoredTrip(String storedTrip) {
		mAnswers.put(Commands.GET_STORED_TRIP, (storedTrip == null) ? EMPTY_TRIP_STORE : storedTrip);
	}

	public interface OnEchoChangeListener {
		void onEchoChange(boolean mEcho);
	}

	public interface OnPowerChangeListener {
		void onPowerChange(String mPower);
	}
}
