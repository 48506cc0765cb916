/*
 * Shows an alert telling the user that a device setting needs attention, with the text chosen by
 * wSetting, and plays a sound while the alert is open. It then sends the user to the matching
 * system screen. The caller must set wSetting before the dialog is created; any value outside 0 to
 * 6 gives an empty title and message and no redirect. Pressing Continue stops the sound, redirects
 * and sets mRedirected, so the dismiss that follows does not redirect again. Closing the dialog
 * any other way redirects through onDismiss.
 */
package android.taxi.dialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.taxi.R;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

@SuppressWarnings("ALL")
public class SettingsDialog extends DialogFragment {

  /*
   constants that define the settings dialog handling
  */
  public static final int SET_WIFI = 0;
  public static final int SET_GPS = 1;
  public static final int SET_MOBILEDATA = 2;
  public static final int SET_AIRPLANEMODE = 3;
  public static final int NO_SIMCARD = 4;
  public static final int SET_NETWORK_PROVIDER = 5;
  public static final int SET_ACCESS_POINT = 6;
  /**
   * Selects both the text and the redirect target. It is read at create time and again when
   * redirecting.
   */
  public int wSetting;
  SettingsDialogListener mListener;
  private MediaPlayer mpCancel;
  /**
   * Reset on each create and set by Continue. It stops onDismiss from starting a second settings
   * screen.
   */
  private boolean mRedirected;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String title = "", message = "";
    mRedirected = false;
    // Any player left from an earlier onCreateDialog is released before a new one is made, so a
    // recreated dialog does not hold two players.
    if (mpCancel != null) {
      mpCancel.release();
    }
    mpCancel = MediaPlayer.create(getActivity(), R.raw.ptt_on_hold);
    mpCancel.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mpCancel.setLooping(false);

    switch (wSetting) {
      case SET_WIFI:
        title = getResources().getString(R.string.wifiTitle);
        message = getResources().getString(R.string.wifiMessage);
        break;
      case SET_GPS:
        title = getResources().getString(R.string.gpsTitle);
        message = getResources().getString(R.string.gpsMessage);
        break;
      case SET_MOBILEDATA:
        title = getResources().getString(R.string.mobileDataTitle);
        message = getResources().getString(R.string.mobileDataMessage);
        break;
      case SET_AIRPLANEMODE:
        title = getResources().getString(R.string.airplaneModeTitle);
        message = getResources().getString(R.string.ariplaneModeMessage);
        break;
      case NO_SIMCARD:
        title = getResources().getString(R.string.noSimTitle);
        message = getResources().getString(R.string.noSimMessage);
        break;
      case SET_NETWORK_PROVIDER:
        title = getResources().getString(R.string.networkProviderTitle);
        message = getResources().getString(R.string.networkProviderMessage);
        break;
      case SET_ACCESS_POINT:
        title = getResources().getString(R.string.accessPointTitle);
        message = getResources().getString(R.string.accessPointMessage);
        break;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setNeutralButton(R.string.btnDialogContinue, (dialog, which) -> {
      stopCancelPlayback();
      redirectToSettings();
      mRedirected = true;
    });

    // The sound starts as the dialog is built and plays once, because looping is off.
    startCancelPlayback();
    return builder.create();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Also redirects when the dialog is closed another way. This runs only while the fragment is
    // still added, is not being removed or detached, and Continue has not already redirected.
    if (!mRedirected && !isRemoving() && !isDetached() && isAdded()) {
      stopCancelPlayback();
      redirectToSettings();
    }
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
   * redirect to settings from the pop-up
   */
  private void redirectToSettings() {
    // startActivity needs the fragment attached to its host, so the redirect is skipped while the
    // fragment is being removed or detached.
    if (!isRemoving() && !isDetached() && isAdded()) {
      switch (wSetting) {
        case SET_WIFI:
          startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
          break;
        case SET_MOBILEDATA:
          ComponentName cn = new ComponentName(
                  "com.android.phone",
                  "com.android.phone.MobileNetworkSettings"
          );

          Intent in = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
          in.addCategory(Intent.ACTION_MAIN);
          in.setComponent(cn);
          in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(in);
          break;
        case SET_GPS:
          startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
          break;
        case SET_AIRPLANEMODE:
          startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
          break;
        // With no SIM card, the user goes to the home screen instead of a settings page.
        case NO_SIMCARD:
          Intent intent = new Intent(Intent.ACTION_MAIN);
          intent.addCategory(Intent.CATEGORY_HOME);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
          break;
        // The network provider case opens the location source settings, the same screen as
        // SET_GPS.
        case SET_NETWORK_PROVIDER:
          startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
          break;
        case SET_ACCESS_POINT:
          startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
          break;
      }
    }
  }

  private void startCancelPlayback() {
    if (mpCancel != null && !mpCancel.isPlaying()) {
      mpCancel.start();
    }
  }

  private void stopCancelPlayback() {
    try {
      if (mpCancel != null && mpCancel.isPlaying()) {
        mpCancel.stop();
        // A stopped MediaPlayer must be prepared again before start() can play it, so prepare
        // follows stop. Any exception from this is caught and printed.
        mpCancel.prepare();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * the listener interface
   */
  public interface SettingsDialogListener {
    void onSettingsDialogListenerDismissClick(DialogFragment dialog);
  }

}
