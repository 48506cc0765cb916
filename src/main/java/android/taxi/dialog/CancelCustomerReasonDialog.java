/*
 * Offers up to six cancel-reason buttons for one reservation. A press reports the reason number, 1
 * to 6, together with the reservation id to the callback and then closes the dialog. Whether rows
 * three to six show depends on whether their reason string resources are empty. The close button
 * dismisses without calling back.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.view.View;

public class CancelCustomerReasonDialog extends TaxiDialog {

    public interface ICancelCustomerReason {
        void onCancelCustomerReason(int reason, String targetInfoId);
    }

    private ICancelCustomerReason callback;
    /**
     * Passed back unchanged with every reason so the callback knows which reservation the reason
     * belongs to.
     */
    private String targetInReservationId;


    public CancelCustomerReasonDialog(Context context, int dialogThemeId, String targetInfoId, final ICancelCustomerReason callback) {
        super(context, dialogThemeId, R.layout.dialog_cancel_customer_reason, true, TaxiDialogType.CancelCustomerReasonDialog);
        this.callback = callback;
        this.targetInReservationId = targetInfoId;
        setUpViews();
    }

    private void setUpViews() {
        findViewById(R.id.btnReason1).setOnClickListener(view -> {
            callback.onCancelCustomerReason(1, targetInReservationId);
            dismiss();
        });
        findViewById(R.id.btnReason2).setOnClickListener(view -> {
            callback.onCancelCustomerReason(2, targetInReservationId);
            dismiss();
        });
        String reasonString = getContext().getResources().getString(R.string.cancel_customer_reason_three);
        int iTemp;
        iTemp = reasonString.length();
        // An empty reason-three string hides its whole row; the listener below is still attached,
        // but a gone row can't be pressed. Reason four follows the same rule.
        if(iTemp == 0){
            findViewById(R.id.llCancelCustomerBtnReasonThree).setVisibility(View.GONE);
        }
        findViewById(R.id.btnReason3).setOnClickListener(view -> {
            callback.onCancelCustomerReason(3, targetInReservationId);
            dismiss();
        });
        reasonString = getContext().getResources().getString(R.string.cancel_customer_reason_four);
        iTemp = reasonString.length();
        if(iTemp == 0){
            findViewById(R.id.llCancelCustomerBtnReasonFour).setVisibility(View.GONE);
        }
        findViewById(R.id.btnReason4).setOnClickListener(view -> {
            callback.onCancelCustomerReason(4, targetInReservationId);
            dismiss();
        });
        reasonString = getContext().getResources().getString(R.string.cancel_customer_reason_five);
        iTemp = reasonString.length();
        // Reason five is handled differently: its row is made visible explicitly, and its listener
        // is attached only when the string is non-empty.
        if(iTemp > 0){
            findViewById(R.id.llCancelCustomerBtnReasonFive).setVisibility(View.VISIBLE);
            findViewById(R.id.btnReason5).setOnClickListener(view -> {
                callback.onCancelCustomerReason(5, targetInReservationId);
                dismiss();
            });
        } else {
            findViewById(R.id.llCancelCustomerBtnReasonFive).setVisibility(View.GONE);
        }
        reasonString = getContext().getResources().getString(R.string.cancel_customer_reason_six);
        iTemp = reasonString.length();
        // Reason six is only ever made visible here, never hidden, so with an empty string its row
        // keeps the layout's own visibility. Its listener sits on the row container rather than on
        // a button.
        if(iTemp > 0){
            findViewById(R.id.llCancelCustomerBtnReasonSix).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.llCancelCustomerBtnReasonSix).setOnClickListener(view -> {
            callback.onCancelCustomerReason(6, targetInReservationId);
            dismiss();
        });
        findViewById(R.id.ibCloseCancelCustomerReasons).setOnClickListener(view -> dismiss());
    }

}//End of class
