/*
 * Exchanges short text commands with a device. startComm and endComm send fixed start and end
 * commands through the stored callback. processTraffic decodes incoming bytes into the instance
 * field trafficQueue and then parses its space-separated pieces. Each 13-character piece starting
 * with "AT" sets the meter to Hired or ForHire and is answered with "OK" through the callback.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.util.Log;

import java.nio.charset.Charset;

public class NetCabProtocol extends BaseProtocol {

	/**
	 * Used by startComm, endComm and processMessage to send bytes out.
	 */
	private BaseProtocolInterface callback;

	private static final String TAG = "NetCabProtocol";
	private static int STATUS_METER = 6;
	private static String ENCODING = "UTF-8";
	private static String DELIMETER = " ";
	private static String ACK = "OK";
	private static String RECEIVED_STATUS_PREFIX = "AT";
	private static String START_COMMUNICATION = "AT&1000";
	private static String END_COMMUNICATION = "AT&0000";
	private static int STATUS_STANDBY = 7;
	private static int STATUS_CONTACT = 8;
	private static int STATUS_ENGINE = 9;
	private static int STATUS_BATTERY = 10;
	private static int STATUS_BT_STANDBY = 11;
	private static int FULL_STATUS_LENGTH = 13;

	public NetCabProtocol(BaseProtocolInterface callback) {
		Log.d(TAG, "NetCabProtocol");
		this.protocolDirection = 1;
		this.connectionType = 0;

		this.callback = callback;
	}

	@Override
	public byte[] sendAck() {
		// "OK" in UTF-8, the same text that processMessage strips from incoming data.
		return ACK.getBytes(Charset.forName(ENCODING));
	}

	@Override
	public byte[] startComm() {
		callback.sendCommand(START_COMMUNICATION.getBytes(Charset.forName(ENCODING)));
		return null;
	}

	@Override
	public byte[] endComm() {
		callback.sendCommand(END_COMMUNICATION.getBytes(Charset.forName(ENCODING)));
		return null;
	}

	@Override
	public boolean hasStartCommand() {
		return true;
	}

	@Override
	public void sendCommand(byte[] data) {

	}

	private String trafficQueue = "";

	// 11 09 09 09 04 4A 2A20 09 09 09 04 4A 2A20 2A20 2A 20 0D

	// 11 09 09 09 04 4A 2A20 09 09 09 04 4A 2900 0000 00 00 0D

	@Override
	public void processTraffic(byte[] data, int size) {

		// Bounded by both size and the array length. Digits, A, T, &, O, K and space are kept
		// as-is, and every other byte, CR included, becomes 'X'.
		for (int i = 0; i < size && i < data.length; i++) {

			if (data[i] == 48) {
				trafficQueue += "0";
			} else if (data[i] == 49) {
				trafficQueue += "1";
			} else if (data[i] == 50) {
				trafficQueue += "2";
			} else if (data[i] == 51) {
				trafficQueue += "3";
			} else if (data[i] == 52) {
				trafficQueue += "4";
			} else if (data[i] == 53) {
				trafficQueue += "5";
			} else if (data[i] == 54) {
				trafficQueue += "6";
			} else if (data[i] == 55) {
				trafficQueue += "7";
			} else if (data[i] == 56) {
				trafficQueue += "8";
			} else if (data[i] == 57) {
				trafficQueue += "9";
			} else if (data[i] == 65) {
				trafficQueue += "A";
			} else if (data[i] == 84) {
				trafficQueue += "T";
			} else if (data[i] == 38) {
				trafficQueue += "&";
			} else if (data[i] == 79) {
				trafficQueue += "O";
			} else if (data[i] == 75) {
				trafficQueue += "K";
			} else if (data[i] == 32) {
				trafficQueue += " ";
			} else {
				trafficQueue += "X";
			}
		}

		Log.d(TAG, "PRE: ." + trafficQueue + ".");
		processMessage();
		Log.d(TAG, "POS: ." + trafficQueue + ".");
	}
	
	private void processMessage() {
		// Strips every "OK" first, so acknowledgements in the stream never form messages.
		trafficQueue = trafficQueue.replaceAll(ACK, "");

		String[] trafficSet2 = trafficQueue.split(DELIMETER);

		for (String message : trafficSet2) {
			// Removes the piece together with the space after it, so a last piece with no
			// following space stays queued for the next call. No regex escaping is needed, since
			// the queue holds only letters, digits, '&' and spaces.
			trafficQueue = trafficQueue.replaceFirst(message + DELIMETER, "");
			if (!message.equals(ACK) && 
					message.startsWith(RECEIVED_STATUS_PREFIX) && 
					message.length()==FULL_STATUS_LENGTH) {
				
				int charge = Integer.parseInt(message.substring(2,5)) / 10;

				// Index 6 is the seventh character. For "AT1234056789X" it is '0', so the meter
				// becomes Hired; any other character there means ForHire.
				if (message.charAt(STATUS_METER) == '0') {
					TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
				} else {
					TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
				}
				// Each accepted status message is answered with the "OK" bytes from sendAck.
				callback.sendAck(sendAck());
			}
		}
	}
}
