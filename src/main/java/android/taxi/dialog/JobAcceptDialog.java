/*
 * Builds an AlertDialog with a title, a layout showing the job address, and confirm and cancel
 * buttons. Each button forwards this fragment to the host activity's listener, which then reads
 * the ids back through the getters. Back or a touch outside cancels the dialog without calling
 * either listener method.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Confirmation for dispatching a scheduled job of mobile dispatch. The host activity must
 * implement JobAcceptDialogListener and reads the job back with getJobId and getJobIdDispatcher.
 * The values are kept in the arguments, so they survive a re-created fragment.
 */
public class JobAcceptDialog extends DialogFragment {

    /**
     * Both methods receive the fragment itself so the activity can call getJobId and
     * getJobIdDispatcher.
     */
    public interface JobAcceptDialogListener {
        void onJobAcceptPositiveClick(DialogFragment dialog);
        void onJobAcceptNegativeClick(DialogFragment dialog);
    }

    JobAcceptDialogListener mListener;

    /**
     * An empty Bundle is set at construction so the setters can put values before the dialog is
     * shown.
     */
    public JobAcceptDialog() {
        setArguments(new Bundle());
    }

    public void setJobId(String jobId) {
        getArguments().putString("jobId", jobId);
    }

    public String getJobId() {
        return getArguments().getString("jobId");
    }

    public void setJobIdDispatcher(String jobIdDispatcher) {
        getArguments().putString("jobIdDispatcher", jobIdDispatcher);
    }

    public String getJobIdDispatcher() {
        return getArguments().getString("jobIdDispatcher");
    }

    /**
     * The address is only read in onCreateDialog to fill the text view; it has no getter.
     */
    public void setJobAddress(String jobAddress) {
        getArguments().putString("jobAddress", jobAddress);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement
        // JobAcceptDialogListener.
        mListener = (JobAcceptDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.dialogJobAcceptTitle);
        // Inflated without a parent because the AlertDialog hosts the view.
        View view = inflater.inflate(R.layout.dialog_job_accept, null);
        ((TextView) view.findViewById(R.id.tvJobAcceptAddress)).setText(getArguments().getString("jobAddress"));
        builder.setView(view);

        // The AlertDialog closes itself after either button's listener returns.
        builder.setPositiveButton(R.string.dialogConfirmText, (DialogInterface.OnClickListener) (dialog, id) -> {
            mListener.onJobAcceptPositiveClick(JobAcceptDialog.this);
        });

        builder.setNegativeButton(R.string.dialogCancelText, (DialogInterface.OnClickListener) (dialog, id) -> {
            mListener.onJobAcceptNegativeClick(JobAcceptDialog.this);
        });

        return builder.create();
    }
}
