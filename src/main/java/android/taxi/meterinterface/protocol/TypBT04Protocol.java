/*
 * Decodes text reports from a taxi meter that arrive as raw bytes in chunks of any size.
 * processTraffic filters each byte into trafficQueue, or acts at once on two single-byte status
 * signals, then calls processMessage repeatedly until no complete "$T...#X" frame remains.
 * processMessage cuts out one frame, and the frame's third character selects the action: a status
 * change, a TripRecord built from numbered fields, or a ShiftRecord built the same way, each
 * passed to the inherited send methods. trafficQueue is the only state kept between calls, so a
 * frame split across reads is finished by later bytes. The command-side methods send nothing and
 * return false or null.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.util.NetCabSettings;
import android.util.Log;

public class TypBT04Protocol extends BaseProtocol {

    private static final String TAG = "TypBT04Protocol";
    /**
     * Every frame starts with these two characters, and the state letter sits right after them at
     * index 2.
     */
    private static final String MESSAGE_START = "$T";
    private static final char STATE_POWERED = 'P';
    private static final char STATE_FREE = 'F';
    private static final char STATE_HIRED = 'S';
    private static final char STATE_DRIVING_TO_TARGET = 'A';
    private static final char STATE_END_DRIVE = 'E';
    private static final char STATE_METER_REPORT = 'R';
    /**
     * The meter never sends this pair literally: it is '#' followed by a carriage return, because
     * processTraffic turns '\r' into 'X' and drops a received 'X' as an unknown byte.
     */
    private static final String MESSAGE_END = "#X";
    private static final String DELIMITER = ":";
    /**
     * Holds filtered characters not yet consumed, so a partial frame survives until the next call
     * completes it.
     */
    private String trafficQueue = "";

    public TypBT04Protocol(BaseProtocol.BaseProtocolInterface bpi) {
        protocolDirection = 0;
        connectionType = 0;
        // Set from whether the configured company id equals 815, read once when the protocol is
        // constructed.
        TaxiMeterInterface.taximeterStatusAutomatized = NetCabSettings.getCompanyId() == 815;
    }

    @Override
    public void processTraffic(byte[] data, int datalen) {
        int x;
        byte b;
        // Only digits, ':', '$', '#', '.', and the letters T, F, A, S, P, E, R are queued; spaces,
        // 'X' and every other byte are logged and dropped, so field values can contain nothing
        // else.
        for (x = 0; x < datalen; ++x) {

            b = data[x];
            switch(b) {
                // NUL bytes are skipped without logging.
                case 0:
                    break;
                // Ignored bytes
                case 'd':
                case 'f':
                case 'l':
                    break;
                case '0':
                    trafficQueue += "0";
                    break;
                case '1':
                    trafficQueue += "1";
                    break;
                case '2':
                    trafficQueue += "2";
                    break;
                case '3':
                    trafficQueue += "3";
                    break;
                case '4':
                    trafficQueue += "4";
                    break;
                case '5':
                    trafficQueue += "5";
                    break;
                case '6':
                    trafficQueue += "6";
                    break;
                case '7':
                    trafficQueue += "7";
                    break;
                case '8':
                    trafficQueue += "8";
                    break;
                case '9':
                    trafficQueue += "9";
                    break;
                case ':':
                    trafficQueue += DELIMITER;
                    break;
                case '$':
                    trafficQueue += "$";
                    break;
                case '#':
                    trafficQueue += "#";
                    break;

                case 'F':
                    trafficQueue += "F";
                    Log.d(TAG, "STATE_FREE F");
                    break;

                case 'A':
                    trafficQueue += "A";
                    Log.d(TAG, "STATE_END_DRIVE A");
                    break;

                case 'T':
                    trafficQueue += "T";
                    break;

                case 'S':
                    trafficQueue += "S";
                    Log.d(TAG, "STATE_HIRED S");
                    break;

                case 'P':
                    trafficQueue += "P";
                    Log.d(TAG, "STATE_POWERED P");
                    break;

                // '@' and '>' are acted on at once and never queued, so they change the meter
                // status even in the middle of a frame.
                case '@':
                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                    break;

                case 'E':
                    trafficQueue += "E";
                    Log.d(TAG, "STATE_END_DRIVE E");
                    break;

                case 'R':
                    trafficQueue += "R";
                    Log.d(TAG, "STATE_METER_REPORT R");
                    break;

                // A carriage return becomes 'X', which both separates the lines of a frame and
                // completes the "#X" end marker.
                case '\r':
                    trafficQueue += "X";
                    break;

                // A line feed becomes a space, which parsing trims from the line that follows it.
                case '\n':
                    trafficQueue += " ";
                    break;

                case '.':
                    trafficQueue += ".";
                    break;

                case '>':
                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                    break;

                default:
                    Log.d(TAG, "UNKNOWN BYTE: " + Byte.toString(data[x]));
            }
        }

        // Every complete message already in the queue is handled before this call returns.
        int s;
        // The do-while runs processMessage at least once even without a full frame, which trims
        // the queue; it repeats only while a "#X" follows the first "$T".
        do {
            processMessage();
            s = trafficQueue.indexOf(MESSAGE_START);
        } while (s >= 0 && trafficQueue.indexOf(MESSAGE_END, s) > s);
    }

    private void processMessage() {
        // Both indices are of first occurrences, so an end marker left from an earlier partial
        // frame can come before the start.
        int start = trafficQueue.indexOf(MESSAGE_START);
        int end = trafficQueue.indexOf(MESSAGE_END);

        // No start of message: only a trailing '$' can still begin one
        if(start < 0) {
            // A trailing "$" is kept because "$T" may be split across reads; for example "12$"
            // becomes "$" and anything else is discarded.
            trafficQueue = trafficQueue.endsWith("$") ? "$" : "";
            return;
        }

        // No complete message?
        if(end < 0) {
            // Bytes before the start are dropped and the partial frame waits for more input.
            trafficQueue = trafficQueue.substring(start);
            return;
        }

        // End before start -> we have an incomplete start of message
        if(start >= end) {
            trafficQueue = trafficQueue.substring(start);
            // After trimming, the end is searched again from the new start; for example "#X$TF#X"
            // becomes "$TF#X", which the recursive call handles as a complete F frame.
            processMessage();
            return;
        }

        // We have a complete message

        String message = trafficQueue.substring(start, end+2);
        // replace removes every occurrence of this exact frame text from the queue, not only the
        // first one.
        trafficQueue = trafficQueue.replace(message, "");

        // P and A frames are accepted but cause no action, and unknown state letters are ignored.
        switch(message.charAt(2)) {
            case STATE_POWERED:
                break;
            case STATE_FREE:
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                break;
            case STATE_HIRED:
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                break;
            case STATE_DRIVING_TO_TARGET:
                break;
            case STATE_END_DRIVE:
                Log.d(TAG, message);

                // The frame is stripped of "$T", its state letter and "#X", then split on 'X' into
                // lines; trim removes the space a line feed left at the start of each line.
                TripRecord trip = new TripRecord();

                String msg = message.replace(MESSAGE_START, "");
                String msg1 = msg.substring(1);
                String msg2 = msg1.replace(MESSAGE_END, "");
                String parts[] = msg2.split("X");

                for (String part2 : parts) {
                    String part[];
                    Log.d(TAG, part2);
                    part = part2.trim().split(DELIMITER);

                    // A line without exactly one colon is taken as the end timestamp when it has
                    // at least ten characters; shorter ones, including empty lines, are skipped.
                    if (part.length != 2) {
                        if (part.length == 0 || part[0].length() < 10) {
                            continue;
                        }
                        Log.d(TAG, "End time: " + part[0]);
                        // The hhmmssDDMMYY layout becomes "20YY-MM-DD hh:mm:ss"; every character
                        // from index 10 on goes into the year, so a ten-character value leaves the
                        // year as just "20".
                        String date = "20" + part[0].substring(10, part[0].length()) + "-" + part[0].substring(8, 10) + "-" + part[0].substring(6, 8);
                        Log.d(TAG, "date: " + date);
                        String time = part[0].substring(0, 2) + ":" + part[0].substring(2, 4) + ":" + part[0].substring(4, 6);
                        Log.d(TAG, "time: " + time);
                        trip.setEndTime(date + " " + time);
                        continue;
                    }

                    // Field numbers 1 to 5 are known; "01" parses as 1, and a non-numeric prefix
                    // gives -1, which falls to default.
                    switch (parseFieldNumber(part[0])) {
                        case 1:
                            Log.d(TAG, "Za\u0414\u040cetek vo\u0415\u0455nje: " + part[1]);
                            // Values shorter than ten characters would make the substring calls
                            // throw, so they are skipped and no start time is set.
                            if (part[1].length() < 10) {
                                break;
                            }

                            String date = "20" + part[1].substring(10, part[1].length()) + "-" + part[1].substring(8, 10) + "-" + part[1].substring(6, 8);
                            Log.d(TAG, "date: " + date);
                            String time = part[1].substring(0, 2) + ":" + part[1].substring(2, 4) + ":" + part[1].substring(4, 6);
                            Log.d(TAG, "time: " + time);

                            // setDate receives the raw digits, while setStartTime receives the
                            // formatted text.
                            trip.setDate(part[1]);
                            trip.setStartTime(date + " " + time);
                            break;

                        case 2:
                            Log.d(TAG, "Ra\u0414\u040cun \u0415\u040et: " + part[1]);
                            trip.setTripConsecutiveNo(part[1]);
                            break;

                        case 3:
                            Log.d(TAG, "Prevo\u0415\u0455enih km: " + part[1]);
                            trip.setHiredDistance(part[1]);
                            break;

                        case 4:
                            Log.d(TAG, "Popust: " + part[1]);
                            trip.setDiscount(part[1]);
                            break;

                        case 5:
                            Log.d(TAG, "Za pla\u0414\u040cilo: " + part[1]);
                            trip.setFare(part[1]);
                            break;

                        default:
                            break;

                    }
                }

                addLog("processMessage, STATE_END_DRIVE, sendTripRecordToServer");
                // The trip is sent even if no field matched, and only then is the status moved to
                // PaymentInProgress.
                sendTripRecord(trip);
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.PaymentInProgress);
                break;

            case STATE_METER_REPORT:
                Log.d(TAG, "METER_REPORT: " + message);

                ShiftRecord shift = new ShiftRecord();

                // msg, msg1, msg2 and parts are declared in the STATE_END_DRIVE case but share the
                // switch's scope, so they must be assigned here; moving those declarations into a
                // block would stop this case from compiling.
                msg = message.replace(MESSAGE_START, "");
                msg1 = msg.substring(1);
                msg2 = msg1.replace(MESSAGE_END, "");
                parts = msg2.split("X");

                for (String part2 : parts) {
                    String part[];
                    part = part2.trim().split(DELIMITER);

                    // Unlike trip frames, a report frame has no timestamp line, so every line
                    // without exactly one colon is skipped.
                    if (part.length != 2) {
                        continue;
                    }

                    switch (parseFieldNumber(part[0])) {
                        case 1:
                            Log.d(TAG, "Dnevno prevo\u0415\u0455eno: " + part[1] + "km");
                            shift.setDailyDist(part[1]);
                            break;

                        case 2:
                            Log.d(TAG, "Dnevno enot: " + part[1] + "din");
                            shift.setUnitsQty(part[1]);
                            break;

                        case 3:
                            Log.d(TAG, "Skupaj prevo\u0415\u0455enih: " + part[1] + "km v tarifi 1");
                            shift.setHiredDistTariff1(part[1]);
                            break;

                        case 4:
                            Log.d(TAG, "Skupaj prevo\u0415\u0455enih: " + part[1] + "km v tarifi 2");
                            shift.setHiredDistTariff2(part[1]);
                            break;

                        case 5:
                            Log.d(TAG, "Skupaj prevo\u0415\u0455enih: " + part[1] + "km");
                            shift.setTotalDist(part[1]);
                            break;

                        case 6:
                            Log.d(TAG, "Skupaj pla\u0414\u040canih prevo\u0415\u0455enih: " + part[1] + "km");
                            shift.setHiredDist(part[1]);
                            break;

                        case 7:
                            Log.d(TAG, "Skupno \u0415\u040etevilo pla\u0414\u040canih vo\u0415\u0455enj: " + part[1]);
                            shift.setTripsQty(part[1]);
                            break;

                        case 8:
                            Log.d(TAG, "Vsota pla\u0414\u040canih minut mirovanja: " + part[1]);
                            shift.setWaitingTime(part[1]);
                            break;

                        case 9:
                            Log.d(TAG, "Skupen zaslu\u0415\u0455ek: " + part[1]);
                            shift.setFareAmount(part[1]);
                            break;

                        default:
                            // Unknown field numbers, including -1 from a non-numeric prefix, are
                            // logged with the whole line and otherwise ignored.
                            Log.d(TAG, "Neznano: " + part2);
                            break;
                    }

                }

                // The shift record is sent even when no field matched.
                sendShiftRecord(shift);
                break;
            default:
                break;
        }

    }

    @Override
    public void sendCommand(byte[] cmd) {

    }

    @Override
    public boolean hasStartCommand() {
        // Reporting false means this protocol declares no start command.
        return false;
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

    private void addLog(String s) {

        // Messages go to TaxiMeterInterface.log prefixed with the class tag.
        TaxiMeterInterface.log(TAG + "; " + s);
    }

    /**
     * Any text Integer.parseInt rejects, including an empty string, maps to -1, a number no field
     * case uses.
     */
    private static int parseFieldNumber(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
