/*
 * Parses text traffic from a Digitax taximeter and builds its request frames. ProcessTraffic
 * appends incoming text to buffer and cuts out each complete STX…ETX packet. ProcessPacket decodes
 * the packet's header, and ProcessCommand dispatches on the two-letter message type;
 * AcknowledgePacket is called after each packet. Trip-detail bodies are gathered in tripRecord
 * across packets, hex-decoded, split into fixed-width fields and sent to the server as a
 * TripRecord, while status, login and logout go to TaxiMeterInterface. The class does not extend
 * BaseProtocol.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.util.Log;

public class DigitaxProtocol {
	
	private final static String TAG = "DigitaxProtocol";
	
	public final static int SOH = 0x01;
	public final static int STX = 0x02;
	public final static int ETX = 0x03;
	public final static int EOT = 0x04;

	public final static int ACK = 0x06;
	public final static int NAK = 0x15;	
	
	private final static int DEVICE_TAXIMETER = 0x01;
	private final static int DEVICE_MDT_DISPATCHER = 0x02;
	
	public DigitaxProtocolCallback protocolCallback;
	/**
	 * Trip-detail hex text gathered from successive ST packet bodies; cleared whenever any packet
	 * body is shorter than 20 characters.
	 */
	public String tripRecord = "";
	private TripRecord tr;
	/**
	 * Unconsumed traffic carried between calls; markers are matched as the literal words STX, ETX,
	 * SOH, EOT and ACK, not as control bytes.
	 */
	public String buffer;
	
	// Listener notified by this protocol.
	public interface DigitaxProtocolCallback {
		public void sendMessageToServer(String message);
		// Callback to signal acknowledgement of a packet.
		public void AcknowledgePacket();
	}
	
	public DigitaxProtocol(DigitaxProtocolCallback callback) {
		Log.d(TAG, "DigitaxProtocol");
		protocolCallback = callback;
	}
	
	public void ProcessTraffic(String traffic)
	{
		Log.d(TAG, traffic);
		buffer += traffic;
		boolean hasPacket = true;
		
		do
		{
			int indexSTX = 0;
			int indexETX = 0;
			hasPacket = false;
						
			indexSTX = buffer.indexOf("STX");
			// ETX is searched from the STX position, so an ETX ahead of the first STX is not taken
			// as a packet end.
			indexETX = buffer.indexOf("ETX", indexSTX);
					
			if(indexSTX > -1 && indexETX >-1)
			{
				hasPacket = true;
				// indexETX+3 keeps the whole ETX word, so the packet runs from "STX" through "ETX"
				// inclusive.
				String packet = buffer.substring(indexSTX, indexETX+3);
				buffer = buffer.replaceFirst(packet, "");
								
				ProcessPacket(packet);				
				// The packet has already been removed from buffer, so if ProcessPacket throws on
				// it, no ack is sent and the text is not seen again.
				protocolCallback.AcknowledgePacket();
			}
			
		}while(hasPacket == true);
		
		// Everything from the start of buffer through the first EOT after an SOH is discarded
		// unread.
		int indexSOH = buffer.indexOf("SOH");
		int indexEOT = buffer.indexOf("EOT",indexSOH);
		
		if(indexSOH > -1 && indexEOT >-1)
		{
			String trip = buffer.substring(0, indexEOT+3);						
			buffer = buffer.replaceFirst(trip, "");

		}
	
		
		boolean hasAckNak = false;
		// Only one ACK word is removed per call; any others stay in buffer.
		int indexACK = buffer.indexOf("ACK");
		
		hasAckNak = indexACK > -1;
		
		if(hasAckNak)
			buffer = buffer.replaceFirst("ACK", "");
		
		Log.d(TAG, "Remaining: " + buffer);
	}
	
	/**
	 * Expects space-separated tokens: token 0 is STX, tokens 1–8 hold two address fields (each
	 * rebuilt with its token pairs swapped), 9–12 the type, 13–14 the body length, then the body,
	 * two checksum tokens and a final ETX. Fewer than 15 tokens throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void ProcessPacket(String packet)
	{
		String[] packetSplit = packet.split(" ");
		
		String sourceDest = packetSplit[3]+packetSplit[4] + packetSplit[1] + packetSplit[2];
		String destSource = packetSplit[7]+packetSplit[8] + packetSplit[5] + packetSplit[6];
		// Each token pair is joined and parsed as one hex number that becomes a character, e.g.
		// "5"+"3" gives 0x53, 'S', and "4"+"D" gives 0x4D, 'M'; type "SM" then splits into major
		// "S" and minor "M".
		String messageType = String.valueOf((char)Integer.parseInt(packetSplit[9]+packetSplit[10],16)) + String.valueOf((char)Integer.parseInt(packetSplit[11]+packetSplit[12],16));
		// Parsed as decimal in the call below, where a non-numeric value throws; ProcessCommand
		// does not use it.
		String bodyLen = packetSplit[13]+packetSplit[14];
		
		String body = "";
		for(int i=15; i<packetSplit.length-3; i++)
			body+= packetSplit[i];					
		
		String checkSum = packetSplit[packetSplit.length-3] + packetSplit[packetSplit.length-2];
		
		Log.d(TAG, "Message: " + sourceDest+"|"+destSource+"|"+messageType+"|"+bodyLen+"|"+body+"|"+checkSum);
		TaxiMeterInterface.connectionReport("Message: " + sourceDest+"|"+destSource+"|"+messageType+"|"+bodyLen+"|"+body+"|"+checkSum);
		
		ProcessCommand(messageType.substring(0,1), messageType.substring(1), Integer.parseInt(bodyLen), body);
	}
	
	private void ProcessCommand(String major, String minor, int bodyLen, String body)
	{
		Log.d(TAG, "ProcessCommand()");
		
		// This runs before the type check, so any short body, including status or login replies,
		// restarts trip-detail accumulation; a short ST chunk clears the old text and then begins
		// the new text.
		if(body.length() < 20)
			tripRecord="";
		
		if(major.equalsIgnoreCase("S") == true)
		{
			if(minor.equalsIgnoreCase("M") == true)
			{						
				// Status
				SetMeterStatus.MeterStatus newStatus = SetMeterStatus.MeterStatus.fromString(body);
				// fromString gets the concatenated body tokens as they are. SpecialFunction is
				// ignored, and every other status is forwarded.
				switch (newStatus)
				{
					case ForHire:
						TaxiMeterInterface.taxiMeterStatusChanged(newStatus);
						break;
					case Hired:
						TaxiMeterInterface.taxiMeterStatusChanged(newStatus);
						break;
					case Stopped:
						TaxiMeterInterface.taxiMeterStatusChanged(newStatus);
						break;
					case SpecialFunction:
						break;
					default:
						TaxiMeterInterface.taxiMeterStatusChanged(newStatus);
						return;
				}
			}
			else if(minor.equalsIgnoreCase("T") == true)
			{
				tripRecord += body;
				Log.d(TAG, "body length: " + body.length());
				Log.d(TAG, body);
				
				// Parsing is attempted on every ST chunk once the total passes 100 characters.
				// splitparsedString acts only when decoding yields exactly 111 characters, that
				// is, 222 hex characters.
				if(tripRecord.length() > 100)
					parseTripRecord(tripRecord);
			}
			else if(minor.equalsIgnoreCase("S") == true)
			{
				// Logout...
				TaxiMeterInterface.sendMessageToServer("logout");
			}
		}
		else if(major.equalsIgnoreCase("I") == true)
		{
			if(minor.equalsIgnoreCase("D") == true)
			{
				// Digitax Identification message (Login)...
				TaxiMeterInterface.sendMessageToServer("login");
			}
		}							
	}
	
	/**
	 * Decodes two hex characters at a time: 30–39 become digits 0–9, 41–46 the letters A–F, 20
	 * becomes N and any other pair X, so "3132" gives "12". An odd-length body makes the last
	 * substring throw StringIndexOutOfBoundsException.
	 */
	private void parseTripRecord(String body)
	{
		Log.d(TAG, "parseTripRecord()");
		
		String parsedBody = "";
		int indexToSplit = 0;
		while(indexToSplit < body.length())
		{
			String hexPair = body.substring(indexToSplit, indexToSplit + 2);
			indexToSplit +=2;
						
			if(hexPair.equalsIgnoreCase("31") == true)
				parsedBody+="1";
			else if(hexPair.equalsIgnoreCase("30") == true)
				parsedBody+="0";
			else if(hexPair.equalsIgnoreCase("31") == true)
				parsedBody+="1";
			else if(hexPair.equalsIgnoreCase("32") == true)
				parsedBody+="2";
			else if(hexPair.equalsIgnoreCase("33") == true)
				parsedBody+="3";
			else if(hexPair.equalsIgnoreCase("34") == true)
				parsedBody+="4";
			else if(hexPair.equalsIgnoreCase("35") == true)
				parsedBody+="5";
			else if(hexPair.equalsIgnoreCase("36") == true)
				parsedBody+="6";
			else if(hexPair.equalsIgnoreCase("37") == true)
				parsedBody+="7";
			else if(hexPair.equalsIgnoreCase("38") == true)
				parsedBody+="8";
			else if(hexPair.equalsIgnoreCase("39") == true)
				parsedBody+="9";
			else if(hexPair.equalsIgnoreCase("20") == true)
				parsedBody+="N";
			else if(hexPair.equalsIgnoreCase("41") == true)
				parsedBody+="A";
			else if(hexPair.equalsIgnoreCase("42") == true)
				parsedBody+="B";
			else if(hexPair.equalsIgnoreCase("43") == true)
				parsedBody+="C";
			else if(hexPair.equalsIgnoreCase("44") == true)
				parsedBody+="D";
			else if(hexPair.equalsIgnoreCase("45") == true)
				parsedBody+="E";
			else if(hexPair.equalsIgnoreCase("46") == true)
				parsedBody+="F";
			else
			{
				Log.d(TAG, "Can NOT parse " + hexPair);
				parsedBody += "X";
			}
				
				
		}
		
		
		splitparsedString(parsedBody);
		
		/* Trip Detail format
		 * Taxi ID – 3 bytes (date starts at offset 10)
		 *
			Date (yyyymmdd) - 8 bytes
			Operator ID – 8 bytes
			Consecutive # - 6 bytes
			Fare - 8 bytes
			Extra - 8 bytes
			Tips – 4 bytes
			Trip Start (hhmm) - 4 bytes
			Trip End (hhmm) – 4 bytes
			Distance (Total) – 5 bytes
			Distance (Hired) – 5 bytes
			Trip Type - 1 byte
			Payment Type – 1 byte
			Credit Card No. – 20 bytes
			Expiry Date – 4 bytes
			Auth # - 8 bytes
			Batch # - 4 bytes 
			Top Speed - 3 bytes
		 * 
		 */
		
		
	}
	
	/**
	 * Cuts the decoded record at fixed offsets: the car id at 0–2, then characters 3–9 skipped,
	 * then 101 characters of fields from date (8) to top speed (3). With the first 10 characters,
	 * that uses all 111.
	 */
	private void splitparsedString(String body)
	{
		Log.d(TAG, "parsedBody Len " + body.length());
		if(body.length() != 111)
			return;
		
		String tmp = body.substring(0, 3);
		String taxiId = tmp;
		tmp = body.substring(10, body.length());
		
		Log.d(TAG, "car " + taxiId);
		
		// The date field starts at offset 10.
		String date = tmp.substring(0, 8);
		tmp = tmp.substring(8, tmp.length());
		Log.d(TAG, "date: " + date);
		
		String operatorId = tmp.substring(0, 8);
		tmp = tmp.substring(8, tmp.length());
		Log.d(TAG, "driverNo: " + operatorId);
		
		String consecutiveNo = tmp.substring(0, 6);
		tmp = tmp.substring(6, tmp.length());
		Log.d(TAG, "tripConsecutiveNo: " + consecutiveNo);
		
		String fare = tmp.substring(0, 8);
		tmp = tmp.substring(8, tmp.length());
		Log.d(TAG, "fare: " + fare);
		
		String extra = tmp.substring(0, 8);
		tmp = tmp.substring(8, tmp.length());
		Log.d(TAG, "extraFare: " + extra);
		
		String tips = tmp.substring(0, 4);
		tmp = tmp.substring(4, tmp.length());
		Log.d(TAG, "tips: " + tips);
		
		String startTime = tmp.substring(0, 4);
		tmp = tmp.substring(4, tmp.length());
		Log.d(TAG, "startTime: " + startTime);
		
		String endTime = tmp.substring(0, 4);
		tmp = tmp.substring(4, tmp.length());
		Log.d(TAG, "endTime: " + endTime);
		
		String distTotal = tmp.substring(0, 5);
		tmp = tmp.substring(5, tmp.length());
		Log.d(TAG, "totalDistance: " + distTotal);
		
		String distHired = tmp.substring(0, 5);
		tmp = tmp.substring(5, tmp.length());
		Log.d(TAG, "hiredDistance: " + distHired);
		
		String tripType = tmp.substring(0, 1);
		tmp = tmp.substring(1, tmp.length());
		Log.d(TAG, "tripType: " + tripType);
		
		String payType = tmp.substring(0, 1);
		tmp = tmp.substring(1, tmp.length());
		Log.d(TAG, "paymentType: " + payType);
		
		String ccard = tmp.substring(0, 20);
		tmp = tmp.substring(20, tmp.length());
		// Only the last four digits are logged.
		Log.d(TAG, "creditCardNo: ****" + ccard.substring(ccard.length() - 4));
		
		String ccardExp = tmp.substring(0, 4);
		tmp = tmp.substring(4, tmp.length());
		Log.d(TAG, "expirationDate: " + ccardExp);
		
		String authNo = tmp.substring(0, 8);
		tmp = tmp.substring(8, tmp.length());
		Log.d(TAG, "authNo: " + authNo);
		
		String batchNo = tmp.substring(0, 4);
		tmp = tmp.substring(4, tmp.length());
		Log.d(TAG, "batchNo: " + batchNo);
		
		String topSpeed = tmp.substring(0,3);
		tmp = tmp.substring(3, tmp.length());
		Log.d(TAG, "topSpeed: " + topSpeed);
		
		// Taken from the first job in Model's list, or null when there are no jobs.
		String idTarget = null;
        if(Model.getMyJobsCount() > 0){
            idTarget = Model.getMyJobsAtPosition(0).getIdTarget();
        }
        Log.d(TAG, "idTarget: " + idTarget);
		
		
		tr = new TripRecord(taxiId, date, operatorId, consecutiveNo,
				fare, extra, tips, startTime, endTime, distTotal, distHired, tripType, payType,
				ccard, ccardExp, authNo, batchNo, topSpeed, null, null, null, idTarget);
		// Passes the fare through setFare so the configured discount applies: at 10, "00001250"
		// becomes "1125.0" and extraFare is replaced by "00001250". With no discount, the meter's
		// own extra field is kept.
		tr.setFare(fare);
		addLog("splitparsedString, sendTripRecordToServer");
		TaxiMeterInterface.sendTripRecordToServer(tr);
	}
	
	private void addLog(String s){
        TaxiMeterInterface.log(TAG + "; " + s);
    }
	
	private final static int METER_ON = 0;
	
	/**
	 * Returns a fixed frame by code: 0 (METER_ON) gives statusReq, 1 loginReq, 3 tripReq, and any
	 * other value a lone EOT byte. Each frame is SOH, STX, ASCII characters and ETX; the int
	 * control constants fit in a byte, so the array initialisers compile.
	 */
	public byte[] writeCommand(int deviceToSendTo)
	{
		byte[] m = null;
		byte[] meterOn = {SOH, STX, '0','2','0','0','0','1','0','0',
						'5','0','4','E','0','1','C','2', ETX};
		
		
		byte[] tripReq = { SOH, STX, '0','2','0','0','0','1','0','0',
				'5','2','5','4','0','1','B','0', ETX};
		
		byte[] loginReq = { SOH, STX, '0','2','0','0','0','1','0','0',
				'4','C','4','9','0','1','D','C', ETX};
		
		byte[] otherReq = {SOH, STX, '0','2','0','0','0','1','0','0','4','C','4','D','0','1','E','F', ETX};
		byte[] statusReq = { SOH, STX, '0','2','0','0','0','1','0','0',
				'5','2','4','D','0','1','D','F', ETX};
				
		byte[] eot = { EOT };
		m = eot;
		
		switch(deviceToSendTo)
		{			
			case METER_ON:
				
				Log.d(TAG, "Should return status!");
				m = statusReq;
				break;
	
			case 1:
				Log.d(TAG, "login");
				m = loginReq;
				break;
			case 3:
				Log.d(TAG, "Trip detail!");
				m = tripReq;
		}
					
		return m;
	}
	
}
