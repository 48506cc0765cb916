package android.taxi.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for a distance when the shift ends. The typed text goes to the listener unparsed and may be
 * empty.
 */
public class EndShiftDialog extends DialogFragment {

    /**
     * Interface that the activity using the dialog should implement
     */
    public interface EndShiftDialogListener {
        void onEndShiftPositiveClick(String distance);
    }

    EndShiftDialogListener mListener;

    /**
     * The listener must be set before the confirm button is tapped. It is a plain field, so a
     * fragment recreated by the system starts with it null.
     */
    public void setListener(EndShiftDialogListener listener){
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle(R.string.trip_information_dialog_end_shift);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialog_end_shift, null));
        // Add action buttons
        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) -> {
                    // Send the positive button event back to the listener
                    mListener.onEndShiftPositiveClick(((EditText) EndShiftDialog.this.getDialog().findViewById(R.id.etDistance)).getText().toString());
                })
                .setNegativeButton(R.string.dialogCancelText, (dialog, id) -> {
                });
        // The cancel button's empty handler closes the dialog without notifying the listener.
        return builder.create();
    }

}
