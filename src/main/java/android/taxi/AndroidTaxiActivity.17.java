package android.taxi;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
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
import android.taxi.dialog.FiscalUnlockDialog;
import android.taxi.dialog.InvoiceDialog;
import android.taxi.dialog.JobAcceptDialog;
import android.taxi.dialog.JobDeleteDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.LogoutDialog;
import android.taxi.dialog.MasterDialog;
import android.taxi.dialog.NoCustomerDialog;
import android.taxi.dialog.SOSClearDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.dialog.TaxiDialog;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.Invoice;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.protocol.HaleMCT06Protocol;
import android.taxi.meterinterface.protocol.ITaksiIPrintProtocol;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.ContactInfo;
import android.taxi.model.Model;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.permission.PermissionManager;
import android.taxi.service.NetCabService;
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
import android.taxi.util.AudioPlayer;
import android.taxi.util.NetCabSettings;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidTaxiActivity extends AppCompatActivity implements CancelCustomerDialog.CancelCustomerDialogListener,
        CustomerHandledDialog.CustomerHandledDialogListener,
        LoginDialog.LoginDialogListener, NoCustomerDialog.NoCustomerDialogListener,
        BreakdownDialog.BreakdownDialogListener, AdvertisementFragmentInterface,
        LoginFragment.LoginFragmentInterface, TargetPendingFragment.TargetPendingFragmentInterface,
        DrivingToTargetFragment.DrivingToTargetInterface, AvailableFragmentInterface,
        DrivingFragmentInterface, LogoutDialog.LogoutDialogListener,
        DownloadVersionUpgradeInterface, GpsOffFragment.GPSOffInterface,
        BluetoothConnectingFragment.BluetoothFragmentInterface, TargetAcceptanceTimer.TargetAcceptanceTimerListener,
        UpdateMonitoring.UpdateMonitoringListener, Model.ModelInterface,
        AuctionArrayInterface, AuctionDetailInterface, HandlePhonecall.HandlePhonecallInterface,
        CabOrderDialog.CabOrderDialogListener, DriverArrayAdapter.DriverArrayAdapterInterface,
        FragmentActionBarTop.ActionBarFragmentInterface, MasterDialog.MasterDialogListener,
        SOSClearDialog.SOSClearDialogListener, JobDeleteDialog.JobDeleteDialogListener,
        StartPauseDialog.StartPauseDialogListener, EndPauseDialog.EndPauseDialogListener,
        OnPauseFragment.OnPauseFragmentInterface, EndRideDialog.EndRideDialogListener,
        JobAcceptDialog.JobAcceptDialogListener, CallCenterTabFragment.HandleCallCenterTabFragment,
        SendLogZip.OnSendLogZipListener, MapFragment.MapFragmentInterface, FiscalUnlockDialog.FiscalUnlockDialogListener,
        DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface, ConfirmPaymentDialog.ConfirmPaymentDialogListener,
        ActivityInterface {

    private static final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);
    // Static, so every TaxiDialog built here uses the same theme value.
    public static int selectedTheme;

    private FloatingActionButton fabPttBottom;
    private FragmentActionBarTop fragmentActionBarTop;
    private MenuItem menuPtt;
    private MenuItem menuStatusBattery;
    private MenuItem menuStatusTaximeter;
    private MenuItem menuStatusGps;
    private MenuItem menuStatusConnection;
    private MenuItem menuStatusImr;
    private int voipStatusThis = 0;
    Messenger mService = null;
    // Passed as replyTo on messages to the service, so replies arrive through IncomingHandler.
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    private Handler trackUserInactivity = new Handler();
    // Fires ADVERTISEMENT_TIMEOUT ms after the last restart. It marks the user inactive and
    // redraws on the UI thread, because the handler callback may run outside a UI-thread context.
    final Runnable trackUserInactivityRunnable = new Runnable() {
        @Override
        public void run() {
            userInactive = true;
            runOnUiThread(() -> {
                updateUI();
            });
        }
    };

    // statusInt bit flags: bit 0 battery, bit 1 connection, bit 2 GPS, bits 3-5 taximeter state
    public void updateStatusIcons(int statusInt, int imrInt, Object obj) {
        if (menuStatusBattery != null) {
            switch (statusInt & 1) {
                case 1:
                    menuStatusBattery.setIcon(R.drawable.ic_battery_full_black_24dp);
                    break;
                default:
                    menuStatusBattery.setIcon(R.drawable.ic_battery_alert_black_24dp);
                    break;
            }
        }
        if (menuStatusConnection != null) {
            switch (statusInt & 2) {
                case 2:
                    menuStatusConnection.setIcon(R.drawable.ic_signal_cellular_4_bar_black_24dp);
                    menuStatusConnection.setTitle(R.string.connectionConnected);
                    // updateUI runs only when the connection flag actually flips, so repeated
                    // status reports with the same bits do not redraw the screen.
                    if (!connectionActive) {
                        connectionActive = true;
                        updateUI();
                    }
                    break;
                default:
                    menuStatusConnection.setIcon(R.drawable.ic_signal_cellular_connected_no_internet_0_bar_black_24dp);
                    menuStatusConnection.setTitle(R.string.connectionNoConnection);
                    if (connectionActive) {
                        connectionActive = false;
                        updateUI();
                    }
                    break;
            }
        }
        if (menuStatusGps != null) {
            switch (statusInt & 4) {
                case 4:
                    menuStatusGps.setIcon(R.drawable.ic_gps_fixed_black_24dp);
                    menuStatusGps.setTitle(R.string.connectionConnected);
                    // As with the connection, the UI is refreshed only on a change of GPS fix.
                    if (!gpsFixed) {
                        gpsFixed = true;
                        updateUI();
                    }
                    break;
                default:
                    menuStatusGps.setIcon(R.drawable.ic_gps_off_black_24dp);
                    menuStatusGps.setTitle(R.string.help_dialog_gps_title);
                    if (gpsFixed) {
                        gpsFixed = false;
                        updateUI();
                    }
                    break;
            }
        }
        if (menuStatusTaximeter != null) {
            // Only the exact values 8 and 16 under mask 0x38 pick an icon. For example 13 & 0x38 =
            // 8 shows the meter on, and 23 & 0x38 = 16 shows driving. Any other combination of
            // bits 3-5, such as 24, shows the meter off.
            switch (statusInt & 0x38) {
                case 8:
                    menuStatusTaximeter.setIcon(R.drawable.ic_access_alarm_black_24dp);
                    menuStatusTaximeter.setTitle(R.string.taxiMeterOn);
                    break;
                case 16:
                    menuStatusTaximeter.setIcon(R.drawable.ic_alarm_on_black_24dp);
                    menuStatusTaximeter.setTitle(R.string.taxiMeterDriving);
                    break;
                default:
                    menuStatusTaximeter.setIcon(R.drawable.ic_alarm_off_black_24dp);
                    menuStatusTaximeter.setTitle(R.string.taxiMeterOff);
                    break;
            }
        }
        // The voice status is stored even before the menu items exist, so it is kept when the menu
        // is not built yet.
        voipStatusThis = imrInt;
        // updateImrIcons also uses menuPtt, which this check does not cover. Values of imrInt
        // other than 0-3 leave every icon unchanged.
        if (menuStatusImr != null && fabPttBottom != null) {
            switch (imrInt) {
                case 0:
                    updateImrIcons(R.drawable.ic_mic_off_black_24dp, R.string.connectionNoConnection, R.color.red_color);
                    break;
                case 1:
                    updateImrIcons(R.drawable.ic_mic_none_black_24dp, R.string.connectionConnected, R.color.colorPrimary);
                    // Status 1 clears the PTT check mark and status 3 sets it. Statuses 0 and 2
                    // leave the check mark as it was.
                    menuPtt.setChecked(false);
                    break;
                case 2:
                    updateImrIcons(R.drawable.ic_mic_none_black_24dp, R.string.connectionConnected, R.color.colorPrimary);
                    break;
                case 3:
                    updateImrIcons(R.drawable.ic_mic_black_24dp, R.string.connectionConnected, R.color.green);
                    menuPtt.setChecked(true);
                    break;
            }
        }
        if (fragmentActionBarTop != null && fragmentActionBarTop.isVisible()) {
            // obj must be an Integer here, or the cast throws ClassCastException.
            fragmentActionBarTop.setPttButtonColor(imrInt, (Integer) obj);
        }
    }

    // Requires menuStatusImr, menuPtt and fabPttBottom to be non-null. The same icon is applied to
    // the status item, the PTT item and the floating button so they never disagree.
    private void updateImrIcons(final int iconId, int titleId, final int colorId) {
        menuStatusImr.setIcon(iconId);
        menuStatusImr.setTitle(titleId);
        menuPtt.setIcon(iconId);
        fabPttBottom.setImageResource(iconId);
        ViewCompat.setBackgroundTintList(fabPttBottom, ColorStateList.valueOf(getResources().getColor(colorId)));
    }

    @Override
    public void onAddJobSelected() {
        // A new job starts with an empty dispatcher id, while an edit passes the existing one.
        // Ringing calls are hidden in both cases.
        Model.startDispatchingRoutine("", null, 1);
        hideRingingCalls();
    }

    public void onScheduledJobEdit(String jobIdDispatcher) {
        Model.startDispatchingRoutine(jobIdDispatcher, null, 2);
        hideRingingCalls();
    }

    @Override
    public void onSOSClearPositiveClick(DialogFragment dialog) {
        // Server messages start with "$" and a two-letter code, separate fields with "||" and end
        // with "*".
        sendMessageToServer("$BE" + getAndroidId() + "*");
        Model.panicTrigger(false);
        if (mService != null) {
            try {
                // The service is told only while mService is set. The server message and panic
                // reset above happen regardless. replyTo lets the service answer on mMessenger.
                Message mMsg = Message.obtain(null, 12, 1, 0);
                mMsg.replyTo = mMessenger;
                mService.send(mMsg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void onScheduledJobAccept(String jobId, String jobIdDispatcher, String address) {
        // While canCommitFragments is false the request is dropped, not queued.
        // DialogFragment.show throws IllegalStateException after state has been saved.
        if (canCommitFragments) {
            JobAcceptDialog dialog = new JobAcceptDialog();
            dialog.setJobId(jobId);
            dialog.setJobIdDispatcher(jobIdDispatcher);
            dialog.setJobAddress(address);
            dialog.show(getSupportFragmentManager(), "JobAcceptDialog");
        }
    }

    @Override
    public void onJobAcceptPositiveClick(DialogFragment dialog) {
        String androidId = getAndroidId();
        // The job id and dispatcher id are read back from the dialog that was confirmed, so the
        // dialog must be a JobAcceptDialog.
        sendMessageToServer("$BD"+androidId+"||"+((JobAcceptDialog) dialog).getJobId()+"||"+((JobAcceptDialog) dialog).getJobIdDispatcher()+"*");
    }

    public void onScheduledJobCancelled(String jobIdDispatcher) {
        // Same guard as for job acceptance. A cancellation arriving while fragments cannot be
        // committed shows no dialog.
        if (canCommitFragments) {
            JobDeleteDialog dialog = new JobDeleteDialog();
            dialog.setJobId(jobIdDispatcher);
            dialog.show(getSupportFragmentManager(), "JobDeleteDialog");
        }
    }

    @Override
    public void onJobDeletePositiveClick(DialogFragment dialog) {
        String androidId = getAndroidId();
        sendMessageToServer("$BC"+androidId+"||"+((JobDeleteDialog) dialog).getJobId()+"*");
    }

    @Override
    public void playSosAlert() {
        AudioPlayer audioPlayer = new AudioPlayer();
        audioPlayer.play(this, R.raw.ptt_release);
    }

    // Static and shared by all instances. It gates every DialogFragment shown from this activity.
    public static boolean canCommitFragments = true;
    private boolean connectionActive = false;
    private boolean gpsFixed = false;
    private ListView callHistoryListView;
    private ProgressBar callHistoryProgressBar;
    private GridView contactListGridView;
    private ProgressBar contactListProgressBar;
    private TaxiDialog currentShowingDialog = null;
    private static long ADVERTISEMENT_TIMEOUT = 7000;
    Dialog dialog;

    @Override
    public void openCallHistroyDialog() {
        // Removing before posting keeps at most one pending inactivity runnable, so opening a
        // dialog pushes the timeout 7000 ms past this moment.
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        TaxiDialog callHistoryDialog = new TaxiDialog(this, selectedTheme, R.layout.popup_call_history_list, true, TaxiDialog.TaxiDialogType.CallHistory);
        this.currentShowingDialog = callHistoryDialog;
        this.callHistoryListView = callHistoryDialog.findViewById(R.id.lvCallHistory);
        this.callHistoryProgressBar = callHistoryDialog.findViewById(R.id.pbCallHistoryInProgress);
        // The parent dialog is passed along so the detail dialog can close it as well.
        this.callHistoryListView.setOnItemClickListener((parent, view, position, id) ->
                this.openContactInfoDetailDialog(((ContactInfo) this.callHistoryListView.getItemAtPosition(position)).getNumber(), ((ContactInfo) this.callHistoryListView.getItemAtPosition(position)).getContactInfo(), callHistoryDialog)
        );
        callHistoryDialog.setCanceledOnTouchOutside(true);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        int width = display.getWidth();
        // The dialog takes 80% of the screen width and the full height minus 50 px. For example,
        // 1080x1920 gives 864x1870.
        layoutParams.width = (int) (width * 0.8);
        layoutParams.height = display.getHeight() - 50;
        layoutParams.dimAmount = 0.7f;
        callHistoryDialog.getWindow().setAttributes(layoutParams);
        // The view fields are cleared when the dialog is cancelled, so they never point at views
        // of a closed dialog.
        callHistoryDialog.setOnCancelListener(dialog -> {
            this.callHistoryListView = null;
            this.callHistoryProgressBar = null;
            dialog.dismiss();
            this.currentShowingDialog = null;
        });
        // The request is sent only after the list and progress bar fields are set, so an incoming
        // result has views to fill.
        this.requestCallHistory();
    }

    @Override
    public void openContactList() {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        TaxiDialog contactListDialog = new TaxiDialog(this, selectedTheme, R.layout.popup_contact_list, true, TaxiDialog.TaxiDialogType.ContactList);
        this.currentShowingDialog = contactListDialog;
        this.contactListGridView = contactListDialog.findViewById(R.id.gvContactList);
        ImageView ivContactListAdd = contactListDialog.findViewById(R.id.ivContactListAdd);
        ivContactListAdd.setOnClickListener(view -> openContactInfoDetailDialog("", "", contactListDialog));
        this.contactListGridView.setOnItemClickListener((parent, view, position, id) ->
                this.openContactInfoDetailDialog(((ContactInfo) this.contactListGridView.getItemAtPosition(position)).getNumber(), ((ContactInfo) this.contactListGridView.getItemAtPosition(position)).getContactInfo(), contactListDialog)
        );
        this.contactListProgressBar = contactListDialog.findViewById(R.id.pbContactList);
        contactListDialog.setCanceledOnTouchOutside(true);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        int width = display.getWidth();
        layoutParams.width = (int) (width * 0.8);
        layoutParams.height = display.getHeight() - 50;
        layoutParams.dimAmount = 0.7f;
        contactListDialog.getWindow().setAttributes(layoutParams);
        contactListDialog.setOnCancelListener(dialog -> {
            this.contactListGridView = null;
            this.contactListProgressBar = null;
            this.currentShowingDialog = null;
        });
        this.requestContatcList();
    }

    public void openContactInfoDetailDialog(String number, String name, TaxiDialog dialog) {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        TaxiDialog contactInfoDialog = new TaxiDialog(this, selectedTheme, R.layout.popup_contact_info_details, true, TaxiDialog.TaxiDialogType.ContactInfo);
        this.currentShowingDialog = contactInfoDialog;
        contactInfoDialog.setCanceledOnTouchOutside(false);
        // An empty number and name mean a new contact, so there is nothing to delete and the
        // delete box is hidden.
        if (number.equals("") && name.equals("")) {
            contactInfoDialog.findViewById(R.id.llPopupContactInfoDeleteBox).setVisibility(View.GONE);
        } else {
            contactInfoDialog.findViewById(R.id.llPopupContactInfoDeleteBox).setVisibility(View.VISIBLE);
        }
        EditText etNumber = contactInfoDialog.findViewById(R.id.etPopupContactInfoNumber);
        etNumber.setText(number);
        EditText etName = contactInfoDialog.findViewById(R.id.etPopupContactInfoName);
        etName.setText(name);
        contactInfoDialog.findViewById(R.id.btnDeny).setOnClickListener(view -> {
            contactInfoDialog.dismiss();
            // dialog may be null. The NullPointerException is caught and only printed, so closing
            // still completes.
            try {
                dialog.dismiss();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            this.currentShowingDialog = null;
        });
        contactInfoDialog.findViewById(R.id.btnSend).setOnClickListener(view -> {
            String sNumber = etNumber.getText().toString();
            // Empty fields are sent as "-" so no "||"-separated field is empty. For example,
            // number "555" with an empty name gives "$BT555||-||1*".
            if (sNumber.length() < 1) sNumber = "-";
            String sName = etName.getText().toString();
            if (sName.length() < 1) sName = "-";
            sendMessageToServer("$BT" + sNumber + "||" + sName + "||1*");
            contactInfoDialog.dismiss();
            try {
                dialog.dismiss();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        });
        contactInfoDialog.findViewById(R.id.btnDelete).setOnClickListener(view -> {
            // Delete sends the number and name the dialog opened with, not the edited text, with
            // trailing flag 2 instead of 1.
            sendMessageToServer("$BT" + number + "||" + name + "||2*");
            contactInfoDialog.dismiss();
            try {
                dialog.dismiss();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        });
        contactInfoDialog.findViewById(R.id.btnCall).setOnClickListener(view -> {
            // The call is placed only with phone permission, but both dialogs close either way.
            if (PermissionManager.checkPhonePermission()) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + number));
                startActivity(callIntent);
            }
            contactInfoDialog.dismiss();
            try {
                dialog.dismiss();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        });
    }

    public void openInvoiceDialog(Invoice invoiceIn, boolean manualForHire) {
        FiscalRegister fr = Model.getFiscalRegister();
        List p = Model.getProductList();
        // The invoice dialog opens only when the fiscal register is enabled, one is present and
        // the product list has at least one entry. Otherwise the trip is closed out directly
        // without an invoice.
        if(NetCabSettings.getEnableFiscalRegister() && fr != null && p != null && p.size() > 0) {
            log.debug("AndroidTaxiActivity","Opening invoice dialog");
            trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
            trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
            // The invoice is tied to the job at position 0 and gets mService and mMessenger so it
            // can talk to the service itself.
            currentShowingDialog = new InvoiceDialog(this, selectedTheme, false, invoiceIn, Model.getMyJobsAtPosition(0), mService, mMessenger, manualForHire);
        } else {
            trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
            trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
            addLog("openInvoiceDialog, sendTripRecordToServer");
            // Both protocols' in-progress flags are cleared before the record is sent. The record
            // is nulled only after sending, so the same record is not sent twice.
            ITaksiIPrintProtocol.tripInvoicingInProgress = false;
            HaleMCT06Protocol.tripInvoicingInProgress = false;
            TaxiMeterInterface.sendTripRecordToServer(NetCabService.currentTaximeterTripRecord);
            NetCabService.currentTaximeterTripRecord = null;
            // The meter switches to manual for-hire only after the trip record has gone out.
            if(manualForHire)
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
        }
    }
}
