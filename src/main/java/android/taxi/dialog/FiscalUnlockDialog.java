package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Password prompt whose confirm and cancel buttons both report to the host activity.
 */
public class FiscalUnlockDialog extends DialogFragment {

    /**
     * Interface that the activity using the dialog should implement
     */
    public interface FiscalUnlockDialogListener {
        void onFiscalUnlockPositiveClick(DialogFragment dialog, String pass);
        void onFiscalUnlockNegativeClick(DialogFragment dialog);
    }

    FiscalUnlockDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException at attach time if the activity lacks the listener.
        super.onAttach(activity);
        // The host activity must implement the callback interface
        mListener = (FiscalUnlockDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle(R.string.fiscal_unlock_title);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialog_fiscal_unlock, null));
        // Add action buttons
        builder.setPositiveButton(R.string.fiscal_unlock_positive_button_text, (dialog, id) -> {
            // If the dialog or the field's text is missing, the listener still gets "", so the
            // host always receives a string, never null.
            if(getDialog() != null) {
                if (((EditText) FiscalUnlockDialog.this.getDialog().findViewById(R.id.etPassword)).getText() != null)
                    mListener.onFiscalUnlockPositiveClick(FiscalUnlockDialog.this, ((EditText) FiscalUnlockDialog.this.getDialog().findViewById(R.id.etPassword)).getText().toString());
                else
                    mListener.onFiscalUnlockPositiveClick(FiscalUnlockDialog.this, "");
            }
            else{
                mListener.onFiscalUnlockPositiveClick(FiscalUnlockDialog.this, "");
            }
        })
                .setNegativeButton(R.string.loginDialogCancelText, (dialog, id) -> mListener.onFiscalUnlockNegativeClick(FiscalUnlockDialog.this));
        // Cancel has its own callback, separate from confirming with an empty password.
        return builder.create();
    }

}
