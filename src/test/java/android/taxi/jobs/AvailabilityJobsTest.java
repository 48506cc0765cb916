/*
 * Robolectric tests of how a driver on duty becomes available or unavailable. They cover pausing
 * for a reason, street pickup, ordering a cab, stand sign-up and stand lists, zone load,
 * announcing a destination zone while driving, and the zone queue position. Each test calls fix()
 * itself and then alternates between tapping or choosing menu items, checking the exact line the
 * app sends with sent(), and typing the server's reply with type(). One test changes a static
 * setting and restores it in a finally block so that later tests see the default.
 */
package android.taxi.jobs;

import static org.junit.Assert.assertEquals;

import android.taxi.model.Model;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.util.settings.BaseSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pause, stands, zones, the zone announced while driving, street pickup and a cab for a customer, from the start. */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityJobsTest extends OnDuty {

    @Test
    public void aDriverPausesForAReasonAndComesBack() throws Exception {
        fix();
        phone.command("tap btnOnPause");
        shows("[btnPauseReason2]");
        phone.command("tap btnPauseReason2");
        // The reason sent is the number of the reason button tapped, here "2".
        sent("$J{msg:\"StartPause\",imei:\"" + DEVICE + "\",reason:\"2\"}*");
        // The pause button only turns into btnEndPause once the server's State reports
        // requested_status 2. The pause request alone does not switch it.
        type("$J{\"msg\":\"State\",\"status\":0,\"requested_status\":2,\"driver_at_location\":false}*");
        shows("[btnEndPause]");
        phone.command("tap btnEndPause");
        // Ending a pause asks for confirmation, and button1 is that dialog's positive button.
        shows("[button1]");
        phone.command("tap button1");
        sent("$J{msg:\"EndPause\",imei:\"" + DEVICE + "\"}*");
        // A State with requested_status 0 brings the driver back to available, and the pause
        // button shows again.
        type("$J{\"msg\":\"State\",\"status\":0,\"requested_status\":0,\"driver_at_location\":false}*");
        shows("[btnOnPause]");
    }

    @Test
    public void aDriverTakesAStreetPickupTheServerGrants() throws Exception {
        fix();
        phone.command("tap btnManual");
        sent("$J{msg:\"StreetPickupRequest\", imei:\"" + DEVICE + "\"}*");
        type("$J{\"msg\":\"StreetPickupResponse\",\"RequestGranted\":true}*");
        // A granted response switches the static meter status to HiredManual.
        await(() -> TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.HiredManual);
        // The status is set back to ForHireManual, so the static meter status does not carry the
        // hire into the next test.
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual); // the ride's end is job E's
    }

    @Test
    public void aDriverOrdersACabForACustomer() throws Exception {
        fix();
        phone.command("tap btnOrderNewCab");
        shows("[button1]");
        phone.command("tap button1");
        // The position goes out padded to three integer digits and six decimals, for example 46.05
        // becomes "046.050000".
        sent("$GV" + DEVICE + ",046.050000,014.500000*");
    }

    @Test
    public void aDriverRegistersAtTheStandTheServerReports() throws Exception {
        fix();
        // The server offers stand 12, named "Central", and the popup shows the name. Accepting
        // replies with the device and the stand id.
        type("$ST12||Central||false*");
        shows("[tvPopupZoneName] Central");
        phone.command("tap btnAccept");
        sent("$ST" + DEVICE + "||12*");
        // The unit list for the stand uses "&" between entries and "_" between fields, and the
        // screen's unit id then reads 12.
        type("$SUL;1_12_false&2_77_true*");
        shows("[tvUnitId] 12");
    }

    @Test
    public void aDriverSeesTheStandsAroundHim() throws Exception {
        fix();
        phone.command("menu action_stand_info");
        // The stand-list request is matched by its "$RS" prefix only, and the test does not pin
        // its fields.
        await(() -> fromApp.stream().anyMatch(m -> m.startsWith("$RS")));
        // Stands are split by "||" and each stand's fields by "&&".
        type("$RSCentral&&3&&C1&&12||Airport&&0&&A2&&14*");
        shows("Airport");
        phone.command("tap btnClose"); // the dialogs' showing flags are static: they would outlive this test's app
    }

    @Test
    public void theUnitsAtAStandThatComeAfterTheStandsClosedAreDropped() throws Exception {
        // The static flag is saved so that the finally block can restore it whatever the test's
        // outcome.
        boolean loggedUnits = BaseSettings.enableStandLoggedUnitsDisplay;
        BaseSettings.enableStandLoggedUnitsDisplay = true;
        try {
            fix();
            phone.command("menu action_stand_info");
            await(() -> fromApp.stream().anyMatch(m -> m.startsWith("$RS")));
            type("$RSCentral&&3&&1&&12*");
            shows("Central");
            phone.command("tap btnStandShowLoggedUnits");
            sent("$J{msg:\"StandLoggedUnitsRequest\",imei:\"" + DEVICE + "\",idStand:\"12\"}*");
            // The dialog is closed before the units response arrives.
            phone.command("tap btnClose");
            // This response arrives after the dialog is closed, so it must be ignored rather than
            // shown.
            type("$J{\"msg\":\"StandLoggedUnitsResponse\",\"units\":[{\"UnitCode\":\"77\"}]}*");
            // Two messages in one line show that the app still handles later input normally after
            // ignoring the stale response.
            type("$AROld Town*$QP3*");
            shows("Old Town");
        } finally {
            BaseSettings.enableStandLoggedUnitsDisplay = loggedUnits;
        }
    }

    @Test
    public void aDriverSeesHowBusyTheZonesAre() throws Exception {
        fix();
        phone.command("menu action_zone_info");
        // The expected request includes the space after the comma, because sent() compares the
        // whole line.
        sent("$J{msg:\"ZoneInfoRequest\", imei:\"" + DEVICE + "\"}*");
        type("$J{\"msg\":\"ZoneInfoResponse\",\"ZoneList\":[{\"Title\":\"Center\",\"InQueue\":2,\"Busy\":1,\"BusyDriving\":0,\"IdZone\":5}]}*");
        shows("Center");
    }

    @Test
    public void aDriverAnnouncesTheZoneHeDrivesTo() throws Exception {
        fix();
        // A "$RC03" line with only an address puts the driver into the Driving state.
        type("$RC03||Slovenska 1*");
        await(() -> Model.getDriverState() == Model.DriverState.Driving);
        // The first tap only asks for zone info, because no zone list is held yet.
        phone.command("tap ibZoneAnnounce");
        sent("$J{msg:\"ZoneInfoRequest\", imei:\"" + DEVICE + "\"}*");
        type("$J{\"msg\":\"ZoneInfoResponse\",\"ZoneList\":[{\"Title\":\"Center\",\"InQueue\":2,\"Busy\":1,\"BusyDriving\":0,\"IdZone\":5},"
                + "{\"Title\":\"Airport\",\"InQueue\":0,\"Busy\":0,\"BusyDriving\":0,\"IdZone\":9}]}*");
        // The second tap has to wait until the zone list has been stored in the static
        // Model.ZoneInfoList.
        await(() -> Model.ZoneInfoList != null);
        phone.command("tap ibZoneAnnounce");
        // The first zone in the list, Center, is preselected.
        shows("[tvZoneSignupId] Center");
        phone.command("tap increaseZoneAnnounceTime"); // Center, in 6 minutes
        phone.command("tap btnZoneSignupAccept");
        // The request carries the zone's IdZone, 5, and the job's address as its targetId.
        sent("$J{msg:\"ZoneDestinationRequest\", imei:\"" + DEVICE + "\", IdZone:\"5\", targetId:\"Slovenska 1\"}*");
        // The announced minutes follow as a separate "$TA" line, 6 after one increase.
        sent("$TA" + DEVICE + "||6*");
    }

    @Test
    public void aDriverWhoseJobTheServerClearedAnnouncesTheZoneHeDrivesTo() throws Exception {
        fix();
        type("$RC03||Slovenska 1*");
        await(() -> Model.getDriverState() == Model.DriverState.Driving);
        // Once "$H*" clears the job, no job address is left, so the request below carries targetId
        // "0".
        type("$H*"); // the job is no more, the ride goes on
        // Here the zone list arrives without being requested by a tap, so the first tap already
        // opens the dialog.
        type("$J{\"msg\":\"ZoneInfoResponse\",\"ZoneList\":[{\"Title\":\"Center\",\"InQueue\":2,\"Busy\":1,\"BusyDriving\":0,\"IdZone\":5}]}*");
        await(() -> Model.ZoneInfoList != null);
        phone.command("tap ibZoneAnnounce");
        shows("[tvZoneSignupId] Center");
        phone.command("tap btnZoneSignupAccept");
        sent("$J{msg:\"ZoneDestinationRequest\", imei:\"" + DEVICE + "\", IdZone:\"5\", targetId:\"0\"}*");
    }

    @Test
    public void aDriverSeesHisZoneAndPlaceInTheQueue() throws Exception {
        fix();
        // The zone name and the queue position arrive as two messages in one line.
        type("$AROld Town*$QP3*");
        shows("Old Town");
        shows("[tvZonePosition] 3");
    }
}
