/*
 * Decodes a taximeter's byte stream into the static trafficQueue, keeping only listed characters
 * and turning CR into '>' as the message end. It then parses every finished message into meter
 * status changes, tariff changes, log entries, or trip and shift records. processTraffic always
 * calls processMessage after appending. processMessage splits on '>', handles only terminated
 * messages and removes each handled one, so a partial tail waits for the next read. The outgoing
 * methods return null or do nothing.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;

import java.util.regex.Pattern;

public class MiniTaxV5Protocol extends BaseProtocol {

	private static final String TAG = "MiniTaxV5Protocol";

	private static final char MESSAGE_TRIP = 'D';
	private static final char MESSAGE_FREE = 'S';
	private static final char MESSAGE_HIRED = 'Z';
	private static final char MESSAGE_TEST = 'T';
	private static final char MESSAGE_BILLING = 'R';
	private static final int MESSAGE_LENGTH_PAYING = 3;
	private static final int MESSAGE_LENGTH_BILLING = 9;
	private static final int MESSAGE_LENGTH_HIRED = 3;
	private static final int MESSAGE_LENGTH_TRIP = 5;
	private static final int MESSAGE_LENGTH_TOTAL = 5;
	private static final int MESSAGE_LENGTH_FREE = 2;
	private static final int MESSAGE_LENGTH_TEST = 1;
	private static final char MESSAGE_TOTAL = 'U';
	private static final char MESSAGE_PAYING = 'P';
	
	/**
	 * Decoded text not yet handled. It is static, so every instance shares it.
	 */
	private static String trafficQueue = "";
	
	public MiniTaxV5Protocol(
			BaseProtocolInterface callback) {
		protocolDirection = 0;
		connectionType = 0;
		// Meter status automation is on only for company 815.
		TaxiMeterInterface.taximeterStatusAutomatized = NetCabSettings.getCompanyId() == 815;
	}

	@Override
	public byte[] sendAck() {
		return null;
	}
	
	@Override
	public byte[] startComm() {
		return null;
	}

	@Override
	public byte[] endComm() {
		return null;
	}

	@Override
	public boolean hasStartCommand() {
		return false;
	}

	@Override
	public void sendCommand(byte[] data) {
		
	}
	
	@Override
	public void processTraffic(byte[] data, int size) {
		
		
		
		// Only listed bytes are kept, so lowercase letters other than 'p', commas and other
		// symbols vanish. Unlisted bytes are logged by value and dropped.
		for(int i=0; i<size; i++) {
			switch(data[i]) {
			
			case ';': trafficQueue += ";"; break;
			case 65: trafficQueue += "A"; break;
			case 67: trafficQueue += "C"; break;
			case 68: trafficQueue += "D"; break;
			case 69: trafficQueue += "E"; break;
			case 80: trafficQueue += "P"; break;
			case 88: trafficQueue += "X"; break;
			case 90: trafficQueue += "Z"; break;
			case 82: trafficQueue += "R"; break;
			case 85: trafficQueue += "U"; break;
			case 83: trafficQueue += "S"; break;
			case 84: trafficQueue += "T"; break;
			case 112: // lower-case 'p' is read as hired for this company only
							if (NetCabSettings.getCompanyId() == 520)
							{
								trafficQueue += "Z";
							}
					break;
			
			case 48: trafficQueue += "0"; break;
			case 49: trafficQueue += "1"; break;
			case 50: trafficQueue += "2"; break;
			case 51: trafficQueue += "3"; break;
			case 52: trafficQueue += "4"; break;
			case 53: trafficQueue += "5"; break;
			case 54: trafficQueue += "6"; break;
			case 55: trafficQueue += "7"; break;
			case 56: trafficQueue += "8"; break;
			case 57: trafficQueue += "9"; break;
			case 46: trafficQueue += "."; break;

			case 79: trafficQueue += "O"; break;
			case 32: trafficQueue += " "; break; // SPACE

			// NUL and LF are dropped, so a CR LF ending yields a single '>'.
			case 0: break; // byte 0
			case 10: break; // byte 10
			// CR ends a message; '>' is the character processMessage splits on.
			case 13: trafficQueue += ">"; break; // byte 13
			
			case 42: trafficQueue += "*"; break;
			
			default: TaxiMeterInterface.log("BYTE "+Byte.toString(data[i])); break;
			}
		}
	
	processMessage();
	
	}

