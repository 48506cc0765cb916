package at.hale.toolkit;

import android.os.SystemClock;
import android.text.TextUtils;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeoutException;

/**
 * Command used to send {@link PrintJob}s to a printer.
 * 
 */
class Print extends TurnOffEcho {
	/**
	 * Milliseconds, read once when the class loads; acquirePrinter converts it to nanoseconds for
	 * its XON deadline.
	 */
	private final static long XON_TIMEOUT = Settings.getInt("printer_xon_timeout");

	/**
	 * Bytes per second assumed for the link; calcDelay turns it into a wait, e.g. 60 bytes take
	 * 400 ms.
	 */
	private final static double BPS = 150.0;

	// firmware released before this date needs an extra delay after a header or footer
	private static final Calendar FIXED_FIRMWARE_VERSION = new GregorianCalendar(2016, 1, 11); 
	
	/**
	 * Each map pairs a command with the response handed to processQueue; LinkedHashMap keeps the
	 * commands in insertion order.
	 */
	private static final LinkedHashMap<String, String> sCheckPaperQueue = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 1924091885753553075L;
		{
			put(Commands.CHECK_PAPER, "**RESPONSE**1");
		}
	};
	
	private final static LinkedHashMap<String, String> sClearRxBufferQueue = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = -2080257223407344533L;
		{
			put(Commands.CLEAR_RX_BUFFER, "");
		}
	};

	private final static LinkedHashMap<String, String> sGetBufferSizeQueue = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = -5561314327847702617L;
		{
			put(Commands.GET_BUFFER_SIZE, "**RESPONSE**1");
		}
	};

	private final PrintJob mJob;

	Print(PrintJob job) {
		this.mJob = job;
	}

	/**
	 * Sends the job chunk by chunk: check paper, ask for the buffer size, fill at most that many
	 * bytes without splitting a HALE or ESCAPE sequence, write, then sleep for the estimated
	 * transmission time.
	 */
	@Override
	String execute(InputStream in, OutputStream out, boolean checkEcho) throws IOException, UnexpectedResponseException,
			TimeoutException, PrinterOutOfPaperException {
		super.execute(in, out, checkEcho);
				
		PrinterFirmwareInfo firmwareInfo = new PrinterFirmwareInfo();
		firmwareInfo.execute(in, out, false);
		Charset charset = firmwareInfo.getCharset();
		// GregorianCalendar months are zero-based, so the month argument 1 in
		// FIXED_FIRMWARE_VERSION is the second month.
		boolean oldFirmware = firmwareInfo.getReleaseDate().before(FIXED_FIRMWARE_VERSION);

		// getQueue builds a new list on every call and this loop consumes it, so a run that throws
		// leaves the job unchanged and a retry starts from its first byte.
		LinkedList<Integer> queue = mJob.getQueue(charset);

		int delayed = 0;

		while (queue.size() > 0) {
			checkPaper();

			int bufferSize = -1;
			// A timed-out size query is answered by acquirePrinter; when it has already sent the
			// head byte itself, that byte is removed so it is not sent twice.
			while (bufferSize < 0) {
				try {
					bufferSize = getBufferSize();
				} catch (TimeoutException e) {
					if (acquirePrinter(queue.get(0))) {
						queue.poll();
					}
				}
			}

			boolean graphics = false;
			// number of graphics bytes still to be passed through unchanged
			int except = 0;
			int header = 0;

			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// i counts bytes placed in buf; bufferSize may shrink inside the loop to end the chunk
			// early.
			for (int i = 0; i < bufferSize && queue.size() > 0;) {
				int datum = queue.poll();
				
				// fill serial data
				if (except > 0) {
					except--;
				} else if (datum == PrintJob.HALE || datum == PrintJob.ESCAPE) {
					// test size
					if (queue.size() < 1) {
						// pause the printing, so a new buffer size can be
						// obtained
						break;
					}
					// Slots left after this marker. With fewer than two, the marker goes back to
					// the queue so the sequence starts the next chunk instead of being split.
					int free = bufferSize - i - 1;
					if (free < 2) {
						queue.addFirst(datum);
						break;
					}

					// Only the byte after the marker is tested. The chunk then ends right after
					// that byte: with i = 10, bufferSize becomes 12. header feeds the extra delay
					// for old firmware.
					if (queue.get(0) == PrintJob.HEADER.codePointAt(1)
							|| queue.get(0) == PrintJob.FOOTER.codePointAt(1)) {
						// a header or footer ends this chunk
						bufferSize = i + 2;
						header++;
					} else if (queue.get(0) == PrintJob.GRAPHICS_LINE.codePointAt(1)) {
						// After the marker the queue must still hold the second byte, length, both
						// offsets and the mode; with fewer than six left, the rest of the job is
						// dropped and the loop ends.
						if (queue.size() < 6) {
							queue.clear();
							break;
						}
						// Second byte, length, two offsets and mode are five bytes, plus the data:
						// 48 data bytes give except = 53, and free must then be at least 54.
						except = queue.get(1) + 5;
						// test size
						free = bufferSize - i - 1;
						if (free < except + 1) {
							// delayed counts chunks a graphics line did not fit into. It is reset
							// only when a line fits, so once it passes 5, every line that does not
							// fit is dropped whole, marker included, on its first attempt.
							if (delayed > 5) {
								// give up on this graphics line after too
								// many retries
								for (int j = 0; j < except; j++) {
									queue.poll();
								}
								break;
							} else {
								// The marker goes back so the line leads the next chunk, which is
								// sized by a fresh query.
								queue.addFirst(datum);
								delayed++;
								break;
							}
						} else {
							delayed = 0;
						}
						// Graphics chunks skip the fixed 50 ms in calcDelay.
						graphics = true;
					}
				}
				

				// ByteArrayOutputStream keeps only the low 8 bits, so a sign-extended byte such as
				// -1 is sent as 0xff.
				buf.write(datum);
				i++;
			}

			byte[] data = buf.toByteArray();
			log(data);
			int dataSent = data.length;
			
			mOut.write(data);
			// The extra 2500 ms applies only to old firmware and only when this chunk ended on a
			// header or footer.
			SystemClock.sleep(calcDelay(dataSent, oldFirmware && header > 0, graphics));
		}

		return mJob.getId();
	}

	
	
	/**
	 * Acquires the {@link Printer} by sending a command byte and waiting for
	 * it to answer with XON if it answered with XOFF.
	 * 
	 * @return <code>true</code> if the command byte needs to be removed from
	 *         the queue of the {@link PrintJob}
	 * 
	 * @throws IOException
	 * @throws TimeoutException
	 * @throws UnexpectedResponseException
	 */
	private boolean acquirePrinter(int commandByte) throws IOException, TimeoutException, UnexpectedResponseException {
		boolean removeCommand = true;
		// escape and hale bytes start sequences, so a CR is sent instead and
		// the byte stays in the queue
		switch (commandByte) {
		case PrintJob.ESCAPE:
		case PrintJob.HALE:
			commandByte = PrintJob.CR;
			removeCommand = false;
			break;
		default:
			break;
		}
		mOut.write(commandByte);
		// One byte at BPS: (int) (1 / 150.0 * 1000) = 6 ms, plus 50 ms.
		SystemClock.sleep(calcDelay(1, false, false));
		String oneByte = null;
		try {
			oneByte = read(1);
		} catch (TimeoutException e) {
			// ignoring the timeout exception and checking for null instead
			// just makes the logic more readable...
		}

		// printer was ready and did not answer
		if (TextUtils.isEmpty(oneByte)) {
			return removeCommand;
		}
		if (!oneByte.equals(Commands.RES_XOFF)) {
			throw new UnexpectedResponseException(String.format(
					"Could not acquire printer! Printer answered with 0x%x, but was expected to answer with 0x%x or not at all!",
					(int) oneByte.charAt(0), (int) Commands.RES_XOFF.charAt(0)));
		}

		// printer is busy, wait for XON
		String response = null;
		long end = System.nanoTime() + (XON_TIMEOUT * 1000000L);
		// Runs at least once, even with a zero timeout. Bytes other than XON are skipped with a 50
		// ms pause, and response keeps the last byte read.
		do {
			try {
				response = read(1);
				if (response.equals(Commands.RES_XON)) {
					break;
				}
				SystemClock.sleep(50);
			} catch (TimeoutException e) {
				// checking for null or an empty string afterwards
			}
		} while (System.nanoTime() < end);

		if (TextUtils.isEmpty(response)) {
			// printer is truly busy
			throw new TimeoutException("Could not acquire printer! Printer is busy!");
		}

		// Reached when the deadline passed and the last byte read was not XON.
		if (!response.equals(Commands.RES_XON)) {
			throw new UnexpectedResponseException(String.format(
					"Could not acquire printer! Printer answered with 0x%x, but was expected to answer with 0x%x!",
					(int) response.charAt(0), (int) Commands.RES_XON.charAt(0)));
		}
		return removeCommand;
	}

	/**
	 * Checks if the {@link Printer} has enough paper.
	 * 
	 * @throws IOException
	 * @throws UnexpectedResponseException
	 * @throws TimeoutException
	 * @throws PrinterOutOfPaperException
	 */
	private void checkPaper() throws IOException, UnexpectedResponseException, TimeoutException,
			PrinterOutOfPaperException {
		// Only the first character of the response is used.
		int res = processQueue(sCheckPaperQueue).charAt(0);

		// if bit 3 is 1, the printer is out of paper
		if ((res & (1 << 3)) > 0) {
			// The receive buffer is cleared before the exception leaves execute; the rest of the
			// queue is not sent.
			processQueue(sClearRxBufferQueue);
			throw new PrinterOutOfPaperException();
		}
	}

	/**
	 * Queries the {@link Printer} to find out how many bytes it is willing to
	 * accept at a time. Only 80% of the received length is used.
	 * 
	 * @return the number of bytes to send at a time
	 * @throws IOException
	 * @throws UnexpectedResponseException
	 * @throws TimeoutException
	 */
	private int getBufferSize() throws IOException, UnexpectedResponseException, TimeoutException {
		// The first character's code is the size, cut to 80% and truncated: 99 gives 79 and 1
		// gives 0. A size of 0 sends an empty chunk, and the next pass queries again.
		double d = processQueue(sGetBufferSizeQueue).codePointAt(0);
		return (int) (0.8 * d);
	}

	/*-########################################################################################
	 * Helper methods
	 * ########################################################################################*/
	/**
	 * Calculates the time to wait after sending data to the printer: the
	 * transmission time at {@link #BPS}, plus 50ms unless graphics were sent,
	 * plus 2500ms if a redundant delay is requested.
	 * 
	 * @param transmissionLength
	 *            number of bytes sent
	 * @return delay in milliseconds to sleep the Thread
	 */
	static int calcDelay(int transmissionLength, boolean redundantDelay, boolean graphics) {
		// 60 bytes of text give 50 + 400 = 450 ms, or 2950 ms with redundantDelay, or 400 ms as
		// graphics. The int cast drops fractions.
		int delay = 0;
		if(!graphics){
			delay=50;
		}
		
		delay += (int) (transmissionLength / BPS * 1000);

		if (redundantDelay) {
			delay += 2500;
		}

		return delay;
	}

	private static void log(byte[] data) {

		// only at the most verbose log level
		if (Log.getLogLevel() == 2) {
			String[] s = new String[data.length];
			for (int i = 0; i < data.length; i++) {
				// Masking prints bytes unsigned: -1 becomes ff.
				s[i] = String.format("%02x", data[i] & 0xff);
			}
			Log.v("Payload: %s", Arrays.toString(s));
		}
	}

}
