package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Yes/no confirmation for ending a ride by hand; only the positive answer reaches the host
 * activity.
 */
public class EndRideDialog extends DialogFragment {

    /**
     * Interface that the activity using the dialog should implement
     */
    public interface EndRideDialogListener {
        void onEndRideDialogPositiveClick(DialogFragment dialog);
    }

    EndRideDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException at attach time if the activity lacks the listener.
        super.onAttach(activity);
        // The host activity must implement the callback interface
        mListener = (EndRideDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle(R.string.manual_finish_text);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.are_you_sure, null));
        // Add action buttons
        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> mListener.onEndRideDialogPositiveClick(EndRideDialog.this))
               .setNegativeButton(R.string.dialogCancelText, (dialog, id) -> {
               });
        // The cancel button's empty handler still closes the dialog, with no callback to the host.
        return builder.create();
    }

}
