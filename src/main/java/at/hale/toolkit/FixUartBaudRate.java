/*
 * Sets the device's UART to 2400 or 1200 baud with no parity. Unless printing to the standard
 * machine, it first enters command mode. Each step must get its exact reply or processQueue
 * throws.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

class FixUartBaudRate extends CommandSequence
{
	enum BaudRate {BAUD_1200N, BAUD_2400N};
	
	private final LinkedHashMap<String, String> mQueue = new LinkedHashMap<String, String>();
	private final BaudRate mBaudRate;
	
	FixUartBaudRate(BaudRate requestedBaudRate)
	{
		leavesCommandMode = true;
		
		mBaudRate = requestedBaudRate;
	}
	
	@Override
	String execute(InputStream in, OutputStream out, boolean printToStandardMachine) throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException
	{
		// Cleared so that repeated execute calls do not reuse earlier entries.
		mQueue.clear();
		
		if(!printToStandardMachine)
		{
			//Enter command mode
			mQueue.put("$$$", "CMD\r\n");
			mQueue.put("\r", "?\r\n");
		}
		
		switch(mBaudRate)
		{
		case BAUD_2400N:
			mQueue.put("U,2400,N\r", "AOK\r\n");
			break;
		case BAUD_1200N:
		// Any value other than BAUD_2400N falls through to 1200 baud.
		default:
			mQueue.put("U,1200,N\r", "AOK\r\n");
			break;
		}
		
		// No entry uses the response marker, so this returns null.
		return processQueue(mQueue, in, out);
	}
}
