/*
 * Asks the driver to confirm a no-customer report and passes the answer to the hosting activity.
 * The cast in onAttach means a host that does not implement NoCustomerDialogListener fails there
 * with a ClassCastException. A caller may set a target id before showing the dialog; the positive
 * button uses that id to choose between the generic callback and the id-based one.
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

public class NoCustomerDialog extends DialogFragment {

    /**
     * Held in this field and kept in saved state, so a recreated fragment keeps the same target.
     */
    private int idTarget;

    public interface NoCustomerDialogListener {
        void onNoCustomerDialogPositiveClick(DialogFragment dialog);
        void onNoCustomerDialogNegativeClick(DialogFragment dialog);
        void onNoCustomerDialogPositiveClickIdTarget(int idTarget);
    }

    /**
     * Set in onAttach from the host activity; every button goes through it.
     */
    NoCustomerDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (NoCustomerDialogListener) activity;
    }

    public void setIdTarget(int idTarget){
        this.idTarget = idTarget;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("idTarget", idTarget);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Falls back to the current field value when the key is absent, so an instance without
            // saved state keeps whatever setIdTarget stored.
            idTarget = savedInstanceState.getInt("idTarget", idTarget);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.dialogNCTitle);
        builder.setView(inflater.inflate(R.layout.dialog_no_customer, null));

        builder.setPositiveButton(R.string.dialogConfirmText, (DialogInterface.OnClickListener) (dialog, id) -> {
            // A value of zero or below counts as no target, and the int field is 0 until set, so
            // the generic callback runs. For example, an idTarget of 7 calls
            // onNoCustomerDialogPositiveClickIdTarget(7).
            if(this.idTarget <= 0) {
                mListener.onNoCustomerDialogPositiveClick(NoCustomerDialog.this);
            } else {
                mListener.onNoCustomerDialogPositiveClickIdTarget(this.idTarget);
            }
        });

        // The cancel button passes this fragment back, whatever the target id is.
        builder.setNegativeButton(R.string.dialogCancelText, (DialogInterface.OnClickListener) (dialog, id) -> mListener.onNoCustomerDialogNegativeClick(NoCustomerDialog.this));

        return builder.create();
    }
}
