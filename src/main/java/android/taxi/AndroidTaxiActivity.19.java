package android.taxi;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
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
import android.taxi.dialog.LastOrdersArrayAdapter;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.LogoutDialog;
import android.taxi.dialog.MasterDialog;
import android.taxi.dialog.NoCustomerDialog;
import android.taxi.dialog.SMSToCallCenterDialog;
import android.taxi.dialog.SOSClearDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.dialog.TaxiDialog;
import android.taxi.fiscal.FiscalRegisterService;
import android.taxi.fiscal.Invoice;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import java.util.ArrayList;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidTaxiActivity extends AppCompatActivity implements
        CancelCustomerDialog.CancelCustomerDialogListener,
        CustomerHandledDialog.CustomerHandledDialogListener,
        LoginDialog.LoginDialogListener, NoCustomerDialog.NoCustomerDialogListener,
        BreakdownDialog.BreakdownDialogListener, AdvertisementFragmentInterface,
        LoginFragment.LoginFragmentInterface, TargetPendingFragment.TargetPendingFragmentInterface,
        DrivingToTargetFragment.DrivingToTargetInterface, AvailableFragmentInterface,
        DrivingFragmentInterface, LogoutDialog.LogoutDialogListener, DownloadVersionUpgradeInterface,
        GpsOffFragment.GPSOffInterface, BluetoothConnectingFragment.BluetoothFragmentInterface,
        TargetAcceptanceTimer.TargetAcceptanceTimerListener, UpdateMonitoring.UpdateMonitoringListener,
        Model.ModelInterface, AuctionArrayInterface, AuctionDetailInterface, HandlePhonecall.HandlePhonecallInterface,
        CabOrderDialog.CabOrderDialogListener, DriverArrayAdapter.DriverArrayAdapterInterface,
        FragmentActionBarTop.ActionBarFragmentInterface, MasterDialog.MasterDialogListener, SOSClearDialog.SOSClearDialogListener, JobDeleteDialog.JobDeleteDialogListener,
        StartPauseDialog.StartPauseDialogListener, EndPauseDialog.EndPauseDialogListener, OnPauseFragment.OnPauseFragmentInterface, EndRideDialog.EndRideDialogListener, JobAcceptDialog.JobAcceptDialogListener, CallCenterTabFragment.HandleCallCenterTabFragment, SendLogZip.OnSendLogZipListener, MapFragment.MapFragmentInterface, FiscalUnlockDialog.FiscalUnlockDialogListener, DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface, ConfirmPaymentDialog.ConfirmPaymentDialogListener, ActivityInterface {

    private static final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);

    private FragmentActionBarTop fragmentActionBarTop;

    private TaxiDialog currentShowingDialog = null;
    private ArrayList<TaxiDialog> showingDialogs = new ArrayList<>();

    private GridView standInformationGridView;
    private String unitId;
    private MapFragment driverInfoMapFragment;
    private DrivingMultipleCustomersFragment drivingMultipleCustomersFragment;

    RelativeLayout rlStandLoggedUnitsOverview;

    private TargetPendingFragment targetPendingFragment;
    private Target target = null;

    private ActionBar actionBar;

    Dialog dialog;

    private boolean taxiFarePopupDisplayed = false;

    // Whether the auction list may be reopened after a target was refused
    private boolean keepAuctionDialogOpen = false;

    // Static, so the value is shared by every instance of this activity and survives its
    // recreation.
    public static boolean streetPickup = false;
    private Messenger mServiceMessenger;

    // withUnitId must not be null; unboxing a null Boolean throws. With the unit id the title is
    // the base text, a space, then the id.
    private void setActionBarTitleWithUnitId(Boolean withUnitId) {
        if (NetCabSettings.getUseCustomActionBarTitleText()) {
            if (withUnitId)
                actionBar.setTitle(String.format("%s %s", getResources().getString(R.string.action_bar_title_text), this.unitId));
            else
                actionBar.setTitle(String.format("%s", getResources().getString(R.string.action_bar_title_text)));
        } else {
            if (withUnitId)
                actionBar.setTitle(String.format("%s %s", getResources().getString(R.string.app_name), this.unitId));
            else
                actionBar.setTitle(String.format("%s", getResources().getString(R.string.app_name)));
        }
    }

    private void setTheme() {
    }

    private void addOpenDialog(TaxiDialog dialog) {
        this.showingDialogs.add(dialog);
    }

    // Invoice dialogs are never dismissed here. A LastOrders, StandInfo or Auction dialog whose
    // keep setting is on is dismissed only when no target is set or the target has dispatch type
    // 3; otherwise it stays open.
    private void closeOpenDialogs() {
        for (int i = 0; i < showingDialogs.size(); i++) {

            if (this.showingDialogs.get(i).dialogType == TaxiDialog.TaxiDialogType.Invoice) {
                continue;
            }
            if (NetCabSettings.getKeepLastOrdersDialogOpenedOnNewPendingTarget() && showingDialogs.get(i).dialogType == TaxiDialog.TaxiDialogType.LastOrders) {
                if (this.target == null || this.target.getDispatchType() == 3) {
                    this.showingDialogs.get(i).dismiss();
                } else {
                    log.debug("Not closing " + this.showingDialogs.get(i).dialogType + " dialog on new target received");
                }
            } else if (NetCabSettings.getKeepStandInfoDialogOpenedOnNewPendingTarget() && showingDialogs.get(i).dialogType == TaxiDialog.TaxiDialogType.StandInfo) {
                if (this.target == null || this.target.getDispatchType() == 3) {
                    this.showingDialogs.get(i).dismiss();
                } else {
                    log.debug("Not closing " + this.showingDialogs.get(i).dialogType + " dialog on new target received");
                }
            } else if (NetCabSettings.getKeepAuctionDialogOpenedOnNewPendingTarget() && (showingDialogs.get(i).dialogType == TaxiDialog.TaxiDialogType.AuctionDetail || showingDialogs.get(i).dialogType == TaxiDialog.TaxiDialogType.AuctionList)) {
                if (this.target == null || this.target.getDispatchType() == 3) {
                    this.showingDialogs.get(i).dismiss();
                } else {
                    log.debug("Not closing " + this.showingDialogs.get(i).dialogType + " dialog on new target received");
                }
            } else {
                this.showingDialogs.get(i).dismiss();
            }
        }

        // The whole list is cleared, so dialogs left open above (invoices and kept ones) are no
        // longer tracked and a later call will not close them.
        showingDialogs.clear();
    }

    public void reopenAuctionListDialog() {
        // All three must hold: the reopen setting, the keep flag, and no auction list currently
        // showing.
        if (NetCabSettings.getReopenAuctionDialogOnTargetRefused()) {
            if (this.keepAuctionDialogOpen) {
                // Opens a new list only when none exists or the existing one is not showing, so a
                // second auction list is never stacked on a visible one.
                if (this.auctionDialog == null || this.auctionDialog.isShowing() != true) {
                    openAuctionList();
                }
            }
        }
    }

    TaxiDialog auctionDialog = null;

    // Code 1 goes to the voice service; nothing is sent while the messenger is null, and a
    // RemoteException is only printed.
    private void startVoiceDetection() {
        if (mServiceMessenger != null) {
            Message msg = new Message();
            msg.what = 1;

            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    // Code 2 is the counterpart of startVoiceDetection's code 1, with the same null and exception
    // handling.
    private void stopVoiceDetection() {
        if (mServiceMessenger != null) {
            Message msg = new Message();
            msg.what = 2;

            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    private void playSoundNotificationForNewAuction() {
        AudioPlayer ap = new AudioPlayer();
        SharedPreferences sharadPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 is passed on unchanged when the user never set a volume.
        int volume = sharadPreferences.getInt("notifications_new_auction_amount", -1);

        ap.play(this, R.raw.licitation_received, volume);
    }

    @Override
    public void onFinishedUploading() {

    }

    @Override
    public void onConfirmPaymentDialogPositiveClick(Dialog dialog) {
        dialog.dismiss();
        // The popup flag and street pickup are reset before the meter change, as in the fare-popup
        // dismissal path.
        taxiFarePopupDisplayed = false;
        streetPickup = false;

        // Both branches set the same manual for-hire status; either the manual switch setting or
        // connection mode 2 is enough.
        if (NetCabSettings.getEnableTaximeterManualSwitch())
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
        else if (NetCabSettings.getConnectionMode() == 2)
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);

        // The mPOS flag is cleared only when the stay-in-background setting is on.
        if (NetCabSettings.getStayInBackgroundIfMposOpened()) {
            NetCabService.mPosAppIsOpened = false;
        }
    }

    @Override
    public void onCancelCustomerNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onCustomerHandledDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onLoginDialogNegativeClick() {

    }

    @Override
    public void onNoCustomerDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onBreakdownDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onCabOrderNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onFiscalUnlockNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onJobAcceptNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onJobDeleteNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onMasterNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onSOSClearNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onLogoutNegativeClick() {
    }

    public void sendLogRequestFailed() {
    }

    public void sendLogRequestReceived() {
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class CallCenterPagerAdapter extends FragmentStatePagerAdapter {

        public CallCenterPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setLastOrdersArrayAdapter(LastOrdersArrayAdapter adapter) {
            ((CallCenterTabFragment) getItem(0)).setLastOrdersArrayAdapter(adapter);
        }

        @Override
        public Fragment getItem(int i) {
            // A new fragment is built on every call, and the position is passed as the "object"
            // argument.
            Fragment fragment = new CallCenterTabFragment();
            Bundle args = new Bundle();
            args.putInt("object", i);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gives "OBJECT 1".
            return "OBJECT " + (position + 1);
        }

        @Override
        public int getCount() {
            // Only one page exists, so the pager only ever asks for position 0.
            return 1;
        }
    }

    public enum UpdateState {
        Current,
        Downloading,
        Ready,
    }

    private class IncomingVoiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 5) {
                String voiceInput = msg.getData().getString("str1");
                if (AndroidTaxiActivity.this.targetPendingFragment.isVisible()) {
                    if (voiceInput != null) {
                        // "accept" is tested before "minut", so a phrase containing both accepts
                        // with the fixed value 3 and ignores any spoken number.
                        if (voiceInput.toLowerCase().contains("accept")) {
                            AndroidTaxiActivity.this.targetPendingFragment.onVoiceRecognitionTargetAccepted(3);
                        } else if (voiceInput.toLowerCase().contains("minut")) {
                            String voice = voiceInput;
                            // Each space-separated word is tried as a number, and the first one
                            // above zero is used. For "in 5 minutes" that is 5; "0" is skipped,
                            // and "5," fails to parse because trim() does not remove the comma.
                            String[] voiceSplit = voice.split(" ");
                            for (String value : voiceSplit) {
                                int estimate;
                                try {
                                    estimate = Integer.parseInt(value.trim());
                                } catch (NumberFormatException e) {
                                    // Skip words that are not numbers
                                    continue;
                                }
                                if (estimate > 0) {
                                    AndroidTaxiActivity.this.targetPendingFragment.onVoiceRecognitionTargetAccepted(estimate);
                                    break;
                                }
                            }
                        }
                    }
                }
                // The recognised text is shown whether or not the pending-target fragment is
                // visible.
                Toast.makeText(AndroidTaxiActivity.this, msg.getData().getString("str1"), Toast.LENGTH_LONG).show();
            }
        }
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    updateUI();
                    break;
                case 4:
                    updateStatusIcons(msg.arg1, msg.arg2, msg.obj);
                    break;
                case 5:
                    MessageReceived((String) msg.obj);
                    break;
                case 14:
                    fragmentActionBarTop.setImrUser((String) msg.obj);
                    break;
                case 15:
                    // Only arg1 values 0 and 1 act; any other value is ignored.
                    switch (msg.arg1) {
                        case 0:
                            hideCallEnd();
                            break;
                        case 1:
                            showCallEnd((String) msg.obj);
                            break;
                    }
                    break;
                case 16:
                    showShiftReportConfirmationDialog();
                break;
                case 20:
                    // Company 808 ignores this message entirely, before any fare setting is
                    // consulted.
                    if (NetCabSettings.getCompanyId() == 808) break;
                    // && binds tighter than ||, so this reads as trip fare display OR (fare report
                    // AND open-from-taximeter); adding a third setting without parentheses would
                    // change which pairs are grouped.
                    if (NetCabSettings.getEnableTripFareDisplay() || NetCabSettings.getEnableTaxiFareReport() && NetCabSettings.getOpenTaxiFareDialogFromTaximeter()) {
                        // Branch order matters: when the meter returns to ForHire and the
                        // for-hire-signal setting is off, an open fare popup is closed; with that
                        // setting on, the same ForHire status opens the fare dialog instead, and
                        // PaymentInProgress always opens it.
                        if (!NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal() && taxiFarePopupDisplayed && dialog != null && dialog.isShowing() && TaxiMeterInterface.getMeterStatus()
                                == SetMeterStatus.MeterStatus.ForHire) {
                            dialog.dismiss();
                            taxiFarePopupDisplayed = false;
                            streetPickup = false;
                        } else if (NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal() && TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.ForHire) {
                            onTaxiFare();
                        } else if (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.PaymentInProgress) {
                            onTaxiFare();
                        }
                    }
                    break;
                case 24:
                    // The invoice is read from the "Invoice" key of the message data bundle.
                    Invoice invoice = (Invoice) msg.getData().getParcelable("Invoice");
                    openInvoiceDialog(invoice, false);
                    break;
                case 29:
                    // The static error text is read when this message is handled, not when it was
                    // sent.
                    showFiscalMessageDialog(FiscalRegisterService.ErrorMessage);
                    break;
                case 36:
                    getServiceVersionFromServer();
                    break;
                case 37:
                    if (driverInfoMapFragment != null) {
                        driverInfoMapFragment.redrawMapData((DriverCommunicationProtocolMessage.DCPMDriverMapDataResponse) msg.obj);
                    }
                    break;
                case 38:
                    sendRequestSMSList();
                    break;
                case 40: {
                    // The SMS list response is delivered only if the SendSMS dialog is the current
                    // dialog; otherwise it is dropped.
                    if (currentShowingDialog != null && currentShowingDialog.dialogType == TaxiDialog.TaxiDialogType.SendSMS) {
                        // We have a response from the server for a driver -> dispatcher SMS list response
                        DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse smsListResponse =
                                (DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse) msg.obj;
                        ((SMSToCallCenterDialog) currentShowingDialog).onDriverClientMessageListResponse(smsListResponse);
                    }
                    break;
                }
                case 43: {
                    DriverCommunicationProtocolMessage.DCPMStandLoggedUnitsResponse response = (DriverCommunicationProtocolMessage.DCPMStandLoggedUnitsResponse) msg.obj;
                    Log.d("AndroidTaxiActivity", "StandShowLoggedUnits units: " + response.units.toString());

                    // Without the overview layout the response is only logged.
                    if (rlStandLoggedUnitsOverview != null) {
                        rlStandLoggedUnitsOverview.setVisibility(View.VISIBLE);
                        standInformationGridView.setVisibility(View.GONE);

                        ViewGroup layoutLeft = rlStandLoggedUnitsOverview.findViewById(R.id.llStandOverviewDataLeft);
                        ViewGroup layoutRight = rlStandLoggedUnitsOverview.findViewById(R.id.llStandOverviewDataRight);
                        // Both columns are emptied first so a repeated response replaces the list
                        // rather than appending to it.
                        layoutLeft.removeAllViews();
                        layoutRight.removeAllViews();

                        int index = 0;
                        // This loop variable shadows the unitId field; the field is not touched
                        // here.
                        for (String unitId : response.units) {
                            LinearLayout ll = new LinearLayout(AndroidTaxiActivity.this);
                            ll.setOrientation(LinearLayout.HORIZONTAL);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);

                            ll.setLayoutParams(layoutParams);
                            TextView tvUnitId = new TextView(AndroidTaxiActivity.this);
                            // Locale.UK keeps the row number in ASCII digits whatever the device
                            // locale.
                            tvUnitId.setText(String.format(Locale.UK, "%d.) %s", ++index, unitId));
                            // getDimension returns pixels and setTextSize(float) takes sp, so
                            // dividing by scaledDensity converts. The int cast applies only to the
                            // pixel value, so fractional pixels are dropped before the division.
                            tvUnitId.setTextSize((int) AndroidTaxiActivity.this.getResources().getDimension(R.dimen.textsize34) / getResources().getDisplayMetrics().scaledDensity);

                            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    5.0f);

                            tvUnitId.setLayoutParams(textViewParams);
                            tvUnitId.setGravity(Gravity.START);
                            tvUnitId.setTypeface(Typeface.MONOSPACE);
                            ll.addView(tvUnitId);

                            // Alternate unit number on the left / right column
                            if (index % 2 != 0) {
                                layoutLeft.addView(ll);
                            } else {
                                layoutRight.addView(ll);
                            }
                        }

                        Button btnClose = rlStandLoggedUnitsOverview.findViewById(R.id.btnClose);
                        // Closing swaps back to the stand grid that was hidden when the overview
                        // was shown.
                        btnClose.setOnClickListener(view -> {
                            rlStandLoggedUnitsOverview.setVisibility(View.GONE);
                            standInformationGridView.setVisibility(View.VISIBLE);
                        });
                    }
                    break;
                }
                case 44:
                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
                    break;
                case 45:
                    // Message body is "$X", the Android id, then "*".
                    sendMessageToServer("$X" + getAndroidId() + "*");
                    break;
                case 46:
                    // Messages 46 to 49 all trigger the same refresh, and only while the
                    // multiple-customers fragment is visible.
                    if (drivingMultipleCustomersFragment != null && drivingMultipleCustomersFragment.isVisible()) {
                        drivingMultipleCustomersFragment.refreshView();
                    }
                    break;
                case 47: {
                    if (drivingMultipleCustomersFragment != null && drivingMultipleCustomersFragment.isVisible()) {
                        drivingMultipleCustomersFragment.refreshView();
                    }
                    break;
                }
                case 48: {
                    if (drivingMultipleCustomersFragment != null && drivingMultipleCustomersFragment.isVisible()) {
                        drivingMultipleCustomersFragment.refreshView();
                    }
                    break;
                }
                case 49: {
                    if (drivingMultipleCustomersFragment != null && drivingMultipleCustomersFragment.isVisible()) {
                        drivingMultipleCustomersFragment.refreshView();
                    }
                    break;
                }
                // Consumed here with no action so it does not fall through to the default handler.
                case 52:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
