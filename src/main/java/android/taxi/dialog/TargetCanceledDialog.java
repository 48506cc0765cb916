package android.taxi.dialog;

import android.app.Dialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.taxi.R;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Alerts that the target was canceled and loops a sound until the dialog is closed.
 */
public class TargetCanceledDialog extends DialogFragment {
    // MediaPlayer for cancel playback
    private MediaPlayer mpCancel;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface TargetCanceledDialogListener {
        void onTargetCanceledDialogListenerNeutralClick(DialogFragment dialog);
    }
    // Use this instance of the interface to deliver action events
    TargetCanceledDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create MediaPlayer from the raw resource
        mpCancel = MediaPlayer.create(getActivity(), R.raw.ptt_on_hold);
        mpCancel.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Looping means the sound only ends through stopCancelPlayback or release in onDestroy.
        mpCancel.setLooping(true);
        // Set the volume from SharedPreferences
        mpCancel.setVolume(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("notifications_target_canceled_amount", -1), PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("notifications_target_canceled_amount", -1));
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.targetCanceledDialogTitle);
        builder.setMessage(R.string.targetCanceledDialogMessage);
        builder.setNeutralButton(R.string.targetCanceledDialogButton, (dialog, id) -> {
            stopCancelPlayback();
        });
        // Start MediaPlayer
        startCancelPlayback();
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mpCancel != null) {
            mpCancel.release();
            mpCancel = null;
        }
    }

    /**
     * Start playback of the taxi canceled
     */
    private void startCancelPlayback() {
        // Only if MediaPlayer isn't already playing back
        if (mpCancel != null && !mpCancel.isPlaying()) {
            mpCancel.start();
        }
    }

    /**
     * Stop playback of the taxi canceled
     */
    private void stopCancelPlayback() {
        // stop() is followed by prepare() so the same player can be started again. dismiss() is
        // reached only if the player was playing and prepare() did not throw.
        try{
            // Check if the MediaPlayer currently is playing back
            if (mpCancel != null && mpCancel.isPlaying()) {
                mpCancel.stop();
                // Prepare it for further playback
                mpCancel.prepare();
                // Dismiss this dialog
                dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
