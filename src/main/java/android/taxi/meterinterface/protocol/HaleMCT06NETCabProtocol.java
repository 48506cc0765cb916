/*
 * Rebuilds 22-byte trip records from a byte stream that can arrive in pieces. processTraffic
 * appends each chunk to a static buffer and scans it for a 0x04 0x0B header. When a whole record
 * is present, it decodes the record into a TripRecord, passes it to sendTripRecord and then
 * tripRecordReceived, and removes it with rearrangeBuffer. A partial record stays in the buffer
 * for the next call.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HaleMCT06NETCabProtocol extends BaseProtocol
{
    private static final String TAG = "HaleMCT06NETCabProtocol";
    public HaleMCT06NETCabProtocol(BaseProtocolInterface bpi){

        protocolDirection = 0;
        connectionType = 1;

    }


    /**
     * Static, so pending bytes persist between calls and are shared by every instance of this
     * class.
     */
    private static byte[] messageBuffer = new byte[0];
    @Override
    public byte[] startComm(){
        return null;
    }

    @Override
    public byte[] endComm() {
        return null;
    }

    @Override
    public byte[] sendAck()
    {
        return null;
    }

    @Override
    public void sendCommand(byte[] command) {

    }

    @Override
    public void processTraffic(byte[] buffer, int bytesRead) {
        int i=0;
        ByteBuffer arrangeBuffer;

        try {
            // Old bytes go first and new ones after them, so a record split over two reads is
            // joined in order; only the first bytesRead bytes of buffer are used.
            arrangeBuffer = ByteBuffer.wrap(new byte[(messageBuffer.length + bytesRead)]);
            arrangeBuffer.put(messageBuffer,0,messageBuffer.length);
            arrangeBuffer.put(buffer,0,bytesRead);
            messageBuffer = arrangeBuffer.array();


            conf_frame_message: while(i < messageBuffer.length) {
                try {
                    // If 0x04 is the last byte, reading i + 1 throws; the inner catch then ends
                    // the scan and the buffer is kept until more bytes arrive.
                    if (messageBuffer[i] == 0x04) {
                        // 0x04 0x0B starts a 22-byte trip record

                        if ((messageBuffer[i + 1] & 0xFF) == 0x0B) {
                            // If fewer than 22 bytes follow the header, i jumps to the end so the
                            // loop exits and the partial record waits in the buffer.
                            if (messageBuffer.length >= i + 0x16) {
                                int messageLength = 0x16;
                                ByteBuffer tripPacket = ByteBuffer.wrap(new byte[messageLength]);
                                tripPacket.put(messageBuffer, i, messageLength);
                                byte[] data = tripPacket.array();

                                int consecutive_no = data[2] & 0xFF;

                                byte actual_sh = data[3];
                                byte actual_sm = data[4];

                                // Multi-byte fields are big-endian and are padded with leading
                                // zeros to four bytes for getInt, so 0x00 0x01 0x2C gives 300.
                                // Bytes 20 and 21 of the record are not read.
                                byte[] temp = {0,data[5],data[6],data[7]};
                                int startDistance = ByteBuffer.wrap(temp).getInt();

                                byte actual_eh = data[8];
                                byte actual_em = data[9];

                                byte[] temp2 = {0,data[10],data[11],data[12]};
                                int endDistance = ByteBuffer.wrap(temp2).getInt();


                                byte[] temp3 = {0,data[13],data[14],data[15]};
                                int fwe = ByteBuffer.wrap(temp3).getInt();

                                byte[] temp4 = {0,0,data[16],data[17]};
                                int extra_waited = ByteBuffer.wrap(temp4).getInt();

                                byte[] temp5 = {0,0,data[18],data[19]};
                                int fare = ByteBuffer.wrap(temp5).getInt();


                                TaxiMeterInterface.log("Received TRIP COMMAND:  TN: " + consecutive_no + ", BEGIN: " + actual_sh + ":" + actual_sm + ", BDISTANCE: " + startDistance + ", END: " + actual_eh + ":" + actual_em + ", EDISTANCE: " + endDistance +
                                        ", FWE: " + fwe + ", EXT: " + extra_waited + ", FARE: " + fare);

                                TripRecord newTripRecord = new TripRecord();

                                newTripRecord.setTripConsecutiveNo("" + consecutive_no);
                                // Uses the device's date at parse time, because the record carries
                                // no date.
                                newTripRecord.setDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                                // Hour and minute are printed as signed bytes without padding, so
                                // 9 and 5 become "9:5:00".
                                newTripRecord.setStartTime(actual_sh + ":" + actual_sm + ":00");
                                newTripRecord.setEndTime(actual_eh + ":" + actual_em + ":00");
                                // Example: a start of 300 and an end of 345 give (345 - 300) * 100
                                // = 4500.
                                newTripRecord.setHiredDistance("" + ((endDistance-startDistance)*100));
                                // Divided by 100 as a double, so 1250 becomes "12.5".
                                newTripRecord.setFare("" + ((double)fare / 100));
                                addLog("processTraffic, sendTripRecordToServer");
                                sendTripRecord(newTripRecord);
                                tripRecordReceived(newTripRecord);

                                // Drops everything up to the end of this record, including any
                                // bytes before its header, then restarts the scan at 0 on the
                                // shorter buffer.
                                messageBuffer = rearrangeBuffer(messageBuffer,messageLength+i);
                                i = 0;
                                continue conf_frame_message;
                            }else{
                                i = messageBuffer.length;
                            }
                        }
                    }
                    i++;
                }catch (Exception ex){
                    ex.printStackTrace();
                    break conf_frame_message;
                }
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }


    /**
     * Returns a new array without the first bytesRead bytes, so a 30-byte buffer cut at 22 keeps
     * its last 8. A bytesRead larger than the buffer length gives a negative size and throws.
     */
    private byte[] rearrangeBuffer(byte[] buffer, int bytesRead){
        ByteBuffer arrangeBuffer;

        arrangeBuffer = ByteBuffer.wrap(new byte[(buffer.length - bytesRead)]);
        arrangeBuffer.put(buffer,bytesRead,buffer.length-bytesRead);

        return arrangeBuffer.array();
    }


    private void addLog(String s){
        TaxiMeterInterface.log("HaleMCT06NETCabProtocol; " + s);
    }
}
