/*
 * With recovered() saying no, OnDuty's start ends once the app has announced its device. Each test
 * therefore begins with no unit and plays the server's answer itself: either the recovery, or a
 * logout followed by a login.
 */
package android.taxi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.taxi.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * From the start: the app in its host, as a driver sees and taps it, against the server stand-in
 * (stubs/server/server.py) on free ports, whose operator this test plays.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest extends OnDuty {

    @Override
    boolean recovered() {
        return false;
    }

    @Test
    public void aDriverStillLoggedInIsRecoveredWithItsUnit() throws Exception {
        assertEquals("", Model.getUnitId());

        type("$ZI77*");

        await(() -> "77".equals(Model.getUnitId()));
        assertEquals(Model.DriverState.Available, Model.getDriverState());
    }

    @Test
    public void aDriverLogsInAfterOneBadPassword() throws Exception {
        type("$X*");
        await(() -> Model.getDriverState() == Model.DriverState.LoggedOut);
        phone.command("tap rlLogin");
        login("0000");
        await(() -> ShadowToast.getLatestToast() != null && !phone.screen().contains("[btnLogin]"));
        // The bad password is refused on the phone, so no login message reaches the server.
        assertTrue(fromApp.stream().noneMatch(m -> m.startsWith("$Z" + DEVICE + ",")));

        phone.command("tap rlLogin");
        login("1234");
        await(() -> fromApp.stream().anyMatch(m -> m.startsWith("$Z" + DEVICE + ",1234||496||")));
        type("$Z77*");
        await(() -> Model.getDriverState() == Model.DriverState.Available);
        assertEquals("77", Model.getUnitId());
    }

    /**
     * Types straight into the fields once the login button shows, so the fields must already be on
     * that screen; the mileage is always 1000.
     */
    private void login(String password) throws Exception {
        await(() -> phone.screen().contains("[btnLogin]"));
        phone.command("type etPassword " + password);
        phone.command("type etDistance 1000");
        phone.command("tap btnLogin");
    }
}
