/*
 * Base for scripted exchanges with a serial device over a pair of streams. A subclass fills an
 * insertion-ordered map of command to expected reply and passes it with the streams to
 * processQueue, which keeps the streams in fields. processQueue writes each command and reads the
 * reply with the polling read. It then either compares the reply exactly or, for a **RESPONSE**
 * marker, keeps it as the value returned. The static helpers strip an echoed command and hex-dump
 * traffic at log level 2.
 */
package at.hale.toolkit;

import android.os.SystemClock;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class CommandSequence
{
	/**
	 * Flags that subclasses set in their constructors; FixUartBaudRate sets leavesCommandMode.
	 */
	boolean triggersReboot = false;
	boolean staysInCommandMode = false;
	boolean leavesCommandMode = false;
	
	/**
	 * Matches the whole expected value, so "**RESPONSE**12" gives group 1 "12" and "**RESPONSE**"
	 * gives an empty group.
	 */
	private static final Pattern sResponseMarker = Pattern.compile("^\\*\\*RESPONSE\\*\\*(\\d*)$", Pattern.CASE_INSENSITIVE);
	/**
	 * Milliseconds, since read() multiplies it into nanoseconds; fetched once when the class
	 * loads.
	 */
	private static final long READ_COMMAND_TIMEOUT = Settings.getLong("read_command_timeout");
	
	abstract String execute(InputStream in, OutputStream out, boolean printToStandardMachine) throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException;
	
	protected InputStream mIn;
	protected OutputStream mOut;
	
	static String read(InputStream in, long timeout, int expectedAnswerLength) throws IOException, TimeoutException
	{
		StringBuilder stringBuilder = new StringBuilder();
	
		int read, readChars = 0;
		// With a timeout of 2000 ms the loop sleeps 20 ms per empty poll and gives up
		// 2,000,000,000 ns after the last byte seen.
		long checkPeriod = timeout/100;
		long maxWait = 1000000 * timeout;
		long timeOutTime = System.nanoTime() + maxWait;
			
		stuff: while(true)
		{
			if(in.available() > 0)
			{
				inner: while(true)
				{
					if((read = in.read()) > -1)
					{
						readChars++;
						// Each byte becomes one char with no charset decoding, so replies are
						// compared byte for byte.
						stringBuilder.append((char) read);
					}
						
					if(expectedAnswerLength != 0 && readChars >= expectedAnswerLength)
					{
						break stuff;
					}
					else if(in.available() <= 0)
					{
						break inner;
					}
				}
				
				// The deadline restarts after every burst of data, so the timeout bounds the
				// silence between bytes, not the whole read.
				timeOutTime = System.nanoTime() + maxWait;
			}
			else
			{
				if(System.nanoTime() > timeOutTime)
				{
					//We have timed out!
					if(expectedAnswerLength != 0)
					{
						throw new TimeoutException("Response took too long!");
					}
					else
					{
						//If the answer length is not specified, this is not an error.
						break stuff;
					}
				}
				
				//Wait for the answer to come
				SystemClock.sleep(checkPeriod);
			}
		}
		log(stringBuilder.toString(), true);
		
		return stringBuilder.toString();
	}
	
	protected String read(int expectedAnswerLength) throws IOException, TimeoutException
	{
		return read(mIn, READ_COMMAND_TIMEOUT, expectedAnswerLength);
	}
	
	protected static String stripEcho(String response, String command)
	{
		// Example: response "$$$CMD" with command "$$$" yields "CMD"; a response that does not
		// start with the command comes back unchanged.
		if(response.length() >= command.length() && response.substring(0, command.length()).equals(command))
		{
			return response.substring(command.length());
		}
		
		return response;
	}
	
	protected static void log(String message, boolean response)
	{
		if(Log.getLogLevel() == 2)
		{
			StringBuilder hextx = new StringBuilder();
			StringBuilder txt = new StringBuilder();
		
			if(message == null) message = "";
		
			if(message.length() > 0)
			{
				char currentChar;
				for(int i = 0; i < message.length(); i++)
				{
					currentChar = message.charAt(i);
					hextx.append(String.format("%02x ", (int) currentChar));
					// Example: "CMD\r\n" logs "43 4d 44 0d 0a | CMD..", the trailing space of the
					// hex part becoming the separator.
					txt.append((int) currentChar >= 0x20 && (int) currentChar <= 0x7E ? currentChar : ".");
				}
				hextx.replace(hextx.length() - 1, hextx.length(), " | ");
				hextx.append(txt);
			}
		
			Log.v("%s %2d bytes: %s", response ? "Read " : "Write", message.length(), hextx.toString());
		}
		
	}
	
	protected String processQueue(LinkedHashMap<String, String> queue) throws IOException, UnexpectedResponseException, TimeoutException
	{
		int expectedAnswerLength = 0;
		String response, lastResponse = null;
		Matcher matcher;
		
		// Keys run in insertion order; because they are map keys, a command put twice is sent once
		// with the last expected value.
		for(String command : queue.keySet())
		{
			log(command, false);
			mOut.write(command.getBytes());
					
			// Without a marker the reader stops after exactly as many chars as the expected reply,
			// e.g. 5 for "CMD\r\n".
			expectedAnswerLength = queue.get(command).length();
			
			matcher = sResponseMarker.matcher(queue.get(command));
			if(matcher.matches()) //Marker: **RESPONSE** followed by optional digits
			{
				//Use the length given by the marker; zero means the length is not checked
				String numDigits = matcher.group(1);
				if(numDigits != null && numDigits.length() > 0)
				{
					expectedAnswerLength = Integer.valueOf(numDigits);
				}
				else
				{
					expectedAnswerLength = 0;
				}
			}
			
			response = read(expectedAnswerLength);
			
			if(matcher.matches())
			{
				lastResponse = response;
			
				if(expectedAnswerLength > 0 && lastResponse.length() != expectedAnswerLength)
				{
					throw new UnexpectedResponseException(String.format("The command \"%s\" yielded an answer with length %d, but an aswer of length %d was expected!", new String(command), lastResponse.length(), expectedAnswerLength));
				}
				
				//Do not compare response in this case.
			}
			else if(!queue.get(command).equals(response))
			{
				throw new UnexpectedResponseException(String.format("The command \"%s\" yielded the answer \"%s\", when \"%s\" was expected!.", new String(command), response, queue.get(command)));
			}
		}
		
		// Null when no entry used the marker.
		return lastResponse;
	}
	
	protected String processQueue(LinkedHashMap<String, String> queue, InputStream in, OutputStream out) throws IOException, UnexpectedResponseException, TimeoutException
	{
		// processQueue(queue) and read(int) use these fields, so this overload must run before
		// them.
		mIn = in;
		mOut = out;
		
		return processQueue(queue);
	}
}
