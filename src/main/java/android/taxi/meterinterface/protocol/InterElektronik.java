/*
 * Reads a text-style meter feed byte by byte. Digits, ';' and four state letters go into a queue,
 * CR and LF are dropped, and every other byte becomes 'X'. After each read, the queue is
 * interpreted from its first character. Free and hired states go straight to TaxiMeterInterface, a
 * report sends a trip record with the fare, and a paying message sends a record with tariff, fare
 * and the first job's target id. The queue is cleared after every non-empty read, so each read is
 * handled as one whole message.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.util.Log;

public class InterElektronik extends BaseProtocol{
	
	private static final String TAG = "InterElektronik";
	private static final String DELIMETER = ";";
	
	private static final char STATE_FREE = 'S';
	private static final char STATE_HIRED = 'Z';
	private static final char STATE_PAYING = 'P';
	private static final char STATE_METER_REPORT = 'R';
	
	private String trafficQueue = "";
	
	private static String ENCODING ="UTF-8";	
	
	private BaseProtocolInterface callback;
	
	public InterElektronik(BaseProtocolInterface callback){
		super();
		Log.d("InterElektronik","InterElektronik");
		this.protocolDirection = 0;
		this.connectionType = 0;
		this.callback = callback;
		
		// Sets the automation flag on TaxiMeterInterface when the configured company id is 815 and
		// clears it for any other id; each new instance overwrites the flag.
		if(NetCabSettings.getCompanyId() == 815){
			TaxiMeterInterface.taximeterStatusAutomatized = true;
		}
		else{
			TaxiMeterInterface.taximeterStatusAutomatized = false;
		}
	}	
	
	@Override
	public void sendCommand(byte[] command){

	}
	
	@Override
	public byte[] startComm(){
		return null;
	}
	
	@Override
	public void processTraffic(byte[] traffic,int length){
		for(int a = 0; a < length; a++){
			// Stops early if length exceeds the array size.
			if(a>=traffic.length){
				break;
			}
			// A decimal point has no case, so it falls to default and becomes 'X'; processMessage
			// turns that 'X' back into '.'.
			switch(traffic[a]){
				case 0x30:
					trafficQueue += "0";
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
				case 0x3B:
					trafficQueue += DELIMETER;
					break;
				case 0x50:
					trafficQueue += STATE_PAYING;
					break;
				case 0x5A:
					trafficQueue += STATE_HIRED;
					break;
				case 0x52:
					trafficQueue += STATE_METER_REPORT;
					break;
				case 0x53:
					trafficQueue += STATE_FREE;
					break;
				case 0x0A:
				case 0x0D:
					//ignore
					break;
				default:
					// An unknown byte still leaves a placeholder, so the field contents keep their
					// positions.
					trafficQueue += "X";				
			}
		}
		processMessage();
	}
	
	private void processMessage(){
		Log.d(TAG,trafficQueue);
		if(trafficQueue.length() == 0){
			return;
		}
		// Only the first character picks the message type; any other leading character does
		// nothing here but is still cleared below.
		switch(trafficQueue.charAt(0)){
			case STATE_FREE:	
				TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
				break;
			case STATE_HIRED:
				TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
				break;
			case STATE_METER_REPORT:	
				// Example: the bytes R;12.50 become R;12X50, which splits into R and 12X50 and
				// gives a fare of 12.50.
				String[] splitted  = trafficQueue.split(DELIMETER);
				if(splitted.length > 1){
					TripRecord newTripRecord = new TripRecord();
					newTripRecord.setFare(splitted[1].replace("X","."));
					addLog("processMessage, STATE_METER_REPORT, sendTripRecordToServer");
					sendTripRecord(newTripRecord);
				}
				break;
			case STATE_PAYING:	
				TaxiMeterInterface.log("PAYING");
				String[] splitted1  = trafficQueue.split(DELIMETER);
				// Exactly three fields are needed, state, tariff and fare; for example, P;2;8X40
				// gives tariff 2 and fare 8.40. Any other count sends nothing and leaves the
				// status unchanged.
				if(splitted1.length == 3){
					TaxiMeterInterface.log("Tariff "+splitted1[1]);
					TaxiMeterInterface.log("Taxi fare "+splitted1[2].replace("X","."));
					TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.PaymentInProgress);
					addLog("processMessage, MESSAGE_BILLING, sendTripRecordToServer");
					// The first job's target id is attached only when at least one job exists;
					// otherwise null is passed.
					TripRecord newTripRecord2 = new TripRecord(null,
							null,
							null,
							null,
							splitted1[2].replace("X","."),
							null,
							null,
							null,
							null,
							null,
							null,
							splitted1[1],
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
					newTripRecord2.setFare(splitted1[2].replace("X","."));
					sendTripRecord(newTripRecord2);
				}
				break;
			}
			// Cleared after every non-empty message whatever its type, so nothing carries into the
			// next read.
			trafficQueue = "";
		
	}
	
	private void addLog(String msg){
		TaxiMeterInterface.log("InterElektronik; " + msg);
	}

	@Override
	public byte[] endComm() {
		return null;
	}

	@Override
	public byte[] sendAck() {
		return null;
	}

	@Override
	public boolean hasStartCommand() {
		return false;
	}
}
