/*
 * Exercises mobile dispatch with BaseSettings.enableMobileDispatch forced on. start saves the
 * static flag and sets it before the inherited start runs, and restore puts the saved value back
 * after each test. The tests cover becoming the master unit, scheduled jobs, turning a call into a
 * job, ringing and answered calls, call history and the phonebook. Each is driven by UI commands
 * and server frames, then checked against the frames the app sends or the screen.
 */
package android.taxi.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.taxi.model.Model;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Mobile dispatch in the build of a company whose master unit dispatches (`mobile_dispatch` on). */
@RunWith(RobolectricTestRunner.class)
public class MobileDispatchJobsTest extends OnDuty {

    /**
     * Saved value of the static flag, read in start and written back by restore.
     */
    private boolean mobileDispatch;

    @Override
    public void start() throws Exception {
        // Builds the settings instance before the flag is read, so the saved value and the
        // override both act on loaded settings.
        SettingsFactory.getInstance(RuntimeEnvironment.getApplication());
        mobileDispatch = BaseSettings.enableMobileDispatch;
        BaseSettings.enableMobileDispatch = true;
        // The override has to come before super.start, which starts the app.
        super.start();
    }

    @After
    public void restore() {
        BaseSettings.enableMobileDispatch = mobileDispatch;
    }

    @Test
    public void aSlaveBecomesMaster() throws Exception {
        // Sets the phone's own number through the telephony shadow, because the $BM request
        // carries it after the '|'.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+38640111222");
        phone.command("tap action_bar_master");
        shows("[button1] Confirm");
        phone.command("tap button1");
        sent("$BM" + DEVICE + "|+38640111222*");
        // The server's $BM1 grants the master state. $BF with a count then shows "M" and that
        // count on the action bar button, and $BF- shows the toast checked below.
        type("$BM1*");
        await(() -> Model.getUnitState() == Model.UnitState.Master);
        type("$BF12*");
        shows("[action_bar_master] M\n12");
        type("$BF-*");
        await(() -> "Kein Leitwagen vorhanden!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aScheduledJobIsAcceptedAndCancelledFromTheList() throws Exception {
        sent("$BS*");
        // The scheduled job's fields are separated by "&&". Its first field, 5, comes back in both
        // the $BD accept frame and the $BC cancel frame.
        type("$BS5&&+38641555666&&Trg 1&&77&&2026-12-17 18:00:00&&Disp&&Okno&&0*");
        shows("[tvSchedJobsAddress] Trg 1");
        phone.command("tap action_job_finished");
        shows("[tvJobAcceptAddress] Trg 1");
        phone.command("tap button1");
        sent("$BD" + DEVICE + "||5||Disp*");
        phone.command("tap action_job_cancelled");
        shows("[button1] Confirm");
        phone.command("tap button1");
        sent("$BC" + DEVICE + "||5*");
    }

    @Test
    public void aCallTakenBecomesAJob() throws Exception {
        phone.command("call +38641555666");
        shows("[btnPopupCallEnd]");
        phone.command("tap action_bar_add_job");
        enter("autoCompleteTv", "Trg 1");
        phone.command("type etRemark Okno");
        phone.command("tap btnJobDispatched");
        // Only the start and end of the $BY frame are matched, so the fields between the address
        // and the remark go unchecked.
        await(() -> fromApp.stream().anyMatch(m -> m.startsWith("$BY" + DEVICE + "||Trg 1||") && m.endsWith("||-||-||Okno||-||1||false*")));
    }

    @Test
    public void ringingAndMissedCallsShow() throws Exception {
        // Calls are separated by "||" and each call's fields by "&&". The expected screen puts the
        // call whose last field is 1 among ringing calls and the one with 2 among answered calls.
        type("$BR+38641555666&&Ana&&1||+38640777888&&Bor&&2*");
        shows("[tVPopupRingingCalls] +38641555666 Ana\n[tVPopupAnsweredCalls] +38640777888 Bor");
    }

    @Test
    public void callHistoryListsTheCalls() throws Exception {
        phone.command("tap action_botom_call_history");
        sent("$BZ" + DEVICE + "*");
        type("$BZ+38641555666&&Ana&&1&&2026-12-17 09:10||+38640777888&&Bor&&2&&2026-12-17 09:20*");
        shows("[tvCallHistoryContactInfo] Bor\n[tvCallHistoryTime] 2026-12-17 09:20\n[tvCallHistoryContactNumber] +38640777888");
    }

    @Test
    public void contactsAreListedAddedAndDeleted() throws Exception {
        phone.command("tap action_botom_phonebook");
        sent("$BV" + DEVICE + "*");
        type("$BV+38641555666&&Ana||+38640777888&&Bor*");
        shows("[tvContactListContactInfo] Bor\n[tvContactListContactNumber] +38640777888");
        // Picks the second contact in the grid. Its delete frame ends in 2, while the frame for
        // the added contact ends in 1.
        phone.command("pick gvContactList 2");
        phone.command("tap btnDelete");
        sent("$BT+38640777888||Bor||2*");
        phone.command("tap action_botom_phonebook");
        phone.command("tap ivContactListAdd");
        enter("etPopupContactInfoNumber", "+38651000111");
        phone.command("type etPopupContactInfoName Cene");
        phone.command("tap btnSend");
        sent("$BT+38651000111||Cene||1*");
    }
}
