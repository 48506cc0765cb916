package android.taxi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.taxi.dialog.BreakdownDialog;
import android.taxi.dialog.CabOrderDialog;
import android.taxi.dialog.CancelCustomerDialog;
import android.taxi.dialog.ConfirmPaymentDialog;
import android.taxi.dialog.CustomerHandledDialog;
import android.taxi.dialog.DriverArrayAdapter;
import android.taxi.dialog.EndPauseDialog;
import android.taxi.dialog.EndRideDialog;
import android.taxi.dialog.FiscalUnlockDialog;
import android.taxi.dialog.JobAcceptDialog;
import android.taxi.dialog.JobDeleteDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.LogoutDialog;
import android.taxi.dialog.MasterDialog;
import android.taxi.dialog.NoCustomerDialog;
import android.taxi.dialog.PaymentReminderDialog;
import android.taxi.dialog.SOSClearDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.dialog.TaxiDialog;
import android.taxi.dialog.ZoneArrayAdapter;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.model.SmsMessage;
import android.taxi.model.ZoneStatus;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.permission.PermissionManager;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.service.NetCabService;
import android.taxi.service.VoiceCommandService;
import android.taxi.uifragments.AdvertisementFragmentInterface;
import android.taxi.uifragments.AvailableFragmentInterface;
import android.taxi.uifragments.BluetoothConnectingFragment;
import android.taxi.uifragments.CallCenterTabFragment;
import android.taxi.uifragments.DrivingFragmentInterface;
import android.taxi.uifragments.DrivingMultipleCustomersFragment;
import android.taxi.uifragments.DrivingToTargetFragment;
import android.taxi.uifragments.FragmentActionBarBottom;
import android.taxi.uifragments.FragmentActionBarTop;
import android.taxi.uifragments.GpsOffFragment;
import android.taxi.uifragments.HandlePhonecall;
import android.taxi.uifragments.IAdvertisementFragment;
import android.taxi.uifragments.LoginFragment;
import android.taxi.uifragments.MapFragment;
import android.taxi.uifragments.OnPauseFragment;
import android.taxi.uifragments.TargetPendingFragment;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidTaxiActivity extends AppCompatActivity implements CancelCustomerDialog.CancelCustomerDialogListener,
        CustomerHandledDialog.CustomerHandledDialogListener, LoginDialog.LoginDialogListener,
        NoCustomerDialog.NoCustomerDialogListener, BreakdownDialog.BreakdownDialogListener,
        AdvertisementFragmentInterface, LoginFragment.LoginFragmentInterface,
        TargetPendingFragment.TargetPendingFragmentInterface, DrivingToTargetFragment.DrivingToTargetInterface,
        AvailableFragmentInterface, DrivingFragmentInterface, LogoutDialog.LogoutDialogListener,
        DownloadVersionUpgradeInterface, GpsOffFragment.GPSOffInterface,
        BluetoothConnectingFragment.BluetoothFragmentInterface, TargetAcceptanceTimer.TargetAcceptanceTimerListener,
        UpdateMonitoring.UpdateMonitoringListener, Model.ModelInterface, AuctionArrayInterface, AuctionDetailInterface,
        HandlePhonecall.HandlePhonecallInterface, CabOrderDialog.CabOrderDialogListener,
        DriverArrayAdapter.DriverArrayAdapterInterface, FragmentActionBarTop.ActionBarFragmentInterface,
        MasterDialog.MasterDialogListener, SOSClearDialog.SOSClearDialogListener,
        JobDeleteDialog.JobDeleteDialogListener, StartPauseDialog.StartPauseDialogListener,
        EndPauseDialog.EndPauseDialogListener, OnPauseFragment.OnPauseFragmentInterface,
        EndRideDialog.EndRideDialogListener, JobAcceptDialog.JobAcceptDialogListener,
        CallCenterTabFragment.HandleCallCenterTabFragment, SendLogZip.OnSendLogZipListener,
        MapFragment.MapFragmentInterface, FiscalUnlockDialog.FiscalUnlockDialogListener,
        DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface,
        ConfirmPaymentDialog.ConfirmPaymentDialogListener, ActivityInterface {
    private static final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);

    // Delay in milliseconds (7000) before the user is flagged inactive.
    private static long ADVERTISEMENT_TIMEOUT = 7 * 1000;
    public static int selectedTheme;
    private static boolean largeButtonsEnabled = true;

    // Number used to remove call-log entries when request 102 returns.
    String calledPhoneNumber;

    private FrameLayout actionBarBottomFrame;
    private FrameLayout actionBarTopFrame;
    private GridView zoneInformationGridView;
    private ProgressBar zoneInformationProgressBar;
    private FragmentActionBarBottom fragmentActionBarBottom;
    private FragmentActionBarTop fragmentActionBarTop;
    private ActionBar actionBar;
    private IAdvertisementFragment adFragment;
    private int mBindFlag;
    private int msgStandId;
    private String msgStandName;
    private String unitStand;
    private Target target = null;
    private int standId = 0;
    private boolean registeredToStand = false;
    private boolean standDismissed = false;
    // Sent by requestLastOrders for company 815 only.
    private String lastOrdersRequestType = "ONLY_MINE";


    private void refreshActionBar() {
        // In mobile dispatch without a predefined target list, the system action bar is replaced
        // by the top and bottom fragments.
        if (NetCabSettings.getMobileDispatch() && !NetCabSettings.getEnablePredifinedTargetList()) {
            // Mobile dispatch activated, remove top action bar
            actionBar.hide();
            if (fragmentActionBarTop != null) {
                // The top fragment is added only once the driver is logged in and available.
                if (Model.getDriverState() != Model.DriverState.LoggedOut && Model.getDriverState() != Model.DriverState.Unavailable) {
                    // If not logged out or unavailable, display the top action bar fragment
                    if (!fragmentActionBarTop.isVisible()) {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
                        ft.replace(R.id.fragment_action_bar_top, fragmentActionBarTop);
                        // Each replacement goes on the back stack, so back navigation can pop it.
                        ft.addToBackStack(null);
                        try {
                            // commitAllowingStateLoss lets this run after state has been saved. An
                            // IllegalStateException is logged and the bars stay as they were.
                            ft.commitAllowingStateLoss();
                        } catch (IllegalStateException e) {
                            Log.e("AndroidTaxiActivity", e.toString());
                        }
                    } else {
                        fragmentActionBarTop.setMasterId(Model.getMasterId());
                        fragmentActionBarTop.setDriverListButtonTitle(Model.getUnitId(), Model.getSystemActiveUnits());
                        if (Model.getUnitState() == Model.UnitState.Dispatching) {
                            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                            // While dispatching, the top frame is hidden only in landscape. In
                            // portrait its visibility is left unchanged.
                            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                actionBarTopFrame.setVisibility(View.GONE);
                            }
                        } else {
                            actionBarTopFrame.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    actionBarTopFrame.setVisibility(View.VISIBLE); // do not hide
                }
            }
            // Anyway add the new bottom menu
            if (fragmentActionBarBottom != null && !fragmentActionBarBottom.isVisible()) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
                ft.replace(R.id.fragment_action_bar_bottom, fragmentActionBarBottom);
                ft.addToBackStack(null);
                try {
                    ft.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    Log.e("AndroidTaxiActivity", e.toString());
                }
            }
        } else {
            // Mobile dispatch deactivated or predefined target list enabled, using only the top action bar
            if (NetCabSettings.getEnablePredifinedTargetList()) {
                // With a predefined target list, both the system bar and the top frame hide while
                // an advertisement is visible. The bottom frame is always hidden.
                if (adFragment.isVisible()) {
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                    }
                    actionBarTopFrame.setVisibility(View.GONE);
                } else {
                    if (!actionBar.isShowing()) {
                        actionBar.show();
                    }
                    actionBarTopFrame.setVisibility(View.VISIBLE);
                }
                actionBarBottomFrame.setVisibility(View.GONE);
            } else {
                // If the frames are not bound, nothing changes.
                if (actionBarTopFrame != null && actionBarBottomFrame != null) {
                    actionBarTopFrame.setVisibility(View.GONE);
                    actionBarBottomFrame.setVisibility(View.GONE);
                }
            }
        }
    }

    private Handler trackUserInactivity = new Handler();

    final Runnable trackUserInactivityRunnable = new Runnable() {
        @Override
        public void run() {
            // This runs on the handler's thread, and the UI refresh is routed through
            // runOnUiThread.
            userInactive = true;
            runOnUiThread(()-> updateUI());
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.info("App version check: requestCode " + requestCode + " resultCode " + resultCode);
        // QR code scan result
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                sendMessageToServer("$QR" + getAndroidId() + "||" + contents + "*");
            } else if (resultCode == RESULT_CANCELED) {
                onQrManualInputSelected();
            }
        }
        // call log
        else if (requestCode == 101) {

        }
        // call log final result: remove the called number from the call log
        else if (requestCode == 102) {
            // The matching call-log entries are deleted one second after the result, and only if
            // the call-log permission is held.
            new Handler().postDelayed(() -> {
                        String where = "NUMBER=?";
                        String[] args = new String[] { String.valueOf(calledPhoneNumber) };
                        if(PermissionManager.checkCallLogPermission())
	                        getApplicationContext().getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, args);
                }, 1000);
        }

        else if (requestCode == 103) {
            // Compare before storing so the activity is recreated only when the preference
            // changed. The static field keeps the new value across recreate().
            if (largeButtonsEnabled != (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_large_buttons", true))) {
                recreate();
            }

            largeButtonsEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_large_buttons", true);
        }
        else if (requestCode == 9717) {
            Intent service = new Intent(this, VoiceCommandService.class);
            startService(service);
            mBindFlag = 8;
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(manager!=null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // The service is matched by fully qualified class name. A null ActivityManager
                // reports not running.
                if (NetCabService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Restarts the inactivity timer and opens the map, navigating to the current job when possible
     */
    public void changeMapButtonIcon() {
        // Each map request restarts the inactivity countdown, so userInactive is only set after
        // 7000 ms without one.
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        if (Model.getMyJobsCount() != 0) {
            // The first of the driver's own jobs becomes the map target. With no jobs the
            // previously stored target is kept.
            target = Model.getMyJobsAtPosition(0);
        }
        // && binds tighter than ||, so the target null check guards only TargetPending. In
        // DrivingToTarget and Driving a null target throws inside the try and ends up at the plain
        // map below.
        if (Model.getDriverState() == Model.DriverState.DrivingToTarget
                || Model.getDriverState() == Model.DriverState.Driving
                || Model.getDriverState() == Model.DriverState.TargetPending && target != null) {
            try {
                double latitude;
                double longitude;
                // In TargetPending both coordinates stay 0.0, so the URL is built from the
                // destination text instead.
                if (Model.getDriverState() == Model.DriverState.DrivingToTarget) {
                    latitude = target.getLatitude();
                    longitude = target.getLongitude();
                } else {
                    latitude = 0.0;
                    longitude = 0.0;
                }
                if (Model.getDriverState() == Model.DriverState.Driving) {
                    latitude = target.getDestinationLatitude();
                    longitude = target.getDestinationLongitude();
                }
                // Spaces are encoded by hand, e.g. "Main Street 5" becomes "Main%20Street%205". No
                // other characters are escaped.
                String destination = target.getDestination().replace(" ", "%20");
                Uri uri;
                // Both coordinates must be non-zero, so a point exactly on the equator or prime
                // meridian falls back to the text address.
                if (latitude != 0.0 && longitude != 0.0) {
                    uri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + latitude + "," + longitude);
                } else if (destination != null && destination.length() > 1) {
                    uri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + destination);
                } else {
                    uri = Uri.parse("http://maps.google.com/maps");
                }
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            } catch (NullPointerException e) {
                // no usable target, fall back to the plain map
            }
        }
        Uri uri = Uri.parse("http://maps.google.com/maps");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Request the activated taxi fuel prices
     */
    public void requestFuelPrices() {
        sendMessageToServer("$FP*");
    }


    public void requestZoneInformation() {
        sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMZoneInfoRequest(getAndroidId()).ToJsonString());
    }

    public void requestDestinationTariff() {
        sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMDestinationTariffRequest(getAndroidId()).ToJsonString());

    }

    /**
     * Request the activated taxi stand information
     */
    public void requestStandInformation() {
        // Decimal points are stripped, not scaled: lon 14.5 and lat 46.05 are sent as
        // "$RS145||4605*". The digit count follows Java's double formatting, so precision varies
        // per value.
        sendMessageToServer("$RS" + String.valueOf(NetCabService.getLastLon()).replaceAll("\\.", "") + "||" + String.valueOf(NetCabService.getLastLat()).replaceAll("\\.", "") + "*");
    }

    public void requestLastOrders() {
        // Company 815 uses the named request with the current type, e.g.
        // "$REQUEST_ORDERS|ONLY_MINE*". All others send "$RO*".
        if (NetCabSettings.getCompanyId() != 815) {
            sendMessageToServer("$RO*");
        } else {
            sendMessageToServer("$REQUEST_ORDERS|" + lastOrdersRequestType + "*");
        }
    }

    public void requestCallHistory() {
        sendMessageToServer("$BZ" + getAndroidId() + "*");
    }

    public void requestTripInformation() {
        sendMessageToServer("$TS" + getAndroidId() + "*");
    }

    public void requestContatcList() {
        sendMessageToServer("$BV" + getAndroidId() + "*");
    }

    TaxiDialog standSignUpDialog;

    /**
     * This method displays alert which asks if driver wants to register to Stand
     * The registration is sent to the server when the driver clicks the accept button
     *
     * @param wait true when the unit is already registered or the dialog was dismissed for this stand,
     *             in which case no new dialog is shown
     */
    @Override
    public void showStandRegisterPopup(boolean wait) {

        // Simple registration only records the stand name. It shows no dialog and sends nothing to
        // the server.
        if (NetCabSettings.getSimpleStandRegistration()) {
            unitStand = msgStandName;
            return;
        }

        // If standId is 0, if ($RS command)
        if (msgStandId == 0) {  // no stand
            standId = msgStandId;
            if (standSignUpDialog != null && standSignUpDialog.isShowing()) {
                standSignUpDialog.dismiss();
            }
            clearStandName();
            return;
        } else {
            // Already registered and wait set: the new stand is adopted silently, without asking
            // the driver.
            if (registeredToStand && wait) {
                // automatic registration
                standId = msgStandId;
                unitStand = msgStandName;
                if (standSignUpDialog != null && standSignUpDialog.isShowing()) {
                    standSignUpDialog.dismiss();
                }
                setStandName(unitStand);
                return;
            }
        }
        clearStandName();

        // dialog for the current stand is already shown (repeat message)
        if (standSignUpDialog != null && standSignUpDialog.isShowing() &&
                standId == this.msgStandId) {
            return;
        }
        // driver has dismissed the dialog for this stand
        if (standSignUpDialog != null && standId == this.msgStandId && standDismissed) {
            if (wait) {
                if (standSignUpDialog.isShowing()) {
                    standSignUpDialog.dismiss();
                }
                return;
            }
        }

        // we are on wrong stand, dismiss
        if (standSignUpDialog != null && standSignUpDialog.isShowing() && standId != this.msgStandId) {
            standSignUpDialog.dismiss();
        }
		
        // Stand state is updated before the dialog is built. A repeat message for the same stand
        // then hits the early returns above instead of stacking dialogs.
        standId = msgStandId;
        unitStand = msgStandName;
        // The dismissed flag belongs to one stand and is cleared whenever a dialog for a new stand
        // is created.
        standDismissed = false;

        standSignUpDialog = new TaxiDialog(this, selectedTheme, R.layout.dialog_register_to_stand, true, 
				TaxiDialog.TaxiDialogType.StandSignUpDialog);
        TextView textView = (TextView) standSignUpDialog.findViewById(R.id.tvPopupZoneName);
        Button cancelButton = (Button) standSignUpDialog.findViewById(R.id.btnDismiss);
        Button registerButton = (Button) standSignUpDialog.findViewById(R.id.btnAccept);

        textView.setText(msgStandName);

        standSignUpDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        cancelButton.setOnClickListener(v -> {
            standDismissed = true;
            standSignUpDialog.dismiss();
            clearStandName();
        });

        registerButton.setOnClickListener(v -> {
            // Registration is sent as "$ST<androidId>||<standId>*", using msgStandId as it is when
            // the button is clicked.
            sendMessageToServer("$ST" + getAndroidId() + "||" + msgStandId + "*");
            setStandName(unitStand);
            standSignUpDialog.dismiss();
        });
    }

    /**
     * Request registration to the taxi stand last reported by the server
     */
    @Override
    public void registerToCurrentStand() {
        // Local stand state is updated at once, without waiting for a server reply.
        sendMessageToServer("$ST" + getAndroidId() + "||" + msgStandId + "*");
        standId = msgStandId;
        unitStand = msgStandName;
        setStandName(unitStand);
    }


    public void showMessageDialog(String msg, boolean override) {
        // Messages arrive as "body||sentTime[||n]". For "Hello||noon" the dialog shows "Hello"
        // with "noon" in the sent-time row. Without "||" the time row stays hidden.
        String[] parts = msg.split("\\|\\|");
        if (parts.length > 1) msg = parts[0];
        Display display = getWindowManager().getDefaultDisplay();
        // The dialog takes 80% of each display dimension, e.g. 1080x1920 becomes 864x1536. The
        // size is applied after show() so the window layout takes it.
        int width = (int) (display.getWidth() * .8);
        int height = (int) (display.getHeight() * .8);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, selectedTheme);
        // The unread counter is refreshed even when the popup preference suppresses the dialog.
        // The override argument forces the popup regardless of that preference.
        refreshMessagesDisplayCount();
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("display_new_message_popup", true) || override) {

            View dialogView = getLayoutInflater().inflate(R.layout.message_layout, null);

            TextView messageDialogTextView = (TextView) dialogView.findViewById(R.id.tvMessageDialogBody);
            messageDialogTextView.setText(msg);

            if (parts.length > 2) {
                Integer.parseInt(parts[2]);
            }
            LinearLayout dateTimePanel = (LinearLayout) dialogView.findViewById(R.id.llMessageSentDateTime);
            TextView messageDialogSentDateTimeTextView = (TextView) dialogView.findViewById(R.id.tvMessageDialogSentDateTime);
            dateTimePanel.setVisibility(View.GONE);
            if (parts.length > 1) {
                messageDialogSentDateTimeTextView.setText(parts[1]);
                dateTimePanel.setVisibility(View.VISIBLE);
            }

            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getWindow().setLayout(width, height);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            dialog.setOnDismissListener(dialogInterface -> {
                        // Dismissing marks every message as read, not only the one shown.
                        SmsMessage.markAllMessagesAsRead();
                        refreshMessagesDisplayCount();
                    }
            );

            Button okButton = (Button) dialogView.findViewById(R.id.btnClose);
            okButton.setOnClickListener(v -> dialog.dismiss());

            ProgressBar displayProgressBar = dialog.findViewById(R.id.pbarDisplayTime);
            if (NetCabSettings.getEnableMessagingAutoCloseAfterDelay()) {
                if (displayProgressBar != null) {
                    displayProgressBar.setVisibility(View.VISIBLE);
                    displayProgressBar.setProgress(0);
                    displayProgressBar.setIndeterminate(false);
                    // Delay is in seconds. With 5 s the bar max is 5000 and the thread advances it
                    // in 100 ms steps, 50 updates in all.
                    displayProgressBar.setMax(NetCabSettings.getMessagingAutoCloseDelay() * 1000);
                    Thread t = new Thread(() -> {
                        int i = 0;
                        while (i < NetCabSettings.getMessagingAutoCloseDelay() * 1000) {
                            try {
                                Thread.sleep(100);
                                i += 100;
                                displayProgressBar.setProgress(i);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    t.start();
                } 
                // The auto-close is scheduled even when the layout has no progress bar.
                new Handler().postDelayed(() -> dialog.dismiss(), NetCabSettings.getMessagingAutoCloseDelay() * 1000);
            } else {
                if (displayProgressBar != null) {
                    displayProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }


    public void createNotification(String message) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent launchIntent = new Intent(this, AndroidTaxiActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // SINGLE_TOP with CLEAR_TOP brings back the existing activity instead of stacking a new
        // one. FLAG_UPDATE_CURRENT lets the latest intent replace the pending one.
        PendingIntent intent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NetCabService.CHANNEL_ID)
                .setSmallIcon(this.getApplicationInfo().icon)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("New system message")
                .setContentIntent(intent)
                .setTicker(getResources().getString(R.string.app_name))
                .setAutoCancel(true);
        if (message != null) {
            builder.setContentText(message);
        } else {
            builder.setContentText("Notification");
        }
        Notification notification = builder.build();
        // A fixed tag and id of 2 make each new system message replace the previous notification
        // rather than add another.
        notificationManager.notify(getResources().getString(R.string.app_name), 2, notification);
    }

    /**
     * Displays the status messages of the payment terminals
     *
     * @param terminalMessage terminal messages separated by ';'
     */
    public void showFiscalMessageDialog(String terminalMessage) {
        // A null input shows nothing. Entries equal to the text "null" are skipped, so "A;null;B"
        // yields two dialogs. An empty string still yields one entry.
        if (terminalMessage == null) return;
        // One PaymentReminderDialog is created per non-"null" entry.
        String[] terminalMessages = terminalMessage.split(";");
        for (String message : terminalMessages) {
            if(!message.equals("null"))
                new PaymentReminderDialog(this, selectedTheme, message);
        }
    }


    public void showZoneInformationDialogWithList(List<ZoneStatus> zoneStatusList) {
        ZoneArrayAdapter zoneArrayAdapter;
        // The short-list setting changes only the last adapter argument. Everything else is the
        // same.
        if(NetCabSettings.getUseShortZoneInfoList()) {
            zoneArrayAdapter = new ZoneArrayAdapter(this, R.layout.zone_information_list_item, zoneStatusList, 4);
        } else {
            zoneArrayAdapter = new ZoneArrayAdapter(this, R.layout.zone_information_list_item, zoneStatusList, 3);
        }
        if(zoneInformationProgressBar!=null) {
            zoneInformationProgressBar.setVisibility(View.GONE);
        }

        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        // 0.05 and 0.1 are the column and row delays, as fractions of the fade-in duration, so
        // cells appear in a staggered sweep.
        GridLayoutAnimationController layoutAnimationController = new GridLayoutAnimationController(animation, .05f, .1f);
        // Views may not be bound yet. In that case the list is dropped.
        if(zoneInformationGridView!=null){
            zoneInformationGridView.setLayoutAnimation(layoutAnimationController);
            zoneInformationGridView.setAdapter(zoneArrayAdapter);
        }
    }

}
