package at.hale.toolkit;

import android.bluetooth.BluetoothSocket;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: plays a HALE printer with an RN-42 Bluetooth module on the far end of
 * Robolectric's Bluetooth socket. It answers the printer's commands and the RN-42's commands
 * in command mode; every other byte is print data. received holds the commands and the chunks of
 * print data between them.
 */
class HalePrinterStandIn extends Thread {

	static final Charset BYTES = Charset.forName("ISO-8859-1");

	/** The printer's answers, to be changed by a test. */
	final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	final List<String> received = new CopyOnWriteArrayList<String>();
	final StringBuffer printed = new StringBuffer();

	private final InputStream mFromApp;
	private final OutputStream mToApp;
	private boolean mCommandMode = false;

	HalePrinterStandIn(BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = Shadows.shadowOf(socket);
		mFromApp = shadow.getOutputStreamSink();
		mToApp = shadow.getInputStreamFeeder();
		answers.put(Commands.GREET_PRINTER, "ML");
		answers.put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "1");
		answers.put(Commands.GET_PRINTER_VERSION, "\u0004!\u0013CZ0MCT06A\u000b\u0002\u0007\u00e1");
		answers.put(Commands.CHECK_PAPER, "\u0000");
		answers.put(Commands.GET_BUFFER_SIZE, "\u0014");
		answers.put(Commands.CLEAR_RX_BUFFER, "");
		setDaemon(true);
	}

	@Override
	public void run() {
		StringBuilder pending = new StringBuilder();
		StringBuilder chunk = new StringBuilder();
		try {
			while (!isInterrupted()) {
				if (mFromApp.available() <= 0) {
					Thread.sleep(2);
					continue;
				}
				String s = pending.append((char) mFromApp.read()).toString();
				if (mCommandMode ? s.endsWith("\r") : s.equals("$$$") || answers.containsKey(s)) {
					if (chunk.length() > 0) {
						received.add(chunk.toString());
						chunk.setLength(0);
					}
					answer(s);
					pending.setLength(0);
				} else if (!mCommandMode && !s.equals("\u0004") && !s.equals("$") && !s.equals("$$")) {
					// Print data: 0x04 is kept only before header, footer and graphics bytes.
					printed.append(s);
					chunk.append(s);
					pending.setLength(0);
				}
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
	}

	private void answer(String command) throws IOException {
		received.add(command);
		String answer;
		if (mCommandMode) {
			answer = module(command);
			// Leaving, a temporary baud rate and a reboot end command mode.
			mCommandMode = !command.equals("---\r") && !command.startsWith("U,") && !command.startsWith("R,");
		} else if (command.equals("$$$")) {
			answer = "CMD\r\n";
			mCommandMode = true;
		} else {
			answer = answers.get(command);
		}
		if (answer != null) {
			mToApp.write(answer.getBytes(BYTES));
		}
	}

	private static String module(String command) {
		if (command.equals("\r")) {
			return "?\r\n";
		} else if (command.equals("V\r")) {
			return "Ver 6.25 RN-42 08/01/12\r\r(c) Roving Networks";
		} else if (command.equals("GY\r")) {
			return "0010\r\n";
		} else if (command.matches("(S.|U),.*\r")) {
			return "AOK\r\n";
		} else if (command.equals("R,1\r")) {
			return "Reboot!\r\n";
		} else if (command.equals("---\r")) {
			return "END\r\n";
		}
		return null;
	}
}
