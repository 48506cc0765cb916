package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Breakdown confirmation. The host activity must implement BreakdownDialogListener, and each
 * button reports to it.
 */
public class BreakdownDialog extends DialogFragment {

    public interface BreakdownDialogListener {
        void onBreakdownDialogPositiveClick(DialogFragment dialog);
        void onBreakdownDialogNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    BreakdownDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the BreakdownDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Instantiate the BreakdownDialogListener so we can send events to the host
        mListener = (BreakdownDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setTitle(R.string.dialogBDTitle);
        builder.setView(inflater.inflate(R.layout.dialog_breakdown,null));
        // Add action buttons
        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> {
            // Send the positive button event back to the host activity
            mListener.onBreakdownDialogPositiveClick(BreakdownDialog.this);
        });
        builder.setNegativeButton(R.string.dialogCancelText, (dialog, id) -> {
            // Send the negative button event back to the host activity
            mListener.onBreakdownDialogNegativeClick(BreakdownDialog.this);
        });
        return builder.create();
    }
}
