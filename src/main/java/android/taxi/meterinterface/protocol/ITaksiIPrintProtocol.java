/*
 * Reassembles and decodes framed replies from a serial taximeter and polls it for data. The
 * meter's status, tariff, trip and daily-statistics reports are turned into app meter-state
 * changes, a TripRecord and a ShiftRecord. Bytes from processTraffic pile up in a shared static
 * buffer until whole frames can be cut out of it. Flags set while decoding (trip pending,
 * statistics pending, distance snapshots) decide what startComm requests on the next poll. These
 * flags also decide how a later status report is handled, so request and reply handling form one
 * loop driven by the caller.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;

public class ITaksiIPrintProtocol extends BaseProtocol {

    /**
     * Set to true when the meter goes back to available after a hire, and never cleared in this
     * class; while true, the available-status branch no longer reports ForHire or resets per-trip
     * state.
     */
    public static boolean tripInvoicingInProgress = false;
    /**
     * Last tariff number above zero from a current-rate report; written into the trip record's
     * type and reset to 0 when the meter returns to ForHire.
     */
    public static int detectedTariff = 0;
    public static float softwareDistance = 0;

    /**
     * Guards the available-status branch so the trip record is handed over only once per hire,
     * even if several available reports arrive.
     */
    private boolean artificialHiredState = false;
    private boolean tripRecordPending = false;
    /**
     * Set when the meter reports hired, so the next statistics reply is stored as the starting
     * hired-distance snapshot instead of a shift record.
     */
    private boolean startingDistanceHackPending = false;
    /**
     * Set when the meter reports code 0x32, so later statistics replies are stored as the ending
     * hired-distance snapshot.
     */
    private boolean endingDistanceHackPending = false;

    private BigDecimal currentStartingHiredDistance;
    private BigDecimal currentEndingHiredDistance;

    /**
     * Static, so unconsumed bytes are kept across calls and shared by every instance of this
     * protocol.
     */
    private static byte[] messageBuffer = new byte[0];

    private BaseProtocolInterface callback = null;

    public static boolean printingInProgress = false;
    public static boolean dailyStatisticsRequestPending = false;
    public static boolean dailyStatisticsResetRequestPending = false;

    /**
     * Parity of this counter picks between the two routine polls in startComm.
     */
    private static int requestCounter = 0;

    public ITaksiIPrintProtocol(BaseProtocolInterface callback){
        protocolDirection = 0;
        connectionType = 0;
        this.callback = callback;
        // Registers the callback with the service before any traffic, so sends and acks from this
        // class reach the link.
        NetCabService.setBluetoothProtocolCallback(0, callback);
        NetCabService.initializePrintingService(0, callback, null, null);

        // Tells the meter interface that meter status comes from decoded reports rather than from
        // manual input.
        TaxiMeterInterface.taximeterStatusAutomatized = true;
    }

    @Override
    public byte[] startComm() {

        // No request is sent while printing is in progress; the poll is simply skipped.
        if (! printingInProgress) {
            // Requests go out in priority order: statistics (needed for distance snapshots), then
            // the pending trip record, then a statistics reset, then routine polling. The first
            // two flags stay set until the matching reply clears them in processTraffic, so they
            // are re-sent on each poll until answered.
            if (dailyStatisticsRequestPending) {
                callback.sendCommand(new byte[]{});
            } else if (tripRecordPending) {
                callback.sendCommand(new byte[]{});
            }
            else if(dailyStatisticsResetRequestPending)
            {
                callback.sendCommand(new byte[]{});
                // The reset request is cleared as soon as it is sent, so it goes out once and is
                // not repeated.
                dailyStatisticsResetRequestPending = false;
            }
            else
            {
                // Even counts send one poll and odd counts the other, so the two routine requests
                // alternate on successive calls.
                if(requestCounter%2 == 0) {
                    callback.sendCommand(new byte[]{});
                }
                else{
                    callback.sendCommand(new byte[]{});
                }
                requestCounter++;
            }
        }
        // Commands go out through the callback, so nothing is returned to the caller.
        return null;
    }

    @Override
    public void sendCommand(byte[] message) {
    }

    @Override
    public byte[] endComm() {
        return null;
    }

    @Override
    public boolean hasStartCommand() {
        return true;
    }

    @Override
    public byte[] sendAck() {
        return new byte[]{};
    }

    @Override
    public void processTraffic(byte[] message, int bytesReaded) {
        try {

            //copy data to buffer
            ByteBuffer bb = ByteBuffer.wrap(new byte[messageBuffer.length + bytesReaded]);
            bb.put(messageBuffer, 0, messageBuffer.length);
            bb.put(message, 0, bytesReaded);
            messageBuffer = bb.array();

            String messageDump = "ITaksi rcv: start MESSAGE BUFFER:";
            for (int i = 0; i < messageBuffer.length; i++)
                messageDump += String.format("", Integer.toHexString(messageBuffer[i] & 0xFF)).replace(' ', '0').toUpperCase() + " ";

            int pendingFrameStart = -1;
            // Frame layout from position i: start byte 0x02, command byte, two-byte big-endian
            // payload size, payload, then two trailing bytes, so a frame spans 6 + size bytes. The
            // bound keeps the header bytes at i+1 to i+3 within the buffer.
            for(int i=0;i<messageBuffer.length-4;i++) {
                // A 0x02 counts as a frame start only when the next byte is one of the known
                // commands, which skips stray start bytes.
                if (messageBuffer[i] == 0x02 && IsCommand(messageBuffer[i+1])) {

                    // Example: size bytes 0x00 0x46 give 70, so the frame needs the buffer to
                    // reach index i + 76.
                    int messageSize = (messageBuffer[i + 2] & 0xFF) << 8 | messageBuffer[i + 3] & 0xFF;

                    // wait for the rest of the frame to arrive
                    if (i + 6 + messageSize > messageBuffer.length) {
                        pendingFrameStart = i;
                        break;
                    }

                    // The extracted copy starts at the command byte, so currentMessage[0] is the
                    // command, [1] and [2] are the size, and the payload starts at index 3.
                    byte[] currentMessage = extractBuffer(messageBuffer, i+1, 4 + messageSize);

                    // After a message is consumed, i is set to -1 so the loop increment restarts the scan at 0
                    switch (currentMessage[0]) {
                        case (byte) 0x59:
                            // These two commands have no payload read; six bytes from the start
                            // byte are removed.
                            messageBuffer = rearrangeBuffer(messageBuffer, i + 6);
                            i = -1;

                            continue;

                        case (byte) 0x5A:
                            messageBuffer = rearrangeBuffer(messageBuffer, i + 6);
                            i = -1;

                            continue;

                        case (byte) 0x75:

                            //processACK
                            byte messageSequenceNumber = currentMessage[3];
                            // Every decoded report is acknowledged through the callback before its
                            // payload is used.
                            callback.sendAck(sendAck());

                            messageBuffer = rearrangeBuffer(messageBuffer, i + 6 + messageSize);
                            i = -1;

                            continue;

                        case (byte) 0x76:

                            // Receiving the trip report ends its repetition in startComm.
                            tripRecordPending = false;
                            callback.sendAck(sendAck());

                            String consecutiveNo = "";
                            // Fields are fixed-width ASCII digits read by offset from index 3; a
                            // non-digit byte makes BigDecimal throw, and the catch below empties
                            // the whole buffer.
                            for (int j = 3; j < 11; j++) {
                                consecutiveNo += (char) currentMessage[j];
                            }

                            // parsed, but the value is not used
                            new BigDecimal(consecutiveNo).setScale(4).divide(new BigDecimal("100"), RoundingMode.HALF_UP);

                            String hundredExtraFare = "";
                            for (int j = 11; j < 19; j++) {
                                hundredExtraFare += (char) currentMessage[j];
                            }

                            // Amounts are sent in hundredths: "00001250" gives 1250.0000, divided
                            // by 100 with scale 4 gives 12.5000.
                            BigDecimal extraFare = new BigDecimal(hundredExtraFare).setScale(4).divide(new BigDecimal("100"), RoundingMode.HALF_UP);

                            String hundredTotalFare = "";
                            for (int j = 19; j < 27; j++) {
                                hundredTotalFare += (char) currentMessage[j];
                            }
                            BigDecimal totalFare = new BigDecimal(hundredTotalFare).setScale(4).divide(new BigDecimal("100"), RoundingMode.HALF_UP);

                            String hundredHiredDist = "";
                            for (int j = 27; j < 35; j++) {
                                hundredHiredDist += (char) currentMessage[j];
                            }

                            String tripNo = "";
                            for (int j = 35; j < 43; j++) {
                                tripNo += (char) currentMessage[j];
                            }

                            String firstDigit = "";
                            for (int j = 43; j < 44; j++) {
                                firstDigit += (char) currentMessage[j];
                            }

                            String lastDigit = "";
                            for (int j = 44; j < 45; j++) {
                                lastDigit += (char) currentMessage[j];
                            }

                            String date = "";
                            for (int j = 45; j < 53; j++){
                                date += (char) currentMessage[j];
                            }

                            String startTime = "";
                            for (int j = 53; j < 59; j++){
                                startTime += (char) currentMessage[j];
                            }

                            String endTime = "";
                            for (int j = 59; j < 65; j++){
                                endTime  += (char) currentMessage[j];
                            }

                            String unknown = "";
                            for (int j = 65; j < 73; j++){
                                unknown += (char) currentMessage[j];
                            }

                            TripRecord tripRecord =  new TripRecord();

                            // Fare excludes extras: a total of 15.0000 and extra of 2.5000 give
                            // "12.50".
                            tripRecord.setFare(totalFare.subtract(extraFare).setScale(2, RoundingMode.HALF_UP).toPlainString());
                            tripRecord.setExtraFare(extraFare.setScale(2, RoundingMode.HALF_UP).toPlainString());
                            // Distance is scaled up by 100 here: "00000035" gives "3500.00".
                            tripRecord.setHiredDistance(new BigDecimal(hundredHiredDist).setScale(4).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP).toPlainString());

                            tripRecord.setDate(date);
                            tripRecord.setStartTime(startTime);
                            tripRecord.setEndTime(endTime);
                            tripRecord.setTripConsecutiveNo(tripNo);

                            // Sets hired distance again from softwareDistance, so the record ends
                            // up with this value rather than the one parsed above.
                            tripRecord.setHiredDistance(Float.toString(softwareDistance));
                            tripRecord.setTripType(String.valueOf(detectedTariff));

                            // The record is tied to the first job in the model when there is one;
                            // otherwise the target is "-".
                            if (Model.getMyJobsCount() > 0) {
                                tripRecord.setIdTarget(Model.getMyJobsAtPosition(0).getIdTarget());
                            }
                            else {
                                tripRecord.setIdTarget("-");
                            }

                            // The record is stored, not sent; it is passed on later when the meter
                            // reports available after a hire.
                            NetCabService.currentTaximeterTripRecord = tripRecord;

                            TaxiMeterInterface.log("ITaksi rcv: trip report: " + consecutiveNo + "," + hundredExtraFare + "," + hundredTotalFare + "," + hundredHiredDist + "," + tripNo + "," + firstDigit + "," + lastDigit + "," + date + "," + startTime + "," + endTime + "," + unknown);

                            messageBuffer = rearrangeBuffer(messageBuffer, i + 6 + messageSize);
                            i = -1;

                            continue;

                        case (byte)0x7A: //currentRate report

                            callback.sendAck(sendAck());

                            String currentRate = "";
                            for (int j = 3; j < 4; j++) {
                                currentRate += (char) currentMessage[j];
                            }

                            String rateNotUsed = "";
                            for (int j = 4; j < 8; j++) {
                                rateNotUsed += (char) currentMessage[j];
                            }

                            // A rate of 0 does not overwrite the detected tariff, so the last
                            // tariff above zero is kept through the trip.
                            if(Integer.parseInt(currentRate) > 0)
                                detectedTariff = Integer.parseInt(currentRate);

                            TaxiMeterInterface.log("ITaksi rcv: currentRate report: " + currentRate + "," + rateNotUsed);

                            messageBuffer = rearrangeBuffer(messageBuffer, i + 6 + messageSize);
                            i = -1;

                            continue;

                        case (byte)0x79: //dailyStatistics report response

                            // Receiving statistics ends the repeated statistics request in
                            // startComm.
                            dailyStatisticsRequestPending = false;
                            callback.sendAck(sendAck());

                            String statisticsHeader = "";
                            for (int j = 3; j < 4; j++) {
                                statisticsHeader += (char) currentMessage[j];
                            }

                            String fareAmount = "";
                            // Statistics fields are ten ASCII digits each, starting after a
                            // one-byte header at index 3.
                            for (int j = 4; j < 14; j++) {
                                fareAmount += (char) currentMessage[j];
                            }

                            String extraCharges = "";
                            for (int j = 14; j < 24; j++) {
                                extraCharges += (char) currentMessage[j];
                            }

                            String totalDistance = "";
                            for (int j = 24; j < 34; j++) {
                                totalDistance += (char) currentMessage[j];
                            }

                            String hiredDistance = "";
                            for (int j = 34; j < 44; j++) {
                                hiredDistance += (char) currentMessage[j];
                            }

                            String tripsQuantity = "";
                            for (int j = 44; j < 54; j++) {
                                tripsQuantity += (char) currentMessage[j];
                            }

                            ShiftRecord shiftRecord = new ShiftRecord();
                            shiftRecord.setFareAmount(fareAmount);
                            shiftRecord.setExtraCharges(extraCharges);
                            shiftRecord.setTotalDist(totalDistance);
                            shiftRecord.setHiredDist(hiredDistance);
                            shiftRecord.setTripsQty(tripsQuantity);

                            // The starting snapshot is taken only once per hire, while it is still
                            // null. Hired distance is in tenths: "0000001234" gives 1234.0 divided
                            // by 10, that is 123.4.
                            if(startingDistanceHackPending && currentStartingHiredDistance == null){
                                currentStartingHiredDistance = new BigDecimal(hiredDistance).setScale(1).divide(new BigDecimal("10"));
                                TaxiMeterInterface.log("ITaksi rcv: startingDistanceHack report: " + statisticsHeader + "," + fareAmount + "," + extraCharges + "," + totalDistance + "," + hiredDistance + "," + tripsQuantity);
                            }
                            else if(endingDistanceHackPending){
                                currentEndingHiredDistance = new BigDecimal(hiredDistance).setScale(1).divide(new BigDecimal("10"));
                                TaxiMeterInterface.log("ITaksi rcv: endingDistanceHack report: " + statisticsHeader + "," + fareAmount + "," + extraCharges + "," + totalDistance + "," + hiredDistance + "," + tripsQuantity);
                            }
                            else {
                                // A statistics reply that is not a distance snapshot is sent on as
                                // a shift record only when a reset is pending, and is handed to
                                // shiftRecordReceived in every case.
                                if (dailyStatisticsResetRequestPending) sendShiftRecord(shiftRecord);
                                shiftRecordReceived(shiftRecord);
                                TaxiMeterInterface.log("ITaksi rcv: dailyStatistics report: " + statisticsHeader + "," + fareAmount + "," + extraCharges + "," + totalDistance + "," + hiredDistance + "," + tripsQuantity);
                            }

                            messageBuffer = rearrangeBuffer(messageBuffer, i + 6 + messageSize);
                            i = -1;

                            continue;

                        case (byte) 0x77: //status report:

                            // Status codes are ASCII digits '0' to '4' (0x30 to 0x34).
                            int statusCode = (currentMessage[3] & 0xFF); //MUST BE CONVERTED TO UNSIGNED BYTE WITH & 0xFF;
                            callback.sendAck(sendAck());

                            TaxiMeterInterface.log("ITaksi rcv: status report: " + statusCode);

                            switch (statusCode){
                                case 0x30: //Available for hire

                                    // If the app still shows Hired when the meter reports
                                    // available, the trip has ended: the stored trip record is
                                    // handed over once and invoicing is marked as in progress.
                                    if(TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Hired && artificialHiredState == false){
                                        artificialHiredState = true;
                                        tripInvoicingInProgress = true;
                                        tripRecordReceived(NetCabService.currentTaximeterTripRecord);

                                    }

                                    // Per-trip state is reset only when no invoicing is in
                                    // progress, so it survives until that flag is cleared
                                    // elsewhere.
                                    if(!tripInvoicingInProgress) {
                                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                                        detectedTariff = 0;
                                        artificialHiredState = false;
                                        startingDistanceHackPending = false;
                                        endingDistanceHackPending = false;
                                        currentEndingHiredDistance = null;
                                        currentStartingHiredDistance = null;
                                    }
                                    break;

                                case 0x31: //Hired
                                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);

                                    // The starting-distance statistics request is queued only on
                                    // the first hired report of a trip, not on repeats.
                                    if(!startingDistanceHackPending) {
                                        startingDistanceHackPending = true;
                                        dailyStatisticsRequestPending = true;
                                    }
                                    // A hired report after code 0x32 clears the ending snapshot
                                    // flag, so later statistics replies are no longer stored as
                                    // the ending distance.
                                    endingDistanceHackPending = false;
                                    break;

                                case 0x32:
                                    // Code 0x32 still shows the app as Hired, but also requests
                                    // the ending-distance statistics and the trip record, and
                                    // wakes the screen.
                                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);

                                    if(!endingDistanceHackPending) {
                                        dailyStatisticsRequestPending = true;
                                        endingDistanceHackPending = true;
                                    }
                                    tripRecordPending = true;
                                    TaxiMeterInterface.sendWakeScreenRequest();
                                    break;

                                case 0x34:
                                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Disabled);
                                    break;
                            }

                            // Status codes not listed above change nothing, but their frame is
                            // still removed from the buffer.
                            messageBuffer = rearrangeBuffer(messageBuffer, i + 6 + messageSize);
                            i = -1;

                            continue;
                    }
                }
            }

            // drop bytes that cannot belong to a frame
            if (pendingFrameStart > 0) {
                messageBuffer = rearrangeBuffer(messageBuffer, pendingFrameStart);
            } else if (pendingFrameStart < 0 && messageBuffer.length > 4) {
                messageBuffer = rearrangeBuffer(messageBuffer, messageBuffer.length - 4);
            }

            messageDump = "ITaksi rcv: end MESSAGE BUFFER:";
            for (int i = 0; i < messageBuffer.length; i++)
                messageDump += String.format("", Integer.toHexString(messageBuffer[i] & 0xFF)).replace(' ', '0').toUpperCase() + " ";

        } catch (Exception e){
            // Any failure, such as a bad digit field or an out-of-range copy, discards all
            // buffered bytes, so decoding starts again on fresh data.
            messageBuffer = new byte[0];
            e.printStackTrace();
        }
    }

    /**
     * Returns a new array holding the bytes from start to the end; a start equal to the length
     * gives an empty array.
     */
    private byte[] rearrangeBuffer(byte[] buffer, int start){
        ByteBuffer bb = ByteBuffer.wrap(new byte[buffer.length - start]);
        bb.put(buffer, start, buffer.length - start);
        return bb.array();
    }

    /**
     * Copies extractLength bytes from offset; a length running past the buffer throws, which
     * processTraffic catches.
     */
    private byte[] extractBuffer(byte[] buffer, int offset, int extractLength){
        ByteBuffer bb = ByteBuffer.wrap(new byte[extractLength]);
        bb.put(buffer, offset, extractLength);
        return bb.array();
    }

    /**
     * Lists the seven command bytes accepted after a 0x02 start byte; processTraffic handles each
     * one in its switch.
     */
    private boolean IsCommand(byte command){
        if(command == 0x59 || command == 0x5A || command == 0x77 || command == 0x76 || command == 0x79 || command == 0x75 || command == 0x7A){
            return true;
        }
        return false;
    }
}
