/*
 * Shows JobAcceptDialog and JobDeleteDialog inside a plain Host activity, clicks their buttons and
 * checks the text sent to the service. Host forwards each listener call to an AndroidTaxiActivity
 * built by TaxiActivityMessages, whose outgoing messages land in toService. Every show and click
 * is followed by idling the main looper, so fragment transactions and message delivery finish
 * before anything is asserted.
 */
package android.taxi.dialog;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Confirming a scheduled job's dispatch or cancellation sends $BD / $BC to the dispatch
 * server. The dialogs are shown by a started activity that hands their clicks to
 * AndroidTaxiActivity's listener methods.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledJobDialogsTest {

    /**
     * Host implements both listener interfaces and hands each click on to the real activity's
     * method of the same name.
     */
    public static class Host extends AppCompatActivity implements JobAcceptDialog.JobAcceptDialogListener, JobDeleteDialog.JobDeleteDialogListener {
        /**
         * Set by host() right after Host is set up. A click that arrives before then would call a
         * method on null.
         */
        AndroidTaxiActivity taxi;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme must be set before super.onCreate, because AppCompatActivity
            // throws when its theme is not a Theme.AppCompat one.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        public void onJobAcceptPositiveClick(DialogFragment dialog) { taxi.onJobAcceptPositiveClick(dialog); }
        public void onJobAcceptNegativeClick(DialogFragment dialog) { taxi.onJobAcceptNegativeClick(dialog); }
        public void onJobDeletePositiveClick(DialogFragment dialog) { taxi.onJobDeletePositiveClick(dialog); }
        public void onJobDeleteNegativeClick(DialogFragment dialog) { taxi.onJobDeleteNegativeClick(dialog); }
    }

    private final List<Message> toService = new ArrayList<>();

    private Host host() throws Exception {
        Host host = Robolectric.setupActivity(Host.class);
        host.taxi = TaxiActivityMessages.build(toService);
        return host;
    }

    /**
     * Shows the fragment, then idles so the commit runs and getDialog returns the built dialog.
     * The cast assumes the fragment builds an androidx AlertDialog.
     */
    private static AlertDialog show(DialogFragment dialog, Host host) {
        dialog.show(host.getSupportFragmentManager(), null);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * button is one of DialogInterface's BUTTON_ constants, as AlertDialog.getButton expects.
     */
    private static void click(AlertDialog alert, int button) {
        alert.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void acceptingAScheduledJobSendsBD() throws Exception {
        Host host = host();
        JobAcceptDialog dialog = new JobAcceptDialog();
        dialog.setJobId("42");
        dialog.setJobIdDispatcher("7");
        dialog.setJobAddress("Main Street 1");

        AlertDialog alert = show(dialog, host);
        assertEquals("Main Street 1", ((TextView) alert.findViewById(R.id.tvJobAcceptAddress)).getText().toString());
        // The negative button must send nothing. The same fragment instance is then shown again,
        // and its positive button must send exactly the first message.
        click(alert, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, toService.size());
        click(show(dialog, host), DialogInterface.BUTTON_POSITIVE);

        // The expected text is $BD, then the activity's Android id, then job id 42 and dispatcher
        // id 7, each preceded by ||, and a closing *. The address is only displayed and is not
        // part of the message.
        assertEquals("$BD" + host.taxi.getAndroidId() + "||42||7*", toService.get(0).obj);
    }

    @Test
    public void cancellingAScheduledJobSendsBC() throws Exception {
        Host host = host();
        JobDeleteDialog dialog = new JobDeleteDialog();
        dialog.setJobId("42");

        click(show(dialog, host), DialogInterface.BUTTON_POSITIVE);

        // Cancellation carries only the job id: $BC, the Android id, ||42 and the closing *.
        assertEquals("$BC" + host.taxi.getAndroidId() + "||42*", toService.get(0).obj);
    }
}
