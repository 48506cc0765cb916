package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.widget.Button;

/**
 * Offers the intervention reasons for a job. A tap builds the intervention request for the target
 * with the reason's text and hands it to the listener, which sends it; then the dialog closes.
 */
public class InterventionDialog extends TaxiDialog {

    public interface IInterventionRequest {
        void onInterventionRequest(DriverCommunicationProtocolMessage.DCPMInterventionRequest request);
    }

    private IInterventionRequest callback;
    private String imei;
    private Target target;
    private int idTarget;


    public InterventionDialog(Context context, int dialogThemeId, String imei, Target target, int idTarget, final IInterventionRequest callback) {
        super(context, dialogThemeId, R.layout.dialog_intervention, true, TaxiDialogType.InterventionDialog);
        this.callback = callback;
        this.imei = imei;
        this.target = target;
        this.idTarget = idTarget;
        setUpViews();
    }

    private void setUpViews() {
        for (int buttonId : new int[]{R.id.btnInterventionReason1, R.id.btnInterventionReason2, R.id.btnInterventionReason3}) {
            Button button = findViewById(buttonId);
            button.setOnClickListener(view -> {
                DriverCommunicationProtocolMessage.DCPMInterventionRequest request = new DriverCommunicationProtocolMessage().new DCPMInterventionRequest(imei);
                request.Target = target;
                request.IdTarget = idTarget;
                request.Reason = button.getText().toString();
                callback.onInterventionRequest(request);
                dismiss();
            });
        }
        // Closing this way dismisses without a request.
        findViewById(R.id.ibCloseIntervention).setOnClickListener(view -> dismiss());
    }

}//End of class
