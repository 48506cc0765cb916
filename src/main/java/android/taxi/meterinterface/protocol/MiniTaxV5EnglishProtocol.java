/*
 * Decodes a semicolon-separated ASCII meter feed in which CR ends each message. processTraffic
 * translates each byte into a static queue, remapping some letters to the codes the parser
 * expects. processMessage then splits the queue on the CR marker '>', handles each finished
 * message by its leading letter, and removes it, leaving any unfinished tail for later reads.
 * Hired and free messages change the meter status, shift totals send a ShiftRecord, billing sends
 * a TripRecord, and the other types are only logged. The constructor ignores its callback, and no
 * commands, acknowledgements or start command are produced.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;

import java.util.regex.Pattern;

public class MiniTaxV5EnglishProtocol extends BaseProtocol{

	private static final String TAG = "MiniTaxV5EnglishProtocol";
	
	/**
	 * Field counts after splitting on ';', counting the leading letter; for example, billing is
	 * the letter plus eight values.
	 */
	private static final int MESSAGE_LENGTH_TEST = 1;
	private static final int MESSAGE_LENGTH_HIRED = 3;
	private static final int MESSAGE_LENGTH_PAYING = 3;
	private static final int MESSAGE_LENGTH_TRIP = 5;
	private static final int MESSAGE_LENGTH_TOTAL = 5;
	private static final int MESSAGE_LENGTH_BILLING = 9;
	private static final int MESSAGE_LENGTH_FREE = 2;
	/**
	 * These are the leading letters as they stand after translation in processTraffic, which is
	 * not always the raw byte's letter.
	 */
	private static final char MESSAGE_TEST = 'T';
	private static final char MESSAGE_HIRED = 'O';
	private static final char MESSAGE_PAYING = 'S';
	private static final char MESSAGE_TRIP = 'U';	
	private static final char MESSAGE_TOTAL = 'D';	
	private static final char MESSAGE_BILLING = 'R';	
	private static final char MESSAGE_FREE = 'F';
	
	/**
	 * Static, so a queued partial message is shared by all instances and survives between reads.
	 */
	private static String trafficQueue = "";	
	
	public MiniTaxV5EnglishProtocol(BaseProtocolInterface callback){
		super();
		this.protocolDirection = 0;
		this.connectionType = 0;
	}		
	
	@Override
	public void sendCommand(byte[] command){

	}
	
	@Override
	public byte[] startComm(){
		return null;
	}	

	@Override
	public byte[] endComm(){
		return null;
	}
	
	@Override
	public byte[] sendAck(){
		return null;
	}
	
	@Override
	public void processTraffic(byte[] traffic,int length){
		for(int a = 0; a < length; a++){
			switch(traffic[a]){
			case 0x54:
				trafficQueue += "T";
				break;
			// The raw U and D bytes are swapped here, so a raw U message is handled as
			// MESSAGE_TOTAL and a raw D message as MESSAGE_TRIP.
			case 0x55:
				trafficQueue += "D";
				break;
			case 0x52:
				trafficQueue += "R";
				break;
			case 0x44:
				trafficQueue += "U";
				break;
			case 0x53:
				trafficQueue += "F";
				break;
			case 0x45:
				trafficQueue += "E";
				break;
			case 0x43:
				trafficQueue += "C";
				break;
			case 0x41:
				trafficQueue += "A";
				break;
			case 0x3B:
				trafficQueue += ";";
				break;
			case 0x20:
				trafficQueue += " ";
				break;
			case 0x2E:
				trafficQueue += ".";
				break;
			case 0x2A:
				trafficQueue += "*";
				break;
			case 0x30:
				trafficQueue += "0";
				break;
			case 0x4F:
				trafficQueue += "O";						
				break;
			case 0x31:
				trafficQueue += "1";
				break;
			case 0x32:
				trafficQueue += "2";
				break;
			case 0x33:
				trafficQueue += "3";
				break;
			case 0x34:
				trafficQueue += "4";
				break;
			case 0x35:
				trafficQueue += "5";
				break;
			case 0x36:
				trafficQueue += "6";
				break;
			case 0x37:
				trafficQueue += "7";
				break;
			case 0x38:
				trafficQueue += "8";
				break;
			case 0x39:
				trafficQueue += "9";
				break;
			case 0x58:
				trafficQueue += "X";
				break;			
			// CR becomes '>', the terminator processMessage splits on.
			case 0x0D:
				trafficQueue += ">";
				break;
			case 0x00:
			case 0x0A:
				//ignore
				break;
			// Z is mapped to the hired letter, and P (0x50) below is mapped to the paying letter.
			case 0x5A:
				//CAB TAKEN
				trafficQueue += "O";
				break;
			case 0x50:
				//PAYING
				trafficQueue += "S";
				break;
			// Lowercase p counts as hired only for company id 520; for any other company it is
			// dropped without logging.
			case 0x70:
				//CAB TAKEN
				if(NetCabSettings.getCompanyId() == 520){
					trafficQueue += "O";
				}
				break;
			// Any other byte is logged and left out of the queue.
			default:										
				TaxiMeterInterface.log("BYTE "+Byte.toString(traffic[a]));
			}
		}
		processMessage();
	}
	
	private void processMessage(){
		TaxiMeterInterface.log(trafficQueue);
		// A trailing piece with no '>' is not parsed yet; it stays queued until its terminator
		// arrives, since only a piece followed by '>' is removed below.
		String[] splitted  = trafficQueue.split(">");
		// Example: the queue T;1>O;1 splits into T;1 and O;1; with no trailing '>', complete is 1,
		// so only T;1 is handled and O;1 waits for its terminator.
		int complete = trafficQueue.endsWith(">") ? splitted.length : splitted.length - 1;
		for(int a = 0; a < complete; a++){
			// Empty pieces from back-to-back '>' markers are skipped.
			if(splitted[a].length() > 0){
				// A message must have at least three characters, start with a letter and have ';'
				// second; any other piece is logged as discarded and still removed below.
				if(splitted[a].length() > 2 && Character.isLetter(splitted[a].charAt(0)) && splitted[a].charAt(1) == ';'){
					TaxiMeterInterface.log("Message: "+splitted[a]);
					switch(splitted[a].charAt(0)){
						case MESSAGE_TEST:	
							TaxiMeterInterface.log("Test");						
							break;
						case MESSAGE_HIRED:	
							TaxiMeterInterface.log("CAB TAKEN");
							String[] splitted1  = splitted[a].split(";");
							// The status becomes Hired whether or not the field count matches; the
							// count only gates the logging.
							if(splitted1.length == MESSAGE_LENGTH_HIRED){
								TaxiMeterInterface.log("Tariff "+splitted1[1]);
								TaxiMeterInterface.log("Starting fee "+splitted1[2]);
							}
							TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
							break;
						case MESSAGE_PAYING:	
							TaxiMeterInterface.log("PAYING");
							String[] splitted2  = splitted[a].split(";");
							// Paying changes no status here; it is only logged.
							if(splitted2.length == MESSAGE_LENGTH_PAYING){
								TaxiMeterInterface.log("Tariff "+splitted2[1]);
								TaxiMeterInterface.log("Taxi fare "+splitted2[2]);
							}
							break;
						case MESSAGE_TRIP:	
							TaxiMeterInterface.log("TRIP REPORT");
							String[] splitted3  = splitted[a].split(";");
							// Only a five-field message sends a ShiftRecord, which gets the ride
							// count, total fare, total distance and hired distance by position.
							if(splitted3.length == MESSAGE_LENGTH_TRIP){
								TaxiMeterInterface.log("Total fare "+splitted3[1]);
								TaxiMeterInterface.log("Total distance "+splitted3[2]+"km");
								TaxiMeterInterface.log("Total hired distance "+splitted3[3]+"km");
								TaxiMeterInterface.log("Total number of rides "+splitted3[4]);	
								ShiftRecord shiftRecord = new ShiftRecord(null,
										null,
										null,
										null,
										null,
										splitted3[4],
										splitted3[1],
										splitted3[2],
										splitted3[3],
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null);
								sendShiftRecord(shiftRecord);
							}							
							break;
						case MESSAGE_TOTAL:	
							TaxiMeterInterface.log("TOTAL");
							String[] splitted4  = splitted[a].split(";");
							if(splitted4.length == MESSAGE_LENGTH_TOTAL){
								TaxiMeterInterface.log("Total fare "+splitted4[1]);
								TaxiMeterInterface.log("Total distance "+splitted4[2]+"km");
								TaxiMeterInterface.log("Total hired distance "+splitted4[3]+"km");
								TaxiMeterInterface.log("Total number of rides "+splitted4[4]);									
							}
							break;
						case MESSAGE_BILLING:	
							TaxiMeterInterface.log("BILLING REPORT");
							String[] splitted5  = splitted[a].split(";");
							// Example: R;1;42;12.5;1.20;0;15.00;2;17.00 has nine fields, so bill
							// 42 with total fare 17.00 is sent; any other count sends nothing.
							if(splitted5.length == MESSAGE_LENGTH_BILLING){
								TaxiMeterInterface.log("Tariff "+splitted5[1]);								
								TaxiMeterInterface.log("Bill no "+splitted5[2]);
								TaxiMeterInterface.log("Total distance "+splitted5[3]+"km");
								TaxiMeterInterface.log("Fare price per unit "+splitted5[4]+"km");
								TaxiMeterInterface.log("Addition "+splitted5[5]);
								TaxiMeterInterface.log("Taxi fare "+splitted5[6]);
								TaxiMeterInterface.log("Tip "+splitted5[7]);
								TaxiMeterInterface.log("Total fare "+splitted5[8]);	
								
								addLog("processMessage, MESSAGE_BILLING, sendTripRecordToServer");
								// The record receives tariff, bill number, distance, addition, tip
								// and total fare by position, plus the first job's target id when
								// a job exists.
								TripRecord newTripRecord = new TripRecord(null,
										null,
										null,
										splitted5[2],
										splitted5[8],
										splitted5[5],
										splitted5[7],
										null,
										null,
										splitted5[3],
										null,
										splitted5[1],
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										Model.getMyJobsCount() > 0?Model.getMyJobsAtPosition(0).getIdTarget():null);								
								
								newTripRecord.setFare(splitted5[8]);
								sendTripRecord(newTripRecord);
							}
							break;	
						case MESSAGE_FREE:	
							if(splitted[a].length() <= 2 || splitted[a].charAt(1) == ';'){
								String[] splitted6  = splitted[a].split(";");
								TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
							}
							break;								
						default:							
						}
				}
				else{
					TaxiMeterInterface.log("message to be DISCARDED: "+splitted[a]);
				}
				// Removes the first occurrence of this message and its '>' from the queue;
				// Pattern.quote keeps '.' and '*' literal in the regex.
				trafficQueue = trafficQueue.replaceFirst(Pattern.quote(splitted[a]+">"),"");
			}
		}		
	}
	
	@Override
	public boolean hasStartCommand(){
		return false;
	}
	
	private void addLog(String msg){
		TaxiMeterInterface.log("MiniTaxV5EnglishProtocol; " + msg);
	}
	
}
