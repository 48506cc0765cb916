package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks to confirm that there is no customer. The host activity must implement
 * CancelCustomerDialogListener.
 */
public class CancelCustomerDialog extends DialogFragment {
    public interface CancelCustomerDialogListener {
        void onCancelCustomerPositiveClick(DialogFragment dialog);
        void onCancelCustomerNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    CancelCustomerDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the CancelCustomerDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Instantiate the CancelCustomerDialogListener so we can send events to the host
        mListener = (CancelCustomerDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setTitle(R.string.dialogCCTitle);
        builder.setView(inflater.inflate(R.layout.dialog_no_customer,null));
        // Add action buttons
        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> {
            // Send the positive button event back to the host activity
            mListener.onCancelCustomerPositiveClick(CancelCustomerDialog.this);
        });
        builder.setNegativeButton(R.string.dialogCancelText, (dialog, id) -> {
            // Send the negative button event back to the host activity
            mListener.onCancelCustomerNegativeClick(CancelCustomerDialog.this);
        });
        return builder.create();
    }
}
