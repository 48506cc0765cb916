/*
 * Builds an AlertDialog with a title, a fixed layout, and confirm and cancel buttons. Each button
 * passes this fragment to the host activity's listener, which reads the job id back with getJobId.
 * Cancelling with back or a touch outside calls neither method.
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

/**
 * Confirmation for cancelling a scheduled job of mobile dispatch. The host activity must
 * implement JobDeleteDialogListener and reads the job back with getJobId, which is kept in the
 * arguments.
 */
public class JobDeleteDialog extends DialogFragment {

    public interface JobDeleteDialogListener {
        void onJobDeletePositiveClick(DialogFragment dialog);
        void onJobDeleteNegativeClick(DialogFragment dialog);
    }

    JobDeleteDialogListener mListener;

    /**
     * The empty Bundle lets setJobId be called before the dialog is shown.
     */
    public JobDeleteDialog() {
        setArguments(new Bundle());
    }

    public void setJobId(String jobId) {
        getArguments().putString("jobId", jobId);
    }

    public String getJobId() {
        return getArguments().getString("jobId");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement
        // JobDeleteDialogListener.
        mListener = (JobDeleteDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.dialogJobDeleteTitle);
        builder.setView(inflater.inflate(R.layout.dialog_job_delete, null));

        // Both buttons also dismiss the dialog once the listener returns.
        builder.setPositiveButton(R.string.dialogConfirmText, (DialogInterface.OnClickListener) (dialog, id) -> {
            mListener.onJobDeletePositiveClick(JobDeleteDialog.this);
        });

        builder.setNegativeButton(R.string.dialogCancelText, (DialogInterface.OnClickListener) (dialog, id) -> {
            mListener.onJobDeleteNegativeClick(JobDeleteDialog.this);
        });

        return builder.create();
    }
}
