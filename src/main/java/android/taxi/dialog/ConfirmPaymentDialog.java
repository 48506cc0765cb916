/*
 * Asks the user to confirm a payment in an alert dialog. On the positive button it hands the host
 * a Dialog that was given earlier through setDialogToClose. The negative button only lets the
 * alert close. The host context must implement ConfirmPaymentDialogListener, or onAttach fails
 * with a ClassCastException.
 */
package android.taxi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ConfirmPaymentDialog extends DialogFragment {

    /**
     * Passed to the listener unchanged; it is still null if setDialogToClose was not called before
     * the positive button is pressed.
     */
    private Dialog dialog;

    public interface ConfirmPaymentDialogListener {
        void onConfirmPaymentDialogPositiveClick(Dialog dialog);
    }

    ConfirmPaymentDialogListener mConfirmPaymentDialogListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mConfirmPaymentDialogListener = (ConfirmPaymentDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle(R.string.confirm_payment_dilaog_title);
        builder.setView(inflater.inflate(R.layout.dialog_confirm_payment, null));
        // Add action buttons
        builder.setPositiveButton(R.string.confirm_payment_dialog_positive, (dialogInterface, i) -> mConfirmPaymentDialogListener.onConfirmPaymentDialogPositiveClick(dialog));
        builder.setNegativeButton(R.string.confirm_payment_dialog_negative, (dialogInterface, i) -> {
            // Nothing to do, the dialog just closes
        });

        return builder.create();
    }


    /**
     * The positive-button lambda reads the field only when clicked, so this can be called at any
     * time before that click.
     */
    public void setDialogToClose(Dialog dialog) {
        this.dialog = dialog;
    }

}
