/*
 * Connects a Hale toolkit Printer and turns its callbacks into meter status changes and trip
 * records, so the byte-stream methods here do nothing. The constructor creates and connects the
 * Printer, registers this object as each listener type, and sets up the NetCabService printing
 * service; onConnect repeats that setup on every connect. onStatus maps device statuses to
 * SetMeterStatus values, and a pair of flags keeps the meter in Hired after the device already
 * reports for hire. onTrip turns each Trip into a TripRecord stored in
 * NetCabService.currentTaximeterTripRecord.
 */
package android.taxi.meterinterface.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.printing.PrintService;
import android.taxi.service.NetCabService;

import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Printer;
import at.hale.toolkit.Trip;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaleMCT06Protocol extends BaseProtocol implements HaleDevice.OnStatusChangeListener,HaleDevice.OnStatusListener,HaleDevice.OnBluetoothVersionListener,HaleDevice.OnCloseListener,HaleDevice.OnConnectListener,HaleDevice.OnErrorListener,HaleDevice.OnPowerListener,HaleDevice.OnTripListener {

    private static final Logger log = LoggerFactory.getLogger(PrintService.TAG_PRINTSERVICE);
    /**
     * Public and static, so other code can read or clear it. This class only sets it to true, and
     * while it is true FOR_HIRE reports never switch the meter to ForHire.
     */
    public static boolean tripInvoicingInProgress = false;
    /**
     * True while a FOR_HIRE report is being held back for a Hired meter, so the invoicing flag is
     * raised only once per hold; it is cleared when ForHire is finally applied.
     */
    private boolean artificialHiredState = false;
    private BaseProtocolInterface callback;

    /**
     * Status from the previous onStatus call; the STOPPED case reads it.
     */
    private HaleDevice.Status mLastReportedStatus = HaleDevice.Status.UNKNOWN;

    private Printer printer;

    public HaleMCT06Protocol(BaseProtocolInterface bpi, Context ctx, BluetoothAdapter ba, BluetoothDevice bd){

        protocolDirection = 0;
        connectionType = 0;

        callback = bpi;

        printer = new Printer(ctx,ba,bd);

        printer.connect(true);
        printer.addOnStatusChangeListener(this);
        printer.addOnStatusListener(this);
        printer.addOnBluetoothVersionListener(this);
        printer.addOnCloseListener(this);
        printer.addOnConnectListener(this);
        printer.addOnErrorListener(this);
        printer.addOnPowerListener(this);
        printer.addOnTripListener(this);

        NetCabService.initializePrintingService(2,callback, null,printer);

    }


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

    }


    @Override
    public void onStatusChange(HaleDevice haleDevice, HaleDevice.Status status) {
    }

    /**
     * Example: with the meter Hired, the first FOR_HIRE sets both flags and skips ForHire. Later
     * FOR_HIRE reports skip the first block and apply ForHire, clearing artificialHiredState, only
     * once tripInvoicingInProgress is false again.
     */
    @Override
    public void onStatus(HaleDevice haleDevice, HaleDevice.Status status) {
        TaxiMeterInterface.log("HALE rcv: (" + haleDevice.toString() + ") status report: " + status.toString());
        switch (status) {
            case FOR_HIRE:
                // meter still hired locally: treat the trip as being invoiced instead of switching to for hire
                if (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Hired && !artificialHiredState) {
                    artificialHiredState = true;
                    tripInvoicingInProgress = true;
                }

                if (!tripInvoicingInProgress) {
                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                    artificialHiredState = false;
                }
                break;

            case HIRED:
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                break;

            // Wakes the screen, then reports Hired unless the previous report was FOR_HIRE; a stop
            // right after for hire leaves the meter status unchanged.
            case STOPPED:
                TaxiMeterInterface.sendWakeScreenRequest();
                if(mLastReportedStatus!= HaleDevice.Status.FOR_HIRE) {
                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                }
                break;

            case UNKNOWN:
                // Check again current status
                HaleDevice.Status currentPrinterStatus = printer.getTaxiStatus();
                // Same mapping as above, except STOPPED becomes Hired with no screen wake or
                // previous-status check, and a second UNKNOWN sets Disabled.
                switch (currentPrinterStatus){
                    case FOR_HIRE:
                        if (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Hired && !artificialHiredState) {
                            artificialHiredState = true;
                            tripInvoicingInProgress = true;
                        }

                        if (!tripInvoicingInProgress) {
                            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                            artificialHiredState = false;
                        }
                        break;

                    case HIRED:
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                        break;

                    case STOPPED:
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                        break;

                    case UNKNOWN:
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Disabled);
                        break;
                }
                break;
        }
        // Stored for every report; after UNKNOWN it holds UNKNOWN, not the re-queried status.
        mLastReportedStatus = status;
    }


    @Override
    public void onTrip(HaleDevice haleDevice, Trip trip) {
        TaxiMeterInterface.log("HALE rcv: (" + haleDevice.toString() + ") trip report: " + trip.toString());
        TripRecord newTrip = new TripRecord();
        // The date and the end time both come from the trip's end time, formatted with this one
        // date-and-time pattern.
        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        newTrip.setDate(dFormat.format(trip.getTimeEnd().getTime()));
        newTrip.setEndTime(dFormat.format(trip.getTimeEnd().getTime()));
        newTrip.setStartTime(dFormat.format(trip.getTimeStart().getTime()));
        newTrip.setFare(String.valueOf(trip.getFare()));
        newTrip.setExtraFare(String.valueOf(trip.getExtras()));
        newTrip.setIsFixedPrice(String.valueOf(trip.isFixedPrice()));

        // getDistance is scaled by 1000, and 50 is subtracted only from values above 50. For
        // example, 0.5 gives 500 and then 450, while results of 50 or less stay unchanged.
        double distanceInMeters = trip.getDistance() * 1000;
        if (distanceInMeters > 50)
            distanceInMeters = distanceInMeters - 50;

        newTrip.setHiredDistance(String.valueOf(distanceInMeters));
        newTrip.setTripConsecutiveNo(String.valueOf(trip.getNumber()));

        // Takes the target id from the first entry in Model's job list, or "-" when the list is
        // empty.
        if (Model.getMyJobsCount() > 0) {
            String id = Model.getMyJobsAtPosition(0).getIdTarget();
            newTrip.setIdTarget(id);
        } else {
            newTrip.setIdTarget("-");
        }
        // Stored in the shared NetCabService field, and the same object is then passed to
        // tripRecordReceived.
        NetCabService.currentTaximeterTripRecord = newTrip;

        tripRecordReceived(NetCabService.currentTaximeterTripRecord);
    }

    @Override
    public void onError(HaleDevice haleDevice, Exception e) {
        log.debug("HALE OnError: " + e.getMessage());
    }

    @Override
    public void onConnect(HaleDevice haleDevice) {
        log.debug("HALE OnConnect: initializing print service");
        // Repeats the constructor's printing setup on each connect, then marks meter status as
        // automated.
        NetCabService.initializePrintingService(2,callback, null,printer);
        TaxiMeterInterface.taximeterStatusAutomatized = true;
    }

    @Override
    public void onClose(HaleDevice haleDevice) {
        log.debug("HALE OnClose:");
    }

    @Override
    public void onVersion(HaleDevice haleDevice, String s) {
        log.debug("HALE onVersion: " + s);
    }

    @Override
    public void onPower(HaleDevice haleDevice, HaleDevice.Power power, Integer integer) {
    }


}
