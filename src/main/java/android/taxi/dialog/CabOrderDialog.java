package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for confirmation before ordering a cab. The host activity must implement
 * CabOrderDialogListener.
 */
public class CabOrderDialog extends DialogFragment {
    public interface CabOrderDialogListener {
        void onCabOrderPositiveClick(DialogFragment dialog);
        void onCabOrderNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    CabOrderDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the CabOrderDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Instantiate the CabOrderDialogListener so we can send events to the host
        mListener = (CabOrderDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setTitle(R.string.order_cab);
        builder.setView(inflater.inflate(R.layout.are_you_sure, null));
        // Add action buttons
        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> {
            // Send the positive button event back to the host activity
            mListener.onCabOrderPositiveClick(CabOrderDialog.this);
        });
        builder.setNegativeButton(R.string.dialogCancelText, (dialog, id) -> {
            // Send the negative button event back to the host activity
            mListener.onCabOrderNegativeClick(CabOrderDialog.this);
        });
        return builder.create();
    }
}
