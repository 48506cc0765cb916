package at.hale.toolkit;

/**
 * The printer's command strings and the fixed replies the toolkit expects.
 *
 * Each request is the HALE control byte 0x04 and a letter. PrintJob keeps 0x04 in print data
 * only before '0' (header), '1' (footer) and 0x18 (graphics), so a request can never be taken
 * for print data. Replies: GREET_PRINTER gets "ML", GET_TAXI_STATUS_VIA_PRINTER "1" (for hire),
 * "2" (hired), "3" (stopped) or nothing, GET_STORED_TRIP the 22-byte trip record without its
 * 0x04 0x0B header, GET_PRINTER_VERSION 0x04 0x21 0x13, a 9-character name, day, month and a
 * two-byte year, CHECK_PAPER one byte with bit 3 set when out of paper, GET_BUFFER_SIZE one byte
 * (the free buffer), CLEAR_RX_BUFFER nothing, TURN_OFF_ECHO RES_TURN_OFF_ECHO. A busy printer
 * answers a data byte with XOFF and sends XON when it is ready again.
 */
public class Commands {

	public static final String GREET_PRINTER = "\u0004G";

	public static final String TURN_OFF_ECHO = "\u0004E";

	public static final String RES_TURN_OFF_ECHO = "OK";

	public static final String GET_TAXI_STATUS_VIA_PRINTER = "\u0004S";

	public static final String GET_STORED_TRIP = "\u0004T";

	public static final String GET_PRINTER_VERSION = "\u0004V";

	public static final String CHECK_PAPER = "\u0004P";

	public static final String GET_BUFFER_SIZE = "\u0004B";

	public static final String CLEAR_RX_BUFFER = "\u0004C";

	public static final String RES_XON = "\u0011";

	public static final String RES_XOFF = "\u0013";
}
