package android.taxi;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.taxi.dialog.BreakdownDialog;
import android.taxi.dialog.CabOrderDialog;
import android.taxi.dialog.CancelCustomerDialog;
import android.taxi.dialog.ConfirmPaymentDialog;
import android.taxi.dialog.CustomerHandledDialog;
import android.taxi.dialog.DriverArrayAdapter;
import android.taxi.dialog.EndPauseDialog;
import android.taxi.dialog.EndRideDialog;
import android.taxi.dialog.EndShiftDialog;
import android.taxi.dialog.FiscalUnlockDialog;
import android.taxi.dialog.JobAcceptDialog;
import android.taxi.dialog.JobDeleteDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.LogoutDialog;
import android.taxi.dialog.MasterDialog;
import android.taxi.dialog.NoCustomerDialog;
import android.taxi.dialog.SOSClearDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.dialog.TaxiDialog;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.uifragments.AdvertisementFragmentInterface;
import android.taxi.uifragments.AvailableFragmentInterface;
import android.taxi.uifragments.BluetoothConnectingFragment;
import android.taxi.uifragments.CallCenterTabFragment;
import android.taxi.uifragments.DrivingFragmentInterface;
import android.taxi.uifragments.DrivingMultipleCustomersFragment;
import android.taxi.uifragments.DrivingToTargetFragment;
import android.taxi.uifragments.FragmentActionBarTop;
import android.taxi.uifragments.GpsOffFragment;
import android.taxi.uifragments.HandlePhonecall;
import android.taxi.uifragments.LoginFragment;
import android.taxi.uifragments.MapFragment;
import android.taxi.uifragments.OnPauseFragment;
import android.taxi.uifragments.TargetPendingFragment;
import android.taxi.util.NetCabSettings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.PopupWindowCompat;
import androidx.fragment.app.DialogFragment;
import java.util.Locale;

/**
 * Host activity for the driver UI. It receives the callbacks of the listed dialogs and fragments,
 * and it talks to a bound service by sending Message objects to mService. Every outgoing message
 * carries mMessenger as replyTo so that answers come back to IncomingHandler.
 */
public class AndroidTaxiActivity extends AppCompatActivity implements CancelCustomerDialog.CancelCustomerDialogListener, CustomerHandledDialog.CustomerHandledDialogListener, LoginDialog.LoginDialogListener, NoCustomerDialog.NoCustomerDialogListener, BreakdownDialog.BreakdownDialogListener, AdvertisementFragmentInterface, LoginFragment.LoginFragmentInterface, TargetPendingFragment.TargetPendingFragmentInterface, DrivingToTargetFragment.DrivingToTargetInterface, AvailableFragmentInterface, DrivingFragmentInterface, LogoutDialog.LogoutDialogListener, DownloadVersionUpgradeInterface, GpsOffFragment.GPSOffInterface, BluetoothConnectingFragment.BluetoothFragmentInterface, TargetAcceptanceTimer.TargetAcceptanceTimerListener, UpdateMonitoring.UpdateMonitoringListener, Model.ModelInterface, AuctionArrayInterface, AuctionDetailInterface, HandlePhonecall.HandlePhonecallInterface, CabOrderDialog.CabOrderDialogListener, DriverArrayAdapter.DriverArrayAdapterInterface, FragmentActionBarTop.ActionBarFragmentInterface, MasterDialog.MasterDialogListener, SOSClearDialog.SOSClearDialogListener, JobDeleteDialog.JobDeleteDialogListener, StartPauseDialog.StartPauseDialogListener, EndPauseDialog.EndPauseDialogListener, OnPauseFragment.OnPauseFragmentInterface, EndRideDialog.EndRideDialogListener, JobAcceptDialog.JobAcceptDialogListener, CallCenterTabFragment.HandleCallCenterTabFragment, SendLogZip.OnSendLogZipListener, MapFragment.MapFragmentInterface, FiscalUnlockDialog.FiscalUnlockDialogListener, DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface, ConfirmPaymentDialog.ConfirmPaymentDialogListener, ActivityInterface {
    // Idle time in milliseconds before trackUserInactivityRunnable marks the user inactive. Each
    // info view restarts this 7 s countdown when it opens.
    private static long ADVERTISEMENT_TIMEOUT = 7000L;
    public static int selectedTheme;

    private MapFragment driverInfoMapFragment;
    private GridView driverInformationGridView;
    private ProgressBar driverInformationProgressBar;
    private FragmentActionBarTop fragmentActionBarTop;
    private GridView tripInformationGridView;
    private ProgressBar tripInformationProgressBar;
    private TextView tvDriverActive;
    private TextView tvTotalFare;
    private TextView tvTotalFareCurrency;
    private String unitId;
    private TaxiDialog currentShowingDialog = null;

