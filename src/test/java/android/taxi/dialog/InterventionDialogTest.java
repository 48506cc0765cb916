/*
 * Drives the intervention flow both ways. Outgoing, a reason picked in the dialog becomes one
 * message to the service, whose obj is the request text. Incoming, a denial that Model parses from
 * a server message ends in a toast.
 */
package android.taxi.dialog;

import static org.junit.Assert.assertEquals;

import android.os.Message;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The driver's reason goes to the dispatch server as an intervention request; a denial is shown. */
@RunWith(RobolectricTestRunner.class)
public class InterventionDialogTest {

    @Test
    public void aPickedReasonIsSentAsInterventionRequestAndADenialIsShown() throws Exception {
        List<Message> toService = new ArrayList<>();
        AndroidTaxiActivity activity = TaxiActivityMessages.build(toService);

        activity.onInterventionSelected(42);
        // The second reason button maps to the text Customer is aggressive in the expected
        // request, and IdTarget carries the 42 given to onInterventionSelected.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnInterventionReason2).performClick();
        // Idling the main looper delivers the message to the capturing handler, so toService is
        // filled before it is read.
        ShadowLooper.idleMainLooper();

        assertEquals("$J{msg:\"InterventiontRequest\", imei:\"" + activity.getAndroidId() + "\", Reason:\"Customer is aggressive\", IdTarget:\"42\"}*",
                toService.get(0).obj);

        // Model is given the activity and a service connection before messageReceived, so the
        // response has somewhere to be handled. The service is built but not created.
        Model.initialize(activity);
        Model.initializeServiceConn(Robolectric.buildService(NetCabService.class).get());
        Model.messageReceived("$J{\"msg\":\"InterventionResponse\",\"RequestGranted\":false}*");
        ShadowLooper.idleMainLooper();
        assertEquals("Intervention request denied", ShadowToast.getTextOfLatestToast());
    }
}
