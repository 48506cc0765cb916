/*
 * Robolectric tests of job offers and of jobs that the dispatcher assigns directly. available()
 * calls fix() and waits until the driver is available. The helper offered() types the job record
 * and waits for TargetPending. accepted() builds on offered() by picking a time, confirming, and
 * typing the server's "$Y*" to reach DrivingToTarget. Tests end with cancellations, refusals,
 * timeouts, or dispatcher messages. One test sets the static minute list and resets it at the end.
 */
package android.taxi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.taxi.model.Model;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Section C's jobs from the start: a driver of unit 77 gets, takes or lets go of jobs the dispatcher sends. */
@RunWith(RobolectricTestRunner.class)
public class JobOfferJobsTest extends OnDuty {

    /** A job offer's record: address, company, preorder, lat, lon, destination, remark ... target id 123 ... */
    static final String JOB = "Slovenska 1||Taxi d.o.o.||-||46.05||14.5||Celovska 5||Ring twice||5||Mr Novak||-||1||false"
            + "||10||Novak||gotovina||T1||-||-||123||0||0||1||1||false||-||null||12.5";

    @Before
    public void available() throws Exception {
        fix();
        shows("[btnOnPause]");
    }

    private void offered() throws Exception {
        // The same JOB record is reused by AuctionJobsTest after an auction is won.
        type("$Y" + JOB + "*");
        await(() -> phone.screen().contains("Slovenska 1") && Model.getDriverState() == Model.DriverState.TargetPending);
    }

    private void accepted() throws Exception {
        offered();
        phone.command("tap tvTPTime1"); // in 6 minutes
        shows("[button1] Accept");
        phone.command("tap button1");
        // The app's acceptance is checked before the server's "$Y*" confirms it. Only that
        // confirmation moves the driver to DrivingToTarget.
        sent("$Y" + DEVICE + "*");
        type("$Y*");
        await(() -> Model.getDriverState() == Model.DriverState.DrivingToTarget);
    }

    @Test
    public void aDriverAcceptsAJobOfferInSixMinutes() throws Exception {
        accepted();
        // The picked minutes go out on their own "$TP" line once the job is accepted.
        sent("$TP" + DEVICE + "||6*");
    }

    @Test
    public void anOfferWithNoEstimatedPriceIsShown() throws Exception {
        // Only the trailing "||12.5" matches, so the estimated price field alone becomes "-".
        type("$Y" + JOB.replace("||12.5", "||-") + "*");
        await(() -> phone.screen().contains("Slovenska 1") && Model.getDriverState() == Model.DriverState.TargetPending);
    }

    @Test
    public void aDriverRefusesAJobOffer() throws Exception {
        offered();
        phone.command("tap btnRefuse");
        sent("$N" + DEVICE + "*");
        // The driver is only back to Available after the server echoes "$N*".
        type("$N*");
        await(() -> Model.getDriverState() == Model.DriverState.Available);
    }

    @Test
    public void aJobOfferNobodyAnswersRunsOut() throws Exception {
        offered();
        // the timer sleeps target_acceptance_timer (20 s) of real time, the phone's clock runs on in steps
        for (long end = System.nanoTime() + 30_000_000_000L; !fromApp.contains("$N" + DEVICE + "*"); Thread.sleep(50)) {
            if (System.nanoTime() > end) throw new AssertionError("no refusal; the app sent " + fromApp);
            phone.step();
        }
        // A timed-out offer must send a refusal and never an acceptance.
        assertFalse(fromApp.contains("$Y" + DEVICE + "*"));
    }

    @Test
    public void theJobListAndStateBringTheDriverToHisCustomer() throws Exception {
        type("$J{\"msg\":\"JobList\",\"jobs\":[{\"id_target\":123,\"address\":\"Slovenska 1\",\"lat\":46.05,\"lon\":14.5}]}*"
                + "$J{\"msg\":\"State\",\"status\":2,\"requested_status\":0,\"driver_at_location\":false}*");
        await(() -> Model.getDriverState() == Model.DriverState.DrivingToTarget && phone.screen().contains("Slovenska 1"));
        assertEquals("123", Model.getMyJobsAtPosition(0).getIdTarget());
    }

    @Test
    public void theDispatcherCancelsTheJob() throws Exception {
        accepted();
        // The cancellation names the job by its target id, 123.
        type("$V123*");
        await(() -> phone.screen().contains("Job cancelled") && Model.getMyJobsCount() == 0);
    }

    @Test
    public void theDispatcherAssignsAJobWithoutAnOffer() throws Exception {
        // Prefix 22 assigns the job straight into DrivingToTarget, with no offer and no
        // acceptance.
        type("$RC22xx" + JOB + "*");
        await(() -> Model.getDriverState() == Model.DriverState.DrivingToTarget && phone.screen().contains("Slovenska 1"));
        assertEquals("123", Model.getMyJobsAtPosition(0).getIdTarget());
    }

    @Test
    public void theDispatcherSetsTheStateOfTheJobHeAssigns() throws Exception {
        // Prefix 01 puts the job in TargetPending. A later prefix 03 for the same job moves it to
        // Driving.
        type("$RC01xx" + JOB + "*");
        await(() -> Model.getDriverState() == Model.DriverState.TargetPending && phone.screen().contains("Slovenska 1"));
        type("$RC03xx" + JOB + "*");
        await(() -> Model.getDriverState() == Model.DriverState.Driving);
        // The count stays at one because the second assignment carries the same target id, 123.
        assertEquals(1, Model.getMyJobsCount());
    }

    @Test
    public void theDispatcherSetsTheMinutesADriverMayOffer() throws Exception {
        // the app asks for the list ($CD<id>*) once a process, on the first message it gets; the answer comes any time
        type("$CD5,8,12*");
        offered();
        // The list 5,8,12 is padded to ten entries by counting up from 12: 13 to 19 are seven
        // more.
        assertEquals(Arrays.asList(5, 8, 12, 13, 14, 15, 16, 17, 18, 19), Model._allDispatchTimes); // padded to ten
        // The second minute button shows the dispatcher's second value, 8.
        shows("[tvTPTime2] 8");
        phone.command("tap tvTPTime2");
        shows("[button1] Accept");
        phone.command("tap button1");
        type("$Y*");
        sent("$TP" + DEVICE + "||8*");
        Model._allDispatchTimes = null; // static: the other tests' offers keep the app's own minutes
    }
}