private void processMessage() {

	TaxiMeterInterface.log(trafficQueue);


	String[] trafficSet0 = trafficQueue.split(">");
	// If the queue does not end in '>', the last piece is unfinished and is left out. For example,
	// "S;0>Z;1;35" gives two pieces, but only "S;0" is handled and "Z;1;35" stays queued. split
	// also drops trailing empty pieces, so "S;0>>" gives one piece.
	int completeCount = trafficQueue.endsWith(">") ? trafficSet0.length : trafficSet0.length - 1;

	for(int i=0; i<completeCount; i++)	{

		// Empty pieces, from a leading or doubled '>', are skipped and not removed from the queue.
		if (trafficSet0[i].length()>0)
		{

		// Needs a letter, a ';' and at least one more character. "S;0" passes, while "T" or "S"
		// alone is logged as discarded.
		if( trafficSet0[i].length()>2 && Character.isLetter(trafficSet0[i].charAt(0)) && trafficSet0[i].charAt(1)== ';')		{


		TaxiMeterInterface.log("Message: " + trafficSet0[i]);

		Character messageType =  trafficSet0[i].charAt(0);

		switch (messageType) {
		case MESSAGE_FREE:
			if(trafficSet0[i].length() > 2 && trafficSet0[i].charAt(1) != ';') break;
				String[] paramsCommand = trafficSet0[i].split(";");
			TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
			break;
		case MESSAGE_HIRED:
			TaxiMeterInterface.log("CAB TAKEN");
			String[] paramsHired = trafficSet0[i].split(";");
			if(paramsHired.length==MESSAGE_LENGTH_HIRED) {
				// parseInt throws on a non-integer tariff such as "1.5". Such a tariff is logged
				// and not passed on, and the message is still removed after the switch.
				try {
					TaxiMeterInterface.taximeterTariffChanged(Integer.parseInt(paramsHired[1]));
				} catch (NumberFormatException e) {
					TaxiMeterInterface.log("Tariff not an integer "+paramsHired[1]);
				}
				TaxiMeterInterface.log("Tariff "+paramsHired[1]);
				TaxiMeterInterface.log("Starting fee "+paramsHired[2]);
			}
			// Set to Hired even when the field count is not 3.
			TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
			break;
			
		case MESSAGE_BILLING:
			TaxiMeterInterface.log("BILLING REPORT");
			String[] paramsBilling = trafficSet0[i].split(";");

			// split drops trailing empty fields, so only a message with exactly 9
			// non-trailing-empty fields makes a record.
			if(paramsBilling.length==MESSAGE_LENGTH_BILLING) {
				TaxiMeterInterface.log("Tariff "+paramsBilling[1]);
				TaxiMeterInterface.log("Bill no "+paramsBilling[2]);
				TaxiMeterInterface.log("Total distance "+paramsBilling[3]+"km");			
				TaxiMeterInterface.log("Fare price per unit "+paramsBilling[4]+"km");
				TaxiMeterInterface.log("Addition "+paramsBilling[5] );
				TaxiMeterInterface.log("Taxi fare "+paramsBilling[6] );
				TaxiMeterInterface.log("Tip "+paramsBilling[7]);
				TaxiMeterInterface.log("Total fare "+paramsBilling[8]);
				
				addLog("processMessage, MESSAGE_BILLING, sendTripRecordToServer");			
				// Passes bill number (2), total fare (8), addition (5), tip (7), distance (3) and
				// tariff (1). The target id is read from the first job at billing time.
				TripRecord tripRecord = new TripRecord(
						null, 
						null,
						null, 
						paramsBilling[2], 
						paramsBilling[8], 
						paramsBilling[5], 
						paramsBilling[7],
						null,
						null, 
						paramsBilling[3],
						null, 
						paramsBilling[1], 
						null, 
						null, 
						null, 
						null, 
						null, 
						null, 
						null, 
						null, 
						null, 
						Model.getMyJobsCount() > 0 ? Model.getMyJobsAtPosition(0).getIdTarget() : null
						);

				
				tripRecord.setFare(paramsBilling[8]); // fare
				sendTripRecord(tripRecord);
			}
			break;
		case MESSAGE_PAYING:
			TaxiMeterInterface.log("PAYING");
			String[] paramsPaying = trafficSet0[i].split(";");
			if(paramsPaying.length==MESSAGE_LENGTH_PAYING) {
				TaxiMeterInterface.log("Tariff "+paramsPaying[1]);
				TaxiMeterInterface.log("Taxi fare "+paramsPaying[2]);
			}
			// PaymentInProgress is set even when the field count is not 3.
			TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.PaymentInProgress);
			break;
			
		case MESSAGE_TRIP:
			TaxiMeterInterface.log("TRIP REPORT");
			String[] paramsTrip = trafficSet0[i].split(";");
			// The trip report is only logged; nothing is sent.
			if(paramsTrip.length==MESSAGE_LENGTH_TRIP) {
				TaxiMeterInterface.log("Total fare "+paramsTrip[1]);
				TaxiMeterInterface.log("Total distance "+paramsTrip[2]+"km");			
				TaxiMeterInterface.log("Total hired distance "+paramsTrip[3]+"km");			
				TaxiMeterInterface.log("Total number of rides "+paramsTrip[4]);
			}
			break;					
		case MESSAGE_TOTAL:
			TaxiMeterInterface.log("TOTAL");
			String[] paramsTotal = trafficSet0[i].split(";");
			if(paramsTotal.length==MESSAGE_LENGTH_TOTAL) {
				TaxiMeterInterface.log("Total fare "+paramsTotal[1]);
				TaxiMeterInterface.log("Total distance "+paramsTotal[2]+"km");			
				TaxiMeterInterface.log("Total hired distance "+paramsTotal[3]+"km");			
				TaxiMeterInterface.log("Total number of rides "+paramsTotal[4]);
				// Puts rides (4) sixth, distance (2) eighth, hired distance (3) ninth and total
				// fare (1) sixteenth among the ShiftRecord arguments.
				sendShiftRecord(new ShiftRecord(null,null,null,null,null,paramsTotal[4],null,paramsTotal[2],paramsTotal[3],
		                null,null,null,null,null,null,paramsTotal[1],null,null,null,null));
			}				
			break;
		case MESSAGE_TEST:
			TaxiMeterInterface.log("Test");
			break;
		default:
			break;
		}
		}
		
		else TaxiMeterInterface.log("message to be DISCARDED: " + trafficSet0[i]);
		// Removes the piece and its '>' from the queue. Pattern.quote is needed because pieces may
		// hold '.' or '*', which would otherwise act as regex symbols.
		trafficQueue = trafficQueue.replaceFirst(Pattern.quote(trafficSet0[i] + ">"),"");
		}
	}	
}
	private void addLog(String msg) {
		TaxiMeterInterface
				.log("MiniTaxV5Protocol; " + msg);
	}
	
}
