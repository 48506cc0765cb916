/*
 * Reads text lines from a taximeter and turns each line into meter status changes, log entries, or
 * trip and shift records. processTraffic adds incoming text to the static collectedBuffer and
 * waits until the buffer ends in CR LF. It then hands each line to processMessage, which picks a
 * handler from the line's first character. A hired message stores the first job's target id in the
 * static mIdTargetDriving, and a later billing message attaches that id to the TripRecord it
 * sends, so the id is that of the job at hire time. The outgoing methods return null or do
 * nothing.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;

import org.slf4j.Logger;

public class MiniTaxV5EnglishProtocolPlusPlus extends BaseProtocol {

	private static final String TAG = "MiniTaxV5EnglishProtocol";

	private static final Logger log = NetCabService.getClassLogger(MiniTaxV5EnglishProtocolPlusPlus.class);
	private static final char MESSAGE_TOTAL = 'D';
	private static final char MESSAGE_FREE = 'F';
	private static final char MESSAGE_HIRED = 'O';
	private static final char MESSAGE_TEST = 'T';
	private static final char MESSAGE_BILLING = 'R';
	private static final int MESSAGE_LENGTH_PAYING = 3;
	private static final int MESSAGE_LENGTH_BILLING = 9;
	private static final int MESSAGE_LENGTH_HIRED = 3;
	private static final int MESSAGE_LENGTH_TRIP = 5;
	private static final int MESSAGE_LENGTH_TOTAL = 5;
	private static final int MESSAGE_LENGTH_FREE = 2;
	private static final int MESSAGE_LENGTH_TEST = 1;
	private static final char MESSAGE_TRIP = 'U'; // TRIP REPORT
	private static final char MESSAGE_PAYING = 'S';
	/**
	 * Target id of the first job at the moment the last hired message arrived, or null if there
	 * were no jobs then. It is static, so every instance shares it, and it keeps its value until
	 * the next hired message.
	 */
	private static String mIdTargetDriving;
	
	// Collects incoming data until a complete line ending in \r\n has arrived
    private static StringBuilder collectedBuffer = new StringBuilder();
	
	/**
	 * The callback argument is not kept. The constructor only sets the inherited direction and
	 * connection type to 0 and sets the shared automation flag.
	 */
	public MiniTaxV5EnglishProtocolPlusPlus(
			BaseProtocolInterface callback) {
		protocolDirection = 0;
		connectionType = 0;
		TaxiMeterInterface.taximeterStatusAutomatized = true;
		// Meters of these companies have no automatic on/off
		if (NetCabSettings.getCompanyId() == 807
				|| NetCabSettings.getCompanyId() == 750
				|| NetCabSettings.getCompanyId() == 690
				|| NetCabSettings.getCompanyId() == 700
				|| NetCabSettings.getCompanyId() == 806
				|| NetCabSettings.getCompanyId() == 710)
		{
			TaxiMeterInterface.taximeterStatusAutomatized = false;
		}
	}

	@Override
	public void processTraffic(byte[] data, int size) {

		// Decodes the bytes with the platform default charset.
		String strMsg = new String(data, 0, size);

		collectedBuffer.append(strMsg);
		log.info("collected buffer: "+collectedBuffer.toString());
        // Lines are handled only when the whole buffer ends in CR LF. A read that ends mid-line
        // leaves everything waiting for a later read, including any complete lines earlier in the
        // same buffer.
        if (collectedBuffer.toString().endsWith("\r\n")) {

            // One leading CR and then one leading LF are dropped. Any further leading line breaks
            // produce empty pieces, which processMessage returns from at once.
            if (collectedBuffer.toString().startsWith("\r")) {
                collectedBuffer.delete(0, 1);
            }
            if (collectedBuffer.toString().startsWith("\n")) {
                collectedBuffer.delete(0, 1);
            }
            // split drops trailing empty strings, so the final CR LF adds no empty message. For
            // example, "O;1;5\r\nF\r\n" gives the loop "O;1;5" and then "F".
            String[] jsonMsgs = collectedBuffer.toString().split("\r\n");

            for (String jsonMsg : jsonMsgs) {
                processMessage(jsonMsg);
            }
            // The buffer is replaced only after every line is handled, since at this point it held
            // nothing but complete lines.
            collectedBuffer = new StringBuilder();
        }
	}

        private void addLog(String msg) {
            TaxiMeterInterface
                    .log("MiniTaxV5EnglishProtocol; " + msg);
        }

        private void processMessage(String msg)  {

            TaxiMeterInterface.log(msg);

            if(msg.length() < 1) {
                return;
            }

            Character messageType = msg.charAt(0);

            switch (messageType) {

                case MESSAGE_FREE:
                    // Accepts "F", "F;..." and any two-character line starting with F, such as
                    // "FX". A longer line like "FREE" is ignored.
                    if(msg.length()<=2 || msg.charAt(1)==';') {
                        String[] params = msg.split(";");
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                    }
                    break;
                case MESSAGE_HIRED:
                	TaxiMeterInterface.log("CAB TAKEN");
                	String[] paramsHired = msg.split(";");
                	// Tariff and starting fee are only logged. The status change below happens
                	// even when the field count is not 3.
                	if(paramsHired.length==MESSAGE_LENGTH_HIRED) {
                		TaxiMeterInterface.log("Tariff "+paramsHired[1]);
                		TaxiMeterInterface.log("Starting fee "+paramsHired[2]);
                	}
                	TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                	// Taken at hire time so the billing message that follows can attach this job's
                	// target to its TripRecord. The value is null when there are no jobs.
                	mIdTargetDriving = Model.getMyJobsCount() > 0 ? Model.getMyJobsAtPosition(0).getIdTarget() : null;
                	break;
                case MESSAGE_TEST:
                    TaxiMeterInterface.log("Test");
                    break;
                case MESSAGE_BILLING:
                    TaxiMeterInterface.log("BILLING REPORT");
                    String[] params = msg.split(";");
                    log.debug("BILLING REPORT message: " + msg + ", length: " + params.length);
                    // split drops trailing empty fields, so "R;1;2;3;4;5;6;7;" yields 8 fields and
                    // is ignored. Only exactly 9 fields produce a record.
                    if(params.length==MESSAGE_LENGTH_BILLING) {
                    	TaxiMeterInterface.log("Tariff "+params[1]);
                    	TaxiMeterInterface.log("Bill no "+params[2]);
                    	TaxiMeterInterface.log("Total distance "+params[3]+"km");			
                    	TaxiMeterInterface.log("Fare price per unit "+params[4]+"km");
                    	TaxiMeterInterface.log("Addition "+params[5] );
                    	TaxiMeterInterface.log("Taxi fare "+params[6] );
                    	TaxiMeterInterface.log("Tip "+params[7]);
                    	TaxiMeterInterface.log("Total fare "+params[8]);

                    	addLog("processMessage, MESSAGE_BILLING, sendTripRecordToServer");
           				    String idTarget = mIdTargetDriving;
           					// Passes bill number (2), total fare (8), addition (5), tip (7), total
           					// distance (3), tariff (1) and the target id stored at hire. The unit
           					// price (4) and taxi fare (6) are only logged.
           					TripRecord tripRecord = new TripRecord(
           							null, 
           							null,
           							null, 
           							params[2], 
           							params[8], 
           							params[5], 
           							params[7],
           							null,
           							null, 
           							params[3],
           							null, 
           							params[1], 
           							null, 
           							null, 
           							null, 
           							null, 
           							null, 
           							null, 
           							null, 
           							null, 
           							null, 
            						idTarget);
           					
           					// The fare is set from the total fare field, params[8], not from the
           					// taxi fare in params[6].
           					tripRecord.setFare(params[8]); // fare
           					sendTripRecord(tripRecord);
                    }
                    break;
                case MESSAGE_PAYING:
                    TaxiMeterInterface.log("PAYING");
                    String[] paramsPaying = msg.split(";");
                    // A paying message is only logged and does not change the meter status.
                    if(paramsPaying.length==MESSAGE_LENGTH_PAYING) {
                        TaxiMeterInterface.log("Tariff "+paramsPaying[1]);
                        TaxiMeterInterface.log("Taxi fare "+paramsPaying[2]);
                    }
                    break;
                case MESSAGE_TOTAL:
                	TaxiMeterInterface.log("TOTAL");
                	String[] paramsTotal = msg.split(";");
                	// The total message is only logged; nothing is sent.
                	if(paramsTotal.length==MESSAGE_LENGTH_TOTAL) {
                		TaxiMeterInterface.log("Total fare "+paramsTotal[1]);
                		TaxiMeterInterface.log("Total distance "+paramsTotal[2]+"km");			
                		TaxiMeterInterface.log("Total hired distance "+paramsTotal[3]+"km");
                		TaxiMeterInterface.log("Total number of rides "+paramsTotal[4]);			
                	}
                	break;					
                case MESSAGE_TRIP:
                    TaxiMeterInterface.log("TRIP REPORT");
                    String[] paramsTrip = msg.split(";");
                    if(paramsTrip.length==MESSAGE_LENGTH_TRIP) {
                        TaxiMeterInterface.log("Total fare "+paramsTrip[1]);
                        TaxiMeterInterface.log("Total distance "+paramsTrip[2]+"km");			
                        TaxiMeterInterface.log("Total hired distance "+paramsTrip[3]+"km");			
                        TaxiMeterInterface.log("Total number of rides "+paramsTrip[4]);
                        // Puts rides (4), total fare (1), distance (2) and hired distance (3) into
                        // the sixth to ninth ShiftRecord arguments.
                        sendShiftRecord(new ShiftRecord(null,null,null,null,null,paramsTrip[4],paramsTrip[1],paramsTrip[2],paramsTrip[3],
                                null,null,null,null,null,null,null,null,null,null,null));
        			}
                    break;
                default:
                    break;
            }
        }	
	
	
	/**
	 * sendAck, startComm and endComm return null, hasStartCommand returns false and sendCommand is
	 * empty.
	 */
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
	
	
	
}
