/*
 * Runs the printer handshake that makes sure command echo is off. It optionally leaves command
 * mode, then greets the printer up to twice until a reply contains "ML". It sends the echo-off
 * command only when the reply shows that the greeting was echoed back. Each step is a one-entry
 * command-and-reply queue passed to the inherited processQueue.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

class TurnOffEcho extends CommandSequence {
	private static final String EXPECTED_RESPONSE = "ML";

	private static final LinkedHashMap<String, String> sLeaveCommandModeQueue = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 997890464089832314L;

		{
			put("---\r", "END\r\n");
		}
	};

	private static final LinkedHashMap<String, String> sGreetPrinterQueue = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 997890464089832314L;

		{
			put(Commands.GREET_PRINTER, "**RESPONSE**");
		}
	};

	private static final LinkedHashMap<String, String> sTurnOffEchoQueue = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = -545971974530355271L;

		{
			put(Commands.TURN_OFF_ECHO, Commands.RES_TURN_OFF_ECHO);
		}
	};

	/**
	 * Sets the inherited leavesCommandMode flag for every instance.
	 */
	TurnOffEcho() {
		leavesCommandMode = true;
	}

	@Override
	String execute(final InputStream in, final OutputStream out, final boolean needLeaveCommandMode) throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException {
		String res;
		// The streams are stored in the inherited fields before any queue is processed.
		mIn = in;
		mOut = out;

		if(needLeaveCommandMode)
			processQueue(sLeaveCommandModeQueue);

		res = "";
		// Two attempts; a reply containing the text ends the loop early, and if both fail, the
		// exception below reports the second reply.
		for(int turn=0; turn<2; turn++) {
			res = processQueue(sGreetPrinterQueue);
			if(res.contains(EXPECTED_RESPONSE))
				break;
		}
		if(!res.contains(EXPECTED_RESPONSE))
			throw new UnexpectedResponseException(String.format("The command \"%s\" yielded the answer \"%s\", when \"%s\" was expected!.", Commands.GREET_PRINTER, res, EXPECTED_RESPONSE));

		// Printer still echoes the command, so echo has to be turned off
		if(res.equals(Commands.GREET_PRINTER + EXPECTED_RESPONSE))
			processQueue(sTurnOffEchoQueue);

		// Always null; success shows only in the absence of an exception.
		return null;
	}

}
