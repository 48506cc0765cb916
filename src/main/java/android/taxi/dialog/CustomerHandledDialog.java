package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Confirmation dialog whose two buttons are both forwarded to the host activity.
 */
public class CustomerHandledDialog extends DialogFragment {

    /**
     * Interface that the activity using the dialog should implement
     */
    public interface CustomerHandledDialogListener {
        void onCustomerHandledDialogPositiveClick(DialogFragment dialog);
        void onCustomerHandledDialogNegativeClick(DialogFragment dialog);
    }

    CustomerHandledDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        // The cast below throws ClassCastException when the dialog is attached, not at the first
        // click, if the activity lacks the listener.
        super.onAttach(activity);
        // The host activity must implement the callback interface
        mListener = (CustomerHandledDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle(R.string.dialogCHTitle);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialog_customer_handled, null));
                // Add action buttons
                builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> mListener.onCustomerHandledDialogPositiveClick(CustomerHandledDialog.this))
                .setNegativeButton(R.string.dialogCancelText, (dialog, id) -> mListener.onCustomerHandledDialogNegativeClick(CustomerHandledDialog.this));
        // Both standard buttons also dismiss the dialog after their callback runs, as AlertDialog
        // does.
        return builder.create();
    }

}
