/*
 * Reads the last stored trip from the printer. It sends one command, removes the echoed command
 * text from the reply, and puts the trip header in front.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

class StoredTrip extends CommandSequence {

	static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = -4953182350352436724L;
		{
			put(Commands.GET_STORED_TRIP, "**RESPONSE**");
		}
	};

	@Override
	String execute(InputStream in, OutputStream out, boolean inConfigMode) throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException {

		String reply = processQueue(sQueue, in, out);

		reply = stripEcho(reply, Commands.GET_STORED_TRIP);

		// The header is added so that new Trip(response) in Printer.onCommandResult can parse the
		// raw reply.
		return Trip.TRIP_HEADER + reply;
	}

}
