/*
 * Asks the driver to confirm clearing an SOS and passes the answer to the hosting activity through
 * SOSClearDialogListener. The cast in onAttach means a host that does not implement the listener
 * fails there with a ClassCastException. Each button then calls the matching listener method with
 * this fragment, and no other state is kept.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SOSClearDialog extends DialogFragment {

    public interface SOSClearDialogListener {
        void onSOSClearPositiveClick(DialogFragment dialog);
        void onSOSClearNegativeClick(DialogFragment dialog);
    }

    /**
     * Null until onAttach runs; both buttons call through it.
     */
    SOSClearDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (SOSClearDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Needs an attached activity at this point, because both the builder and the inflater come
        // from getActivity().
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.dialogSOSClearTitle);
        builder.setView(inflater.inflate(R.layout.dialog_sos_clear, null));

        builder.setPositiveButton(R.string.dialogConfirmText, (DialogInterface.OnClickListener) (dialog, id) -> {
            mListener.onSOSClearPositiveClick(SOSClearDialog.this);
        });

        builder.setNegativeButton(R.string.dialogCancelText, (DialogInterface.OnClickListener) (dialog, id) -> {
            mListener.onSOSClearNegativeClick(SOSClearDialog.this);
        });

        return builder.create();
    }
}