    Messenger mService = null;
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    private Handler trackUserInactivity = new Handler();
    // Marks the user as inactive and refreshes the UI once the inactivity timeout has passed
    final Runnable trackUserInactivityRunnable = () -> {
        userInactive = true;
        runOnUiThread(this::updateUI);
    };
    private Handler updateStandsHandler = new Handler();
    DriverArrayAdapter driverArray = null;
    LinearLayout llAlarmsClear = null;

    Dialog dialog;
    @Override
    public void requestMasterSelected() {
        if (canCommitFragments) {
            new MasterDialog().show(getSupportFragmentManager(), "MasterDialogFragment");
        }
    }

    // Every DialogFragment show in this class is guarded by this flag. show() commits a fragment
    // transaction, and committing after the activity state has been saved throws
    // IllegalStateException.
    public static boolean canCommitFragments = true;

    @Override
    public void onOrderNewCab() {
        if (canCommitFragments) {
            new CabOrderDialog().show(getSupportFragmentManager(), "CabOrderDialog");
        }
    }

    @Override
    public void onEndRide() {
        if (canCommitFragments) {
            new EndRideDialog().show(getSupportFragmentManager(), "StartEndRideDialog");
        }
    }

    @Override
    public void onStartPause() {
        if (canCommitFragments) {
            StartPauseDialog taxiDialog = new StartPauseDialog();
            taxiDialog.setArguments(this, selectedTheme);
            // With multiple pause states, the single confirm dialog is replaced by a full-screen
            // popup. Each of its four buttons passes its own reason, 1 to 4, to
            // onStartPausePositiveClick(int).
            if (! NetCabSettings.getEnableMultiplePauseStates()) {
                taxiDialog.show(getSupportFragmentManager(), "StartPauseDialog");
            } else {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View viewPopup = layoutInflater.inflate(R.layout.dialog_pause_multiple_options, null);

                final PopupWindow popup = new PopupWindow(viewPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                popup.setAnimationStyle(R.style.popupAnimationTop);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    popup.setElevation(20f);
                }

                viewPopup.findViewById(R.id.btnPauseReason1).setOnClickListener(v -> {
                    popup.dismiss();
                    onStartPausePositiveClick(1);
                });
                viewPopup.findViewById(R.id.btnPauseReason2).setOnClickListener(v -> {
                    popup.dismiss();
                    onStartPausePositiveClick(2);
                });
                viewPopup.findViewById(R.id.btnPauseReason3).setOnClickListener(v -> {
                    popup.dismiss();
                    onStartPausePositiveClick(3);
                });
                viewPopup.findViewById(R.id.btnPauseReason4).setOnClickListener(v -> {
                    popup.dismiss();
                    onStartPausePositiveClick(4);
                });

                viewPopup.findViewById(R.id.btnClose).setOnClickListener(v -> popup.dismiss());
                // Theme 0 uses a white background. Any other theme uses dark gray.
                viewPopup.findViewById(R.id.rlPause).setBackgroundColor(getResources().getColor(selectedTheme == 0 ? R.color.white : R.color.dark_gray));
                PopupWindowCompat.setOverlapAnchor(popup , true);
                // The popup is anchored to its own root view with overlap enabled, so it opens
                // over the screen instead of below an anchor.
                PopupWindowCompat.showAsDropDown(popup , viewPopup, 0, 0, Gravity.CENTER_HORIZONTAL);
            }
        }
    }

    @Override
    public void onEndPause() {
        if (canCommitFragments) {
            new EndPauseDialog().show(getSupportFragmentManager(), "EndPauseDialog");
        }
    }

