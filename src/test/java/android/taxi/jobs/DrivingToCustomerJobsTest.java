/*
 * Robolectric tests of what a driver can do while driving to a customer, or with one aboard.
 * drivingToTheCustomer() types a one-job JobList and a State with status 2, and waits for
 * DrivingToTarget and the at-location button. Each test then taps a control and checks either the
 * exact protocol line, the started Intent, or the map. Some tests first type a newer JobList or
 * State to reach the variant they need, such as an announced pickup time, a customer aboard, or a
 * second job in reservation.
 */
package android.taxi.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.taxi.model.Model;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Section D's jobs from the start: unit 77 drives to the customer of job 123, which it has taken. */
@RunWith(RobolectricTestRunner.class)
public class DrivingToCustomerJobsTest extends OnDuty {

    /**
     * The whole JSON object has exactly one closing brace, which the late-pickup test relies on
     * when it splices in an extra field. The phone number dialled is the part of "client" before
     * the comma.
     */
    static final String JOB = "{\"id_target\":123,\"address\":\"Slovenska 1\",\"lat\":46.05,\"lon\":14.5,"
            + "\"destination\":\"Celovska 5\",\"client\":\"5550100,Novak\"}";

    @Before
    public void drivingToTheCustomer() throws Exception {
        type("$J{\"msg\":\"JobList\",\"jobs\":[" + JOB + "]}*"
                + "$J{\"msg\":\"State\",\"status\":2,\"requested_status\":0,\"driver_at_location\":false}*");
        await(() -> Model.getDriverState() == Model.DriverState.DrivingToTarget && phone.screen().contains("[btnAtLocation]"));
    }

    @Test
    public void aDriverArrivesAtThePickup() throws Exception {
        phone.command("tap btnAtLocation");
        sent("$TT" + DEVICE + "*");
    }

    @Test
    public void aDriverTellsWhenHePicksUpAndHowLateHeIs() throws Exception {
        phone.command("tap btnCustomerPickup");
        // The pickup picker labels each button with its minutes, and the tapped value goes out as
        // "$TP<device>||4".
        shows("[btn4] 4 min");
        phone.command("tap btn4");
        sent("$TP" + DEVICE + "||4*");
        phone.command("tap btnDelay");
        shows("[btn5] 5 min");
        phone.command("tap btn5");
        sent("$TD" + DEVICE + "||5*");
    }

    @Test
    public void aDriverFindsNoCustomer() throws Exception {
        // the button opens once the job's cancel time has run out, on the fragment's timer of real seconds
        for (long end = System.nanoTime() + 20_000_000_000L; !phone.screen().contains("[button1] Confirm"); Thread.sleep(100)) {
            if (System.nanoTime() > end) throw new AssertionError("no confirmation:\n" + phone.screen());
            // While the time has not run out, an OK dialog may be showing. It is dismissed so that
            // btnNoCustomer can be tapped again on the next pass.
            if (phone.screen().contains("[button2] OK")) phone.command("tap button2");
            phone.command("tap btnNoCustomer");
            // A step lets the phone's clock and views move on between real-time checks.
            phone.step();
        }
        phone.command("tap button1");
        sent("$E" + DEVICE + "*");
    }

    @Test
    public void aDriverCancelsTheCustomer() throws Exception {
        phone.command("tap btnDenyCustomer");
        shows("[button1] Confirm");
        phone.command("tap button1");
        sent("$K" + DEVICE + "*");
    }

    @Test
    public void aDriverLateForTheAnnouncedPickupCancelsTheCustomerForAReason() throws Exception {
        // Replacing the job's only "}" inserts driver_announced_pickup_min as the object's last
        // field.
        type("$J{\"msg\":\"JobList\",\"jobs\":[" + JOB.replace("}", ",\"driver_announced_pickup_min\":5}") + "]}*");
        await(() -> Model.getMyJobsAtPosition(0).getDriverAnnouncedPickupMin() == 5);
        phone.command("tap btnDenyCustomer");
        // With an announced pickup time, denying the customer brings up a list of reasons instead
        // of the plain confirmation used in aDriverCancelsTheCustomer.
        shows("[btnReason3]");
        phone.command("tap btnReason3");
        // The last field is 0 here, while cancelling the job in reservation below sends that job's
        // id, 124.
        sent("$A" + DEVICE + "||3||0*");
    }

    @Test
    public void aDriverHasHandledTheCustomer() throws Exception {
        phone.command("tap btnCustomerHandled");
        shows("[button1]");
        phone.command("tap button1");
        sent("$H" + DEVICE + "*");
    }

    @Test
    public void aDriverCallsTheCustomer() throws Exception {
        phone.command("tap btnCallCustomer");
        // getNextStartedActivity returns the call Intent started by the tap.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
    }

    @Test
    public void aDriverNavigatesToTheCustomer() throws Exception {
        phone.command("menu action_map_custom");
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The destination coordinates are the job's lat and lon, 46.05 and 14.5.
        assertEquals("http://maps.google.com/maps?f=d&daddr=46.05,14.5", map.getDataString());
    }

    @Test
    public void theMapShowsTheCustomerAndHidesOnATap() throws Exception {
        MapView map = (MapView) phone.view("map");
        ItemizedOverlayWithFocus<?> markers = (ItemizedOverlayWithFocus<?>) map.getOverlays().get(0);
        // The customer is item 1 of the map's first overlay, compared within 1e-9.
        assertEquals(46.05, markers.getItem(1).getPoint().getLatitude(), 1e-9);
        assertEquals(14.5, markers.getItem(1).getPoint().getLongitude(), 1e-9);
        phone.command("tap btnMapOnTopBottom");
        assertEquals(View.GONE, map.getVisibility());
    }

    @Test
    public void aDriverWithTheCustomerTellsWhenTheyArrive() throws Exception {
        // A State with status 3 and driver_at_location true switches the screen to the ride view
        // with the fare.
        type("$J{\"msg\":\"State\",\"status\":3,\"requested_status\":0,\"driver_at_location\":true}*");
        shows("[tvDrivingFareValue]");
        phone.command("tap ibTimeEstimation");
        shows("[btnEstimation2]");
        phone.command("tap btnEstimation2");
        // The second estimation button sends 5 minutes.
        sent("$TA" + DEVICE + "||5*");
    }

    @Test
    public void aDriverWithACustomerCancelsTheOneInReservation() throws Exception {
        // The second job, 124, is the customer in reservation, and its timer is shown while the
        // first customer is aboard.
        type("$J{\"msg\":\"JobList\",\"jobs\":[" + JOB + ",{\"id_target\":124,\"address\":\"Trubarjeva 3\",\"lat\":46.06,\"lon\":14.51}]}*"
                + "$J{\"msg\":\"State\",\"status\":3,\"requested_status\":0,\"driver_at_location\":true}*");
        shows("[tvCustomerInReservationTimer]");
        phone.command("tap rlCustomerInReservation");
        shows("[btnCancelCustomerInReservation]");
        phone.command("tap btnCancelCustomerInReservation");
        shows("[btnReason2]");
        phone.command("tap btnReason2");
        sent("$A" + DEVICE + "||2||124*");
    }
}
