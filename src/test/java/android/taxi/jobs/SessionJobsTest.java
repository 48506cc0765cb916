/*
 * Two session jobs for a driver recovered as unit 77. In one, a logout waits for the server's
 * grant. In the other, an end of shift has its mileage checked against the mileage given at login.
 * The operator's replies, typed into the server, move Model's driver state, and the tests wait for
 * that state.
 */
package android.taxi.jobs;

import static org.junit.Assert.assertEquals;

import android.taxi.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logout on the server's leave, and the end of a shift audited at the vehicle, from the start. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends OnDuty {

    @Test
    public void aDriverAsksToLogOutAndTheServerLetsHimGo() throws Exception {
        // Three taps on btnLogout: the first opens the choice, the second picks logout, and the
        // third confirms it.
        phone.command("tap btnLogout");
        shows("[btnEndShift]");
        phone.command("tap btnLogout"); // logout, not the end of the shift
        shows("[btnLogoutCancel]");
        phone.command("tap btnLogout");
        sent("$J{msg:\"LogoutRequest\", imei:\"" + DEVICE + "\"}*");
        // The request alone leaves the driver Available; only the server's grant starts the
        // logout.
        assertEquals(Model.DriverState.Available, Model.getDriverState());

        type("$J{\"msg\":\"LogoutResponse\",\"RequestGranted\":true}*");
        sent("$X" + DEVICE + "*");
        type("$X*");
        await(() -> Model.getDriverState() == Model.DriverState.LoggedOut);
    }

    @Test
    public void aDriverEndsTheShiftWithTheMileageTheAuditTakes() throws Exception {
        type("$X*");
        await(() -> Model.getDriverState() == Model.DriverState.LoggedOut);
        phone.command("tap rlLogin");
        shows("[btnLogin]");
        enter("etPassword", "1234");
        enter("etDistance", "1000");
        phone.command("tap btnLogin");
        sent("$Z" + DEVICE + ",1234||496||1000||*");
        type("$Z77*");
        await(() -> Model.getDriverState() == Model.DriverState.Available);

        phone.command("tap btnLogout");
        shows("[btnEndShift]");
        phone.command("tap btnEndShift");
        shows("[tvEndShiftTitle]");
        enter("etDistance", "900"); // below the start: the audit refuses, the driver stays
        phone.command("tap btnLogout");
        await(() -> org.robolectric.shadows.ShadowToast.showedToast("Mileage is lower than at the start of the shift (1000 km)"));
        phone.command("tap btnLogout");
        shows("[btnEndShift]");
        phone.command("tap btnEndShift");
        shows("[tvEndShiftTitle]");
        enter("etDistance", "1234");
        phone.command("tap btnLogout");
        // A prefix match, since only the mileage part of the message is fixed here; 1234 is above
        // the 1000 given at login, so the audit lets it through.
        await(() -> fromApp.stream().anyMatch(m -> m.startsWith("$X" + DEVICE + "||1234")));
    }
}