    @Override
    public void onCabOrderPositiveClick(DialogFragment dialogFragment) {
        try {
            Message message = Message.obtain(null, 13);
            message.replyTo = mMessenger;
            mService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEndRideDialogPositiveClick(DialogFragment dialogFragment) {
        // With fare reporting enabled, the meter change is left to onTaxiFare. Without it, the
        // meter is switched to ForHireManual right away.
        if (NetCabSettings.getEnableTaxiFareReport()) {
            onTaxiFare();
        } else {
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
        }
    }

    @Override
    public void onStartPausePositiveClick(DialogFragment dialogFragment) {
        // When pause requests are disabled, the pause goes straight to the service. Otherwise only
        // a request is sent to the server and no pause state is entered here. The toast confirms
        // only that the request was sent.
        if (! NetCabSettings.getEnableRequestPause()) {
            try {
                Message message = Message.obtain(null, 17);
                message.replyTo = mMessenger;
                mService.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            DriverCommunicationProtocolMessage dcpm = new DriverCommunicationProtocolMessage();
            DriverCommunicationProtocolMessage.DCPMPauseRequest dcpmPauseRequest = dcpm.new DCPMPauseRequest(getAndroidId());
            sendMessageToServer(dcpmPauseRequest.ToJsonString());
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.unit_request_pause_sent), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStartPausePositiveClick(int reason) {
        try {
            // The chosen reason is recorded before sending, so it stays set even if send throws.
            // The reason also travels as the message's obj.
            Model.LastDriverRequestedState = reason;
            Message message = Message.obtain(null, 17, reason);
            message.replyTo = mMessenger;
            mService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEndPausePositiveClick(DialogFragment dialogFragment) {
        try {
            Message message = Message.obtain(null, 18);
            message.replyTo = mMessenger;
            mService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // Sends the same "$BA" request that showDriverInfo sends when it opens, then refreshes the
    // list. The clear-alarms row is shown only when this unit is not in Slave state.
    @Override
    public void onAlarmReceived() {
        sendMessageToServer("$BA" + getAndroidId() + "*");
        if (driverArray != null) {
            driverArray.notifyDataSetChanged();
        }
        if (null != llAlarmsClear && Model.getUnitState() != Model.UnitState.Slave) {
            llAlarmsClear.setVisibility(View.VISIBLE);
        }
        // panicState(1) is the on state and panicState(2) is the off state, matching onPanicOn and
        // onPanicOff.
        fragmentActionBarTop.panicState(1);
    }

    @Override
    public void onAlarmHandled() {
        if (driverArray != null) {
            driverArray.notifyDataSetChanged();
        }
        if (null != llAlarmsClear) {
            llAlarmsClear.setVisibility(View.GONE);
        }
        fragmentActionBarTop.panicState(2);
        // Only this sender checks mService for null. The other senders call mService.send
        // directly.
        if (null != mService) {
            try {
                Message message = Message.obtain(null, 12);
                message.replyTo = mMessenger;
                mService.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPanicOn() {
        fragmentActionBarTop.panicState(1);
    }

    @Override
    public void onPanicOff() {
        fragmentActionBarTop.panicState(2);
    }

    @Override
    public void onSendLogFailed() {
        sendLogRequestFailed();
    }

    // Same "$...*" framing as the other server messages, with the alarm id between the prefix and
    // the terminator.
    @Override
    public void setAlarmHandled(int driverReqAlarmId) {
        sendMessageToServer("$BE" + driverReqAlarmId + "*");
    }

    @Override
    public void showDriverInfo() {
        // Remove any pending run before posting, so only one inactivity countdown is ever queued
        // and it restarts from 7 s.
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

        // The grid, progress bar and text view are kept in fields so later replies can fill this
        // dialog. The cancel listener clears them again.
        final TaxiDialog taxiDialog = new TaxiDialog(this, selectedTheme, R.layout.driver_information_list, true, TaxiDialog.TaxiDialogType.DriverList);
        currentShowingDialog = taxiDialog;

        driverInformationGridView = (GridView) taxiDialog.findViewById(R.id.gvDriverInfo);
        driverInformationProgressBar = (ProgressBar) taxiDialog.findViewById(R.id.pbDriverInformationInProgress);

        llAlarmsClear = (LinearLayout) taxiDialog.findViewById(R.id.llAlarmsClear);
        tvDriverActive = (TextView) taxiDialog.findViewById(R.id.tvDriverActive);
        tvDriverActive.setVisibility(View.GONE);
        taxiDialog.setCanceledOnTouchOutside(true);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 3 columns in portrait, 6 in landscape.
            driverInformationGridView.setNumColumns(3);
        } else {
            driverInformationGridView.setNumColumns(6);
        }
        // This runs only on cancel, meaning back or a touch outside. dismiss() from the close
        // button does not fire an OnCancelListener.
        taxiDialog.setOnCancelListener(dialog -> {
            driverInformationGridView = null;
            driverInformationProgressBar = null;
            tvDriverActive = null;
            currentShowingDialog = null;
        });
        taxiDialog.findViewById(R.id.btnAlarmsClear).setOnClickListener(v -> sendMessageToServer("$BE" + unitId + "*"));
        taxiDialog.findViewById(R.id.btnClose).setOnClickListener(v -> taxiDialog.dismiss());
        // The clear-alarms row stays hidden until onAlarmReceived makes it visible.
        llAlarmsClear.setVisibility(View.GONE);

        // The request is sent only after the views and listeners are wired, so a reply finds them
        // ready.
        sendMessageToServer("$BA" + getAndroidId() + "*");
    }

    private void showTripInfo() {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

        final TaxiDialog taxiDialog = new TaxiDialog(this, selectedTheme, R.layout.trip_information_list, true, TaxiDialog.TaxiDialogType.TripInfo);
        currentShowingDialog = taxiDialog;

        tripInformationGridView = (GridView) taxiDialog.findViewById(R.id.gvTripInfo);
        tripInformationProgressBar = (ProgressBar) taxiDialog.findViewById(R.id.pbTripInformationInProgress);
        tvTotalFare = (TextView) taxiDialog.findViewById(R.id.tvTotalFare);
        tvTotalFare.setVisibility(View.GONE);
        tvTotalFareCurrency = (TextView) taxiDialog.findViewById(R.id.tvTotalFareCurrency);
        tvTotalFareCurrency.setVisibility(View.GONE);

        // The end-shift row starts hidden. Its click handler is attached anyway, so it works once
        // the row is made visible.
        LinearLayout llEndShiftButton = (LinearLayout) taxiDialog.findViewById(R.id.llEndShiftButton);
        llEndShiftButton.setVisibility(View.GONE);
        // With the distance dialog enabled, the entered text follows "||". For example, input 123
        // gives "$SS<androidId>||123*". Without it, the message is "$SS<androidId>*". In both
        // cases the info dialog is then cancelled, which fires its cancel listener.
        taxiDialog.findViewById(R.id.btnEndShift).setOnClickListener(v -> {
            if (NetCabSettings.getEnableEndShiftDialogDistance()) {
                EndShiftDialog endShiftDialog = new EndShiftDialog();
                endShiftDialog.setListener(input -> {
                    sendMessageToServer("$SS" + getAndroidId() + "||" + input + "*");
                    taxiDialog.cancel();
                    currentShowingDialog = null;
                });
                endShiftDialog.show(getSupportFragmentManager(), "EndShiftDialog");
            } else {
                sendMessageToServer("$SS" + getAndroidId() + "*");
                taxiDialog.cancel();
                currentShowingDialog = null;
            }

        });
        taxiDialog.setCanceledOnTouchOutside(true);
        // Only the grid and progress bar are cleared here. The total-fare views keep their
        // references.
        taxiDialog.setOnCancelListener(dialog -> {
            tripInformationGridView = null;
            tripInformationProgressBar = null;
        });
        taxiDialog.findViewById(R.id.btnClose).setOnClickListener(v -> taxiDialog.dismiss());
        requestTripInformation();
    }

    private GridView standInformationGridView;
    RelativeLayout rlStandLoggedUnitsOverview;
    private ProgressBar standInformationProgressBar;
    private void showStandInfo() {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

        final TaxiDialog taxiDialog = new TaxiDialog(this, selectedTheme, R.layout.stand_information_list, true, TaxiDialog.TaxiDialogType.StandInfo);
        currentShowingDialog = taxiDialog;

        standInformationGridView = taxiDialog.findViewById(R.id.gvStandInfo);
        // The grid starts visible and the logged-units overview hidden, so each opening starts
        // from the list view.
        standInformationGridView.setVisibility(View.VISIBLE);

        rlStandLoggedUnitsOverview = taxiDialog.findViewById(R.id.standLoggedUnitsOverview);
        rlStandLoggedUnitsOverview.setVisibility(View.GONE);

        standInformationProgressBar = taxiDialog.findViewById(R.id.pbStandInformationInProgress);
        taxiDialog.setCanceledOnTouchOutside(true);
        // Cancelling also stops the periodic stand refresh by removing updateStandsRunnable.
        taxiDialog.setOnCancelListener(dialog -> {
            standInformationGridView = null;
            standInformationProgressBar = null;
            currentShowingDialog = null;
            updateStandsHandler.removeCallbacks(updateStandsRunnable);
        });
        // The close button repeats the cancel cleanup itself, because dismiss() does not trigger
        // the cancel listener.
        taxiDialog.findViewById(R.id.btnClose).setOnClickListener(v -> {
            standInformationGridView = null;
            standInformationProgressBar = null;
            currentShowingDialog = null;
            updateStandsHandler.removeCallbacks(updateStandsRunnable);
            taxiDialog.dismiss();
        });
        requestStandInformation();
        addOpenDialog(taxiDialog);
    }

    private ProgressBar zoneInformationProgressBar;
    private GridView zoneInformationGridView;

    private void showZoneInfo() {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        final TaxiDialog taxiDialog = new TaxiDialog(this, selectedTheme, R.layout.zone_information_list, true, TaxiDialog.TaxiDialogType.ZoneInfo);
        currentShowingDialog = taxiDialog;
        zoneInformationGridView = (GridView) taxiDialog.findViewById(R.id.gvZoneInfo);
        zoneInformationProgressBar = (ProgressBar) taxiDialog.findViewById(R.id.pbZoneInformationInProgress);
        taxiDialog.setCanceledOnTouchOutside(true);
        taxiDialog.setOnCancelListener(dialog -> {
            zoneInformationGridView = null;
            zoneInformationProgressBar = null;
            currentShowingDialog = null;
        });
        taxiDialog.findViewById(R.id.btnClose).setOnClickListener(v -> taxiDialog.dismiss());
        requestZoneInformation();
    }

    // This is static, so the showing check in showAbout also sees a popup created by an earlier
    // instance of the activity.
    private static PopupWindow infoPopupWindow;

    private void showMapInfo() {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

        // The map fragment is replaced in only when it is not already visible, so a repeated tap
        // does not re-add it.
        if (!driverInfoMapFragment.isVisible()) {
            replaceFragment(driverInfoMapFragment);
        }
    }

    private void showAbout() {
        // A new popup is built only when none exists or the last one is closed, so repeated taps
        // do not stack popups.
        if (null == infoPopupWindow || (! infoPopupWindow.isShowing() ) ) {

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.popup_info, null);
            infoPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            popupView.findViewById(R.id.btnClose).setOnClickListener(v -> infoPopupWindow.dismiss());
            infoPopupWindow.setAnimationStyle(R.style.popupAnimationTop);
            infoPopupWindow.setClippingEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                infoPopupWindow.setElevation(20f);
            }

            TextView aboutDialogVersion = popupView.findViewById(R.id.aboutDialogVersion);
            TextView aboutDialogOs = popupView.findViewById(R.id.aboutDialogOs);
            TextView aboutDialogDensity = popupView.findViewById(R.id.aboutDialogDensity);
            TextView aboutManufacturer = popupView.findViewById(R.id.aboutManufacturer);
            TextView aboutCompany = popupView.findViewById(R.id.tvAboutCompany);

            aboutCompany.setText(getAndroidId());

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String versionNumber = pInfo.versionName;
                // Shows the update host from just after its first '/'. For example, "host/path"
                // shows "path". With no '/', indexOf returns -1, so substring(0) shows the whole
                // value.
                aboutDialogVersion.setText(String.format(Locale.UK, "%s;%s", versionNumber, NetCabSettings.getUpdateHost().substring(NetCabSettings.getUpdateHost().indexOf('/') + 1)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // If the package lookup fails, a string resource takes the place of the version
                // name. The host part is the same.
                aboutDialogVersion.setText(String.format(Locale.UK, "%s;%s", getResources().getString(R.string.txvVersion), NetCabSettings.getUpdateHost().substring(NetCabSettings.getUpdateHost().indexOf('/') + 1)));
            }

            // Android's baseline density is 160 dpi, so density 2.0 gives 320.
            int dpi = (int)(getResources().getDisplayMetrics().density * 160);
            DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
            // Pixels divided by density gives dp. For example, 1080 px at density 2.0 is 540 dp.
            float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
            float dpWidth  = displayMetrics.widthPixels / displayMetrics.density;
            aboutDialogOs.setText(Build.VERSION.RELEASE);
            aboutDialogDensity.setText(String.format(Locale.UK, "%s; %ddp-%s;\n%s; %s", getDeviceResolution(), dpi, getDeviceDensity(), String.valueOf(dpWidth), String.valueOf(dpHeight)));

            //display/manufacturer popup data
            aboutManufacturer.setText(getDeviceName());
            String displayData = getDeviceResolution() + "; " + dpi + "dp-" + getDeviceDensity();
            Log.d("AndroidTaxiActivity","Display:"+displayData);

            // A tap anywhere on the popup background closes it, as well as the close button.
            popupView.findViewById(R.id.rlPopupInfo).setOnClickListener(v -> infoPopupWindow.dismiss());
            popupView.findViewById(R.id.rlPopupInfo).setBackgroundColor(getResources().getColor(selectedTheme == 0 ? R.color.white : R.color.dark_gray));
            PopupWindowCompat.setOverlapAnchor(infoPopupWindow , true);
            // The popup is anchored to its own view with overlap, so it appears at top-start over
            // the content.
            PopupWindowCompat.showAsDropDown(infoPopupWindow , popupView, 0, 0, Gravity.TOP | Gravity.START);
        }
    }
}
