/*
 * Asks the user to confirm starting a pause and, on confirm, calls back the host, which must
 * implement StartPauseDialogListener.
 */
package android.taxi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.taxi.R;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

@SuppressWarnings("ALL")
public class StartPauseDialog extends DialogFragment {
  StartPauseDialogListener mListener;
  private Context mCtx;
  private int mSelectedTheme;

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    // The cast throws ClassCastException when the host context does not implement
    // StartPauseDialogListener, so attaching to any other host fails at once.
    mListener = (StartPauseDialogListener) activity;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();

    builder.setTitle(R.string.start_pause_dialog_title);
    builder.setView(inflater.inflate(R.layout.are_you_sure, null));

    // Confirm calls the DialogFragment overload of the callback; the int overload is not called
    // from this dialog.
    builder.setPositiveButton(R.string.dialogConfirmText,
            (arg0, arg1) -> mListener.onStartPausePositiveClick(StartPauseDialog.this)
    );

    builder.setNegativeButton(R.string.dialogCancelText,
            (dialog, which) -> {
              // User cancelled the dialog
            }
    );

    return builder.create();
  }

  /**
   * Only stores the context and theme in fields; it does not go through the DialogFragment
   * arguments bundle.
   */
  public void setArguments(Context ctx, int theme) {
    this.mCtx = ctx;
    this.mSelectedTheme = theme;
  }

  public interface StartPauseDialogListener {
    void onStartPausePositiveClick(int theme);

    void onStartPausePositiveClick(DialogFragment dialog);
  }
}
