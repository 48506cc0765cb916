package android.taxi.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.DialogInterface;
import android.os.Bundle;
import android.taxi.R;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J2: the scheduled-job dialogs hand the job they were opened for back to the activity's listener. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledJobDialogsTest {

    public static class Host extends AppCompatActivity implements JobAcceptDialog.JobAcceptDialogListener, JobDeleteDialog.JobDeleteDialogListener {
        DialogFragment accepted, acceptCancelled, deleted;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        public void onJobAcceptPositiveClick(DialogFragment dialog) { accepted = dialog; }
        public void onJobAcceptNegativeClick(DialogFragment dialog) { acceptCancelled = dialog; }
        public void onJobDeletePositiveClick(DialogFragment dialog) { deleted = dialog; }
        public void onJobDeleteNegativeClick(DialogFragment dialog) { }
    }

    private static AlertDialog shown(DialogFragment fragment) {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) fragment.getDialog();
    }

    private static void click(AlertDialog alert, int button) {
        alert.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void acceptingAScheduledJobHandsBackItsJobAndDispatcherIds() {
        Host host = Robolectric.setupActivity(Host.class);
        JobAcceptDialog dialog = new JobAcceptDialog();
        dialog.setJobId("42");
        dialog.setJobIdDispatcher("7");
        dialog.setJobAddress("Main Street 1");
        dialog.show(host.getSupportFragmentManager(), "JobAcceptDialog");

        AlertDialog alert = shown(dialog);
        assertEquals("Main Street 1", ((TextView) alert.findViewById(R.id.tvJobAcceptAddress)).getText().toString());
        click(alert, DialogInterface.BUTTON_POSITIVE);

        assertSame(dialog, host.accepted);
        assertNull(host.acceptCancelled);
        // onJobAcceptPositiveClick sends $BD<imei>||<jobId>||<jobIdDispatcher>* from these
        assertEquals("42", ((JobAcceptDialog) host.accepted).getJobId());
        assertEquals("7", ((JobAcceptDialog) host.accepted).getJobIdDispatcher());
    }

    @Test
    public void cancellingAScheduledJobHandsBackItsJobId() {
        Host host = Robolectric.setupActivity(Host.class);
        JobDeleteDialog dialog = new JobDeleteDialog();
        dialog.setJobId("42");
        dialog.show(host.getSupportFragmentManager(), "JobDeleteDialog");

        click(shown(dialog), DialogInterface.BUTTON_POSITIVE);

        // onJobDeletePositiveClick sends $BC<imei>||<jobId>* from it
        assertEquals("42", ((JobDeleteDialog) host.deleted).getJobId());
    }
}
