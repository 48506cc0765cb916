/*
 * Drives three ride jobs through OnDuty's helpers. The operator's lines go out with type, and each
 * step waits with sent, shows or enter until the app has answered or drawn its screen. Sent
 * messages are matched as whole strings, so every character of an expected line counts, down to
 * the key order and the unquoted keys.
 */
package android.taxi.jobs;

import static org.junit.Assert.assertTrue;

import android.taxi.model.Model;
import android.taxi.util.settings.BaseSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs of the ride (E) that the driver and the dispatcher carry out without a meter. */
@RunWith(RobolectricTestRunner.class)
public class RideJobsTest extends OnDuty {

    @Test
    public void aVoucherEnteredByHandIsCheckedAndAccepted() throws Exception {
        type("$QR0*");
        // enter keeps retrying until the manual field exists, which it does only after the app has
        // handled the operator's line.
        enter("etEnterManual", "4711");
        phone.command("tap llQrSend");
        sent("$QR" + DEVICE + "||4711*");

        type("$QR1||Acme d.o.o.*");
        shows("Acme d.o.o.");
        phone.command("tap llQrAccept");
        sent("$QR1*");
        assertTrue(!phone.screen().contains("Acme d.o.o."));
    }

    @Test
    public void aStreetPickupRunsTheManualMeter() throws Exception {
        int mode = BaseSettings.connectionMode;
        // The setting is static and outlives the test, so the finally block puts the old mode back
        // even when a wait times out.
        BaseSettings.connectionMode = 2; // the manual meter
        try {
            // From here on, every wait also feeds the phone the same position.
            fix();
            phone.command("tap btnManual");
            sent("$J{msg:\"StreetPickupRequest\", imei:\"" + DEVICE + "\"}*");
            type("$J{\"msg\":\"StreetPickupResponse\",\"RequestGranted\":true}*");
            sent("$C" + DEVICE + ",R*");
        } finally {
            BaseSettings.connectionMode = mode;
        }
    }

    @Test
    public void aDriverAnnouncesTheDestinationHeFoundByName() throws Exception {
        type("$J{\"msg\":\"JobList\",\"jobs\":[{\"id_target\":123,\"address\":\"Slovenska 1\",\"lat\":46.05,\"lon\":14.5}]}*"
                + "$J{\"msg\":\"State\",\"status\":3,\"requested_status\":0,\"driver_at_location\":true}*");
        await(() -> Model.getDriverState() == Model.DriverState.Driving);
        phone.command("tap ibAddressAnnounce");
        enter("actvAddress", "dunajska");
        shows("Dunajska cesta 18, Ljubljana");
        // The suggestion is tapped by its quoted text, because the text holds spaces.
        phone.command("tap \"Dunajska cesta 18, Ljubljana\"");
        phone.command("tap btnConfirm");
        sent("$J{\"address\":{\"address\":\"Dunajska cesta 18, Ljubljana\",\"lat\":46.0619,\"lon\":14.5087},\"imei\":\"" + DEVICE
                + "\",\"msg\":\"JobDestination\"}*");
    }
}
