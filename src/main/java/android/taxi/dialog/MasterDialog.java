package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class MasterDialog extends DialogFragment {

    public interface MasterDialogListener {
        void onMasterPositiveClick(DialogFragment dialogFragment);
        void onMasterNegativeClick(DialogFragment dialogFragment);
    }


    // Use this instance of the interface to deliver action events
    MasterDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mListener = (MasterDialogListener) activity;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.dialogMasterTitle);

        View view = inflater.inflate(R.layout.dialog_master, null);
        builder.setView(view);

        // Add action buttons
        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) ->
            // Send the positive button event back to the host activity
            mListener.onMasterPositiveClick(
                    MasterDialog.this
            )
        );
        builder.setNegativeButton(R.string.dialogCancelText, (dialog, id) ->
            // Send the negative button event back to the host activity
            mListener.onMasterNegativeClick(
                    MasterDialog.this
            )
        );

        return builder.create();
    }
}
