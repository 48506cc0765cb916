/*
 * Robolectric tests of the auction flow, run in the order @Before, test, @After. auctioned() calls
 * fix(), waits for the pause button, then types one auction record whose last field, 42, becomes
 * the auction id in every bid. The tests then drive the auction through bidding, taking a bid
 * back, winning, a server end, a timeout, and record variants. closed() resets the static auction
 * list and dispatch minutes and closes any open dialog, so the next test's app starts clean.
 */
package android.taxi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.taxi.model.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** From the start: the dispatcher auctions job 42, which opens the list; the driver bids, declines, wins. */
@RunWith(RobolectricTestRunner.class)
public class AuctionJobsTest extends OnDuty {

    @Before
    public void auctioned() throws Exception {
        fix();
        shows("[btnOnPause]");
        // Fields are split by "||" and the record ends with "*". The first field after "$LI" is
        // the address shown in tvAuctionAddress, and the last field, 42, is the id that the bids
        // quote.
        type("$LITrubarjeva 3||Taxi d.o.o.||-||-||-||Celovska 5||Ring twice||4||42*");
        shows("[tvAuctionAddress] Trubarjeva 3");
    }

    /** The model's auctions and the dialogs' showing flags are static: they would outlive this test's app. */
    @After
    public void closed() throws Exception {
        Model.auctions.clear();
        Model._allDispatchTimes = null;
        // The close tap is only sent when the screen lists btnClose, because the server-end and
        // timeout tests leave no dialog open.
        if (phone.screen().contains("[btnClose]")) phone.command("tap btnClose");
    }

    @Test
    public void aDriverBidsAndTakesTheBidBack() throws Exception {
        // Radio button 3 carries 3 minutes, so the bid reads "<device>||42||3".
        phone.command("tap radio3");
        sent("$LY" + DEVICE + "||42||3*");
        phone.command("tap image_tick");
        // Only the prefix up to the auction id is matched, because the withdrawal's last field is
        // not pinned here.
        await(() -> fromApp.stream().anyMatch(m -> m.startsWith("$LN" + DEVICE + "||42||")));
    }

    @Test
    public void aDriverWinsTheAuctionAndGetsTheJob() throws Exception {
        phone.command("tap radio3");
        sent("$LY" + DEVICE + "||42||3*");
        // A bare "$LA*" with no record announces the win: a toast appears and the auction leaves
        // the screen, but no job is made from it.
        type("$LA*");
        await(() -> ShadowToast.showedToast("Auction won") && !phone.screen().contains("Trubarjeva 3"));
        // The job itself follows as a second "$LA" line carrying the job offer record, and the app
        // acknowledges it with "$LA<device>*".
        type("$LA" + JobOfferJobsTest.JOB + "*");
        sent("$LA" + DEVICE + "*");
        await(() -> Model.getDriverState() == Model.DriverState.DrivingToTarget && phone.screen().contains("Slovenska 1"));
        // Target id 123 comes from the job record, which proves the job came from the second "$LA"
        // and not from the win notice.
        assertEquals("123", Model.getMyJobsAtPosition(0).getIdTarget()); // the won auction's "$LA*" is no job
    }

    @Test
    public void theServerEndsTheAuction() throws Exception {
        type("$LE42*");
        await(() -> Model.auctions.isEmpty() && !phone.screen().contains("Trubarjeva 3"));
    }

    @Test
    public void anAuctionRunsOutAfterThirtySeconds() throws Exception {
        // 500 steps make 25 s, so one step is 50 ms (25000 / 500). The auction must still be
        // showing at that point.
        for (int i = 0; i < 500; i++) phone.step(); // 25 s
        assertTrue(phone.screen().contains("Trubarjeva 3"));
        // The await then lets the clock run past the thirty-second limit named in the test, after
        // which the model and the screen drop the auction.
        await(() -> Model.auctions.isEmpty() && !phone.screen().contains("Trubarjeva 3"));
    }

    @Test
    public void anAuctionCarriesItsOwnMinutesAndAShortRecordIsDropped() throws Exception {
        // Two records arrive in one line. The first has only three fields and must be dropped. The
        // second has 43 as its id field, "Kombi" as its category, and a minute list of 2,4,6,8,12,
        // whose fifth entry, 12, lands on radio5.
        type("$LIMiklosiceva 9||-||-*$LIPreseren Square||-||-||-||-||-||-||-||43||Kombi||15||3||2,4,6,8,12*");
        shows("[tvAuctionCategory] Kombi");
        shows("[radio5] 12");
        shows("[tvCustomerNumber] 3");
        assertTrue(Model.auctions.stream().noneMatch(a -> a.getAddress().startsWith("Miklosiceva")));
    }

    @Test
    public void anAuctionWhoseLimitIsBelowEveryMinuteOffersMinutesFromOne() throws Exception {
        // The dispatcher's minute list is 5,8,12, and it is kept in the static
        // Model._allDispatchTimes, which closed() resets.
        type("$CD5,8,12*");
        await(() -> Model._allDispatchTimes != null);
        // Auction 42 is ended first so that the new record is the only one shown.
        type("$LE42*");
        await(() -> Model.auctions.isEmpty() && !phone.screen().contains("Trubarjeva 3"));
        // The field after "Kombi" is 3, which is below the lowest listed minute, 5, so the choices
        // start at 1 and radio1 shows 1.
        type("$LIPreseren Square||-||-||-||-||-||-||-||43||Kombi||3*");
        shows("[tvAuctionAddress] Preseren Square");
        shows("[radio1] 1");
    }
}
