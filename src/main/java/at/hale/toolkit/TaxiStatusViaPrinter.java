package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Asks the printer for the taximeter's status and returns the name of a HaleDevice.Status.
 */
class TaxiStatusViaPrinter extends CommandSequence {

	static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 6217052935126467291L;
		{
			put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "**RESPONSE**");
		}
	};

	@Override
	String execute(InputStream in, OutputStream out, boolean inConfigMode) throws IOException, UnexpectedResponseException, TimeoutException {
		String reply = stripEcho(processQueue(sQueue, in, out), Commands.GET_TAXI_STATUS_VIA_PRINTER);

		// "1" for hire, "2" hired, "3" stopped; anything else, such as no answer, is unknown.
		if (reply.equals("1")) {
			return HaleDevice.Status.FOR_HIRE.name();
		} else if (reply.equals("2")) {
			return HaleDevice.Status.HIRED.name();
		} else if (reply.equals("3")) {
			return HaleDevice.Status.STOPPED.name();
		}
		return HaleDevice.Status.UNKNOWN.name();
	}
}
