package android.taxi;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.taxi.adverts.Advertisement;
import android.taxi.dialog.BreakdownDialog;
import android.taxi.dialog.CabOrderDialog;
import android.taxi.dialog.CancelCustomerDialog;
import android.taxi.dialog.CancelCustomerReasonDialog;
import android.taxi.dialog.ChooseLogoutEndShiftDialog;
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
import android.taxi.dialog.SOSClearDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.dialog.TargetCanceledDialog;
import android.taxi.dialog.TaxiDialog;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.permission.PermissionManager;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.request.ShiftReportDriverExistsOnVehicle;
import android.taxi.service.webservice.request.ShiftReportDriverFinish;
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
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.PopupWindowCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Main activity for all interaction and communication (with user or server).</b>
 */

public class AndroidTaxiActivity extends AppCompatActivity	implements  CancelCustomerDialog.CancelCustomerDialogListener,
																		CustomerHandledDialog.CustomerHandledDialogListener,
																		LoginDialog.LoginDialogListener,
																		NoCustomerDialog.NoCustomerDialogListener,
																		BreakdownDialog.BreakdownDialogListener,
																		AdvertisementFragmentInterface,
																		LoginFragment.LoginFragmentInterface,
																		TargetPendingFragment.TargetPendingFragmentInterface,
																		DrivingToTargetFragment.DrivingToTargetInterface,
																		AvailableFragmentInterface,
																		DrivingFragmentInterface,
																		LogoutDialog.LogoutDialogListener,
																		DownloadVersionUpgradeInterface,
																		GpsOffFragment.GPSOffInterface,
																		BluetoothConnectingFragment.BluetoothFragmentInterface,
																		TargetAcceptanceTimer.TargetAcceptanceTimerListener,
                                                                        UpdateMonitoring.UpdateMonitoringListener,
                                                                        Model.ModelInterface,
                                                                        AuctionArrayInterface,
                                                                        AuctionDetailInterface,
                                                                        HandlePhonecall.HandlePhonecallInterface,
                                                                        CabOrderDialog.CabOrderDialogListener,
                                                                        DriverArrayAdapter.DriverArrayAdapterInterface,
                                                                        FragmentActionBarTop.ActionBarFragmentInterface,
                                                                        MasterDialog.MasterDialogListener,
                                                                        SOSClearDialog.SOSClearDialogListener,
                                                                        JobDeleteDialog.JobDeleteDialogListener,
                                                                        StartPauseDialog.StartPauseDialogListener,
                                                                        EndPauseDialog.EndPauseDialogListener,
                                                                        OnPauseFragment.OnPauseFragmentInterface,
                                                                        EndRideDialog.EndRideDialogListener,
                                                                        JobAcceptDialog.JobAcceptDialogListener,
                                                                        CallCenterTabFragment.HandleCallCenterTabFragment,
                                                                        SendLogZip.OnSendLogZipListener,
                                                                        MapFragment.MapFragmentInterface,
                                                                        FiscalUnlockDialog.FiscalUnlockDialogListener,
                                                                        DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface,
                                                                        ConfirmPaymentDialog.ConfirmPaymentDialogListener,
                                                                        ActivityInterface
																		{

    private static long ADVERTISEMENT_TIMEOUT = 7000L;
    public static int selectedTheme;
    public static boolean canCommitFragments = true;
    private static final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);
    private FrameLayout actionBarBottomFrame;

    private Button btnPopupCallEnd;
    private TextView tVPopupAnsweredCalls;
    private TextView tVPopupRingingCalls;
    private TextView tVPopupLimitCalls;

    private TaxiDialog currentShowingDialog = null;
	private AlertDialog onCancelCustomerDialog;

    Dialog dialog;
    TextView phoneNumber;

    private Handler trackUserInactivity = new Handler();
    // Fires ADVERTISEMENT_TIMEOUT ms after the last restart. It marks the user inactive and
    // redraws the UI on the UI thread.
    final Runnable trackUserInactivityRunnable= new Runnable() {
        @Override
        public void run()
        {
            userInactive = true;
            runOnUiThread(() -> updateUI());
        }
    };

    private PopupWindow ringingCallsPopupWindow = null;
    private PopupWindow callEndPopupWindow = null;
    private List<String> currentRingingCalls = new ArrayList<String>();
    private boolean shouldTargetAcceptanceSoundPlay = false;

    private void hideRingingCalls() {
        // All popup fields are reset together, so the next show builds the window and looks up its
        // text views again. They are reset only when the popup is currently showing.
        if (ringingCallsPopupWindow != null) {
            if (ringingCallsPopupWindow.isShowing()) {
                ringingCallsPopupWindow.dismiss();
                ringingCallsPopupWindow = null;
                tVPopupRingingCalls = null;
                tVPopupAnsweredCalls = null;
                tVPopupLimitCalls = null;
                // Emptying the remembered list means every ringing call in the next popup counts
                // as new and plays the sound again.
                currentRingingCalls = new ArrayList<String>();
            }
        }
    }

    private void hideCallEnd() {
        if (callEndPopupWindow != null) {
            if (callEndPopupWindow.isShowing()) {
                callEndPopupWindow.dismiss();
                callEndPopupWindow = null;
                btnPopupCallEnd = null;
            }
        }
    }

    private void showRingingCalls(List<String> ringingCalls, List<String> answeredCalls) {
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_call_ringing, null);

        if (ringingCallsPopupWindow == null) {
            ringingCallsPopupWindow = new PopupWindow(
                    popupView,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        // Text views are looked up only while null, so they stay bound to the view the popup was
        // first built from until the popup is hidden.
        if (tVPopupRingingCalls == null)
            tVPopupRingingCalls = (TextView) popupView.findViewById(R.id.tVPopupRingingCalls);
        if (tVPopupAnsweredCalls == null)
            tVPopupAnsweredCalls = (TextView) popupView.findViewById(R.id.tVPopupAnsweredCalls);
        if (tVPopupLimitCalls == null)
            tVPopupLimitCalls = (TextView) popupView.findViewById(R.id.tVPopupLimitCalls);

        // counts answered and ringing calls together, at most 5 are shown in total
        int iterator = 0;
        String answeredCallsString = "";

        if(answeredCalls.size() > 0) {
            iterator = 0;
            for (String answeredCall: answeredCalls) {
                if(iterator < 5)
                    answeredCallsString += answeredCall + "\n";
                iterator++;
            }
            if(iterator >= 5)
                tVPopupLimitCalls.setVisibility(View.VISIBLE);
            tVPopupAnsweredCalls.setText(answeredCallsString.trim());
            tVPopupAnsweredCalls.setVisibility(View.VISIBLE);
        } else {
            tVPopupAnsweredCalls.setVisibility(View.GONE);
        }

        String ringingCallsString = "";

        if(ringingCalls.size() > 0) {

            boolean newRingingCallFound = false;
            for (String ringingCall: ringingCalls) {
                // Only ringing calls that get one of the 5 slots are checked for novelty, so a new
                // call past the limit plays no sound.
                if(iterator < 5) {
                    ringingCallsString += ringingCall + "\n";
                    if (!currentRingingCalls.contains(ringingCall))
                        newRingingCallFound = true;
                }
                iterator++;
            }
            tVPopupRingingCalls.setText(ringingCallsString.trim());
            tVPopupRingingCalls.setVisibility(View.VISIBLE);
            // The alert sound plays only when a shown ringing call was not in the previous list,
            // and never on the unit whose id matches the master id.
            if(newRingingCallFound ==  true && !Model.getUnitId().equalsIgnoreCase(Model.getMasterId())){
                new AudioPlayer().play(getApplicationContext(), R.raw.licitation_received);
            }
        } else {
            tVPopupRingingCalls.setVisibility(View.GONE);
        }

        if(iterator >= 5)
            tVPopupLimitCalls.setVisibility(View.VISIBLE);
        else {
            tVPopupLimitCalls.setVisibility(View.GONE);
        }


        // Remembering this list is what lets the next refresh recognise which ringing calls are
        // new.
        currentRingingCalls = ringingCalls;

        View background = popupView.findViewById(R.id.rlPopupInfo);

        int darkthemecolor = getResources().getColor(R.color.dark_gray);

        int whiteThemeColor = getResources().getColor(R.color.white);
        // Theme 0 gives a white popup background, and any other value gives dark gray.
        int selectedThemeColor = (selectedTheme == 0) ? whiteThemeColor : darkthemecolor;
        background.setBackgroundColor(selectedThemeColor);

        PopupWindowCompat.setOverlapAnchor(ringingCallsPopupWindow, true);

        PopupWindowCompat.showAsDropDown(ringingCallsPopupWindow, popupView, 0, 0, Gravity.END);

    }

    private void showCallEnd(String number) {
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_call_end, null);

        if (callEndPopupWindow == null) {
            callEndPopupWindow = new PopupWindow(
                    popupView,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        phoneNumber = (TextView) popupView.findViewById(R.id.tVPopupCallEndNumber);

        // A null number is shown as an empty text rather than left with earlier content.
        if(number != null) {
            phoneNumber.setText(number);
        } else {
            phoneNumber.setText("");
        }

        // The click listener is attached only once, while the button reference is null.
        // hideCallEnd resets it so the next popup gets a fresh listener.
        if (btnPopupCallEnd==null) {
            btnPopupCallEnd = (Button) popupView.findViewById(R.id.btnPopupCallEnd);
            btnPopupCallEnd.setOnClickListener(view -> {
                endCall(this);
            });
        }

        // The popup is placed at a fixed offset of 25 by 120 pixels from the top start of the
        // window that holds the bottom action bar.
        callEndPopupWindow.showAtLocation(actionBarBottomFrame, Gravity.TOP| Gravity.START, 25, 120);
    }

    public boolean endCall(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Both methods are looked up by name on the runtime classes and invoked through
            // reflection. Any failure, such as a missing method or a denied call, is caught and
            // reported as false.
            Method m = Class.forName(tm.getClass().getName()).getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(tm);

            m = Class.forName(telephonyService.getClass().getName()).getDeclaredMethod("endCall");
            m.invoke(telephonyService);
            return true;
        } catch (Exception e) {
            Log.d("AndroidTaxiActivity", "PhoneStateReceiver **" + e.toString());
            return false;
        }
    }

    private TextView tvStandId;


    private void clearStandName(){

        if (this.tvStandId != null) {
            this.tvStandId.setVisibility(View.GONE);
        }
    }

    private void setStandName(String standName){

        // Both steps are skipped when the stand view has not been set.
        if (this.tvStandId != null) {
            this.tvStandId.setText(standName);
        }

        if (this.tvStandId != null) {
            this.tvStandId.setVisibility(View.VISIBLE);
        }
    }



	@Override
    public void checkForUpdate() {
		// Without a network nothing is checked: neither the versions nor the advertisements.
		if(isNetworkAvailable() == false)
		{
			return;
		}
		getVersion();
		getVersionFromServer();
        getServiceVersionFromServer();
        Advertisement browsableAdvertisement;
        // The new advertisement host is used without a trailing slash, and the old host has "/"
        // appended.
        if (!NetCabSettings.getUseOldAdvertisements()) {
            browsableAdvertisement = new Advertisement("http://" + NetCabSettings.getAdvertisementHostIProm(), getSharedPreferences("Advertisement", 0), true, getAndroidId(), getApplicationContext());
        } else {
            browsableAdvertisement = new Advertisement("http://" + NetCabSettings.getAdvertisementHost() + "/", getSharedPreferences("Advertisement", 0), false, getAndroidId(), getApplicationContext());
        }
        browsableAdvertisement.updateAdvertisements();
	}

	@Override
    public void disableTargetAcceptance() {
        shouldTargetAcceptanceSoundPlay = false;
        // Both this and denyTargetIfPaymentIsInProcess send the same "$N" refusal. Only this one
        // reopens the auction list.
        sendMessageToServer("$N" + getAndroidId() + "*");
        reopenAuctionListDialog();
	}

	@Override
	public void denyTargetIfPaymentIsInProcess() {
		shouldTargetAcceptanceSoundPlay = false;
		sendMessageToServer("$N" + getAndroidId() + "*");
		log.debug("Target denied, payment is in process, mPos app is opened");
	}

    public void showTargetCanceledDialog() {
        // Each show method skips its dialog while canCommitFragments is false. The dialog is
        // dropped, not queued.
        if (AndroidTaxiActivity.canCommitFragments) {
			wakeScreen(true);

			TargetCanceledDialog targetCanceledDialog = new TargetCanceledDialog();
			targetCanceledDialog.show(getSupportFragmentManager(), "TargetCanceledDialogFragment");
		}
	}

	public void showCustomerHandledDialog() {
		if (AndroidTaxiActivity.canCommitFragments) {
			CustomerHandledDialog dialog = new CustomerHandledDialog();
			FragmentManager fm = getSupportFragmentManager();
			dialog.show(fm, "CustomerHandledDialog");
		}
	}

	@Override
	public void onCustomerHandledDialogPositiveClick(DialogFragment dialog) {
		sendMessageToServer("$H" + getAndroidId() + "*");
	}

    @Override
    public void onMasterPositiveClick(DialogFragment dialog) {
        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String simSerialNumber = "";
        // The line number is sent only with phone permission. Otherwise an empty field is sent
        // between the separators.
        if(PermissionManager.checkPhonePermission())
            simSerialNumber = mTelephonyManager.getLine1Number();
        sendMessageToServer("$BM" + getAndroidId() + "|" + simSerialNumber + "*");
    }

	public void showNoCustomerDialog() {
		showNoCustomerDialog(0);
	}

	@Override
	public void onNoCustomerDialogPositiveClickIdTarget(int idTarget) {

        // The no-customer report for a specific target goes as a JSON protocol message instead of
        // the "$E" frame.
        DriverCommunicationProtocolMessage dcpm = (new DriverCommunicationProtocolMessage());
        DriverCommunicationProtocolMessage.DCPMMultipleCustomersNoCustomerRequest dcpmMultipleCustomersNoCustomerRequest = dcpm.new DCPMMultipleCustomersNoCustomerRequest(getAndroidId());
        dcpmMultipleCustomersNoCustomerRequest.IdTarget = idTarget;
		sendMessageToServer(dcpmMultipleCustomersNoCustomerRequest.ToJsonString());
	}

	public void showNoCustomerDialog(int idTarget) {
		if (AndroidTaxiActivity.canCommitFragments) {
			DialogFragment dialog = new NoCustomerDialog();

			// A target id is attached only when positive, so the no-argument overload opens the
			// dialog without one.
			if (idTarget > 0) {
				NoCustomerDialog noCustomerDialog = (NoCustomerDialog) dialog;
				noCustomerDialog.setIdTarget(idTarget);
			}

			dialog.show(getSupportFragmentManager(), "NoCustomerDialog");
		}
	}

    public void showCancelCustomerDialog() {
        Log.d("AndroidTaxiActivity", "showCancelCustomerDialog");
        if (AndroidTaxiActivity.canCommitFragments) {
            CancelCustomerDialog dialog = new CancelCustomerDialog();
            FragmentManager fm = getSupportFragmentManager();
            dialog.show(fm, "CancelCustomerDialog");
        }
	}

	public void showLogoutDialog() {
        if(NetCabSettings.getEnableEndShiftDialogDistance()) {
		    new ChooseLogoutEndShiftDialog(this, selectedTheme, true, numberAction -> {
                LogoutDialog dialog = new LogoutDialog(this, selectedTheme, R.layout.dialog_logout, false, this);
                // A positive action first asks whether a shift exists on the vehicle. Only if it
                // does is the logout dialog turned into an end-shift dialog that asks for mileage
                // and then shown.
                if(numberAction > 0) {
                    SendMessageTask task = new SendMessageTask((id, jsonDto) -> {
                        if (jsonDto instanceof ShiftReportDriverExistsOnVehicle && ((ShiftReportDriverExistsOnVehicle) jsonDto).ShiftExists) {
                            ShiftReportDriverExistsOnVehicle shiftReportDriverExistsOnVehicle = (ShiftReportDriverExistsOnVehicle) jsonDto;
                            dialog.setIsShiftEndDialog(dialogEndShiftVehicleDistance -> {
                                ShiftReportDriverFinish shiftReportDriverFinish = new ShiftReportDriverFinish();
                                shiftReportDriverFinish.UnitId = Model.getUnitId();
                                shiftReportDriverFinish.ShiftEndMileage = dialogEndShiftVehicleDistance;
                                shiftReportDriverFinish.DeviceId = getAndroidId();
                                new SendMessageTask((id1, jsonDto1) -> {
                                    // The logout message carrying the mileage is sent only after
                                    // the audit succeeds. Otherwise the server's error message is
                                    // toasted and the driver stays logged in.
                                    if (jsonDto1 instanceof ShiftReportDriverFinish && ((ShiftReportDriverFinish) jsonDto1).AuditSuccess) {
                                        ShiftReportDriverFinish reportDriverFinish = (ShiftReportDriverFinish) jsonDto1;
                                        sendMessageToServer("$X" + getAndroidId() + "||" + reportDriverFinish.ShiftEndMileage + "*");
                                    } else {
                                        if (jsonDto1 instanceof ShiftReportDriverFinish) {
                                            Toast.makeText(this, ((ShiftReportDriverFinish) jsonDto1).ErrorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaxiMessage[]{shiftReportDriverFinish});
                            }, shiftReportDriverExistsOnVehicle);
                            dialog.show();
                            return;
                        }
                        // No shift on the vehicle only shows a toast, and the logout dialog is not
                        // shown. A response of any other type is silently ignored.
                        if (jsonDto instanceof ShiftReportDriverExistsOnVehicle) {
                            Toast.makeText(this, getResources().getString(R.string.shift_does_not_exist), Toast.LENGTH_LONG).show();
                        }

                    }, this);
                    ShiftReportDriverExistsOnVehicle shiftReportDriverExistsOnVehicle = new ShiftReportDriverExistsOnVehicle();
                    shiftReportDriverExistsOnVehicle.DeviceId = getAndroidId();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaxiMessage[]{shiftReportDriverExistsOnVehicle});

                } else {
                    dialog.show();
                }
            });
        } else {
            new LogoutDialog(this, selectedTheme, R.layout.dialog_logout, false, this).show();
        }
	}

	@Override
	public void onNoCustomerDialogPositiveClick(DialogFragment dialog)
	{
		sendMessageToServer("$E" + getAndroidId() + "*");
	}

	@Override
	public void onBreakdownDialogPositiveClick(DialogFragment dialog)
	{
		// The breakdown confirmation sends the same "$K" message as the cancel-customer
		// confirmation.
		sendMessageToServer("$K" + getAndroidId() + "*");
	}

	@Override
	public void onCancelCustomerSelected(boolean timerPassed, long timeReceived) {

        // Removing before posting keeps at most one pending inactivity callback, so every cancel
        // selection restarts the full 7000 ms wait.
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

        log.info("CANCELCUSTOMER->onCancelCustomerSelected(boolean timerPassed[" + timerPassed + "], long timeReceived[" + timeReceived + "]");
        log.info("CANCELCUSTOMER->NetCabSettings.getEnableCancelCustomerButtonDelay()[" + NetCabSettings.getEnableCancelCustomerButtonDelay() + "]");
        log.info("CANCELCUSTOMER->NetCabSettings.getEnableCancelCustomerReason()[" + NetCabSettings.getEnableCancelCustomerReason() + "]");

        // Without the button delay, timerPassed is ignored and only the reason setting decides
        // which dialog opens.
        if (!NetCabSettings.getEnableCancelCustomerButtonDelay()) {
            if(NetCabSettings.getEnableCancelCustomerReason()) {
                log.info("CANCELCUSTOMER->condition 1 met");
                showOnCancelCustomerReasonDialog("0");
            } else {
                log.info("CANCELCUSTOMER->condition 2 met");
                showCancelCustomerDialog();
            }

        }
        else{
            // For these company ids both reason settings are ignored. Only the plain cancel dialog
            // is offered before the timer passes, and nothing is shown after it.
            if (NetCabSettings.getCompanyId() == 150 || NetCabSettings.getCompanyId() == 110 || NetCabSettings.getCompanyId() == 111 || NetCabSettings.getCompanyId() == 100 || NetCabSettings.getCompanyId() == 101)
            {
                //in normal time show cancel dialog
                if (timerPassed == false)
                {
                    log.info("CANCELCUSTOMER->condition 3 met");
                    showCancelCustomerDialog();
                }
                return;
            }
            if(NetCabSettings.getEnableCancelCustomerReason()) {
                if (timerPassed == false) {
                    log.info("CANCELCUSTOMER->condition 4 met");
                    showCancelCustomerDialog();
                } else {
                    log.info("CANCELCUSTOMER->condition 5 met");
                    showOnCancelCustomerReasonDialog("0");
                }
            } else{
                // With the delay on and reasons off, the cancel dialog appears only after the
                // timer has passed.
                if (timerPassed == true) {
                    log.info("CANCELCUSTOMER->condition 6 met");
                    showCancelCustomerDialog();
                }
            }
        }
	}

	private void showOnCancelCustomerReasonDialog(String tariffNumber) {
		// A reason dialog that is already showing is left alone, so repeated taps do not stack
		// dialogs.
		if(this.onCancelCustomerDialog != null){
			if(this.onCancelCustomerDialog.isShowing()){
				return;
			}
        }
       // An open target detail dialog is closed first so it does not sit on top of the
       // cancellation reason.
       if(currentShowingDialog != null && currentShowingDialog.dialogType == TaxiDialog.TaxiDialogType.TargetDetail){
            currentShowingDialog.dismiss();
            currentShowingDialog = null;
        }
        CancelCustomerReasonDialog dialog = new CancelCustomerReasonDialog(this, selectedTheme, tariffNumber, (reasonId, reasonDesc) -> {
              // The reason id and description are joined with "||" inside the "$A" frame.
              sendMessageToServer("$A" + getAndroidId() + "||" + reasonId + "||" + reasonDesc + "*");
        });
    }

	@Override
	public void onCancelCustomerPositiveClick(DialogFragment dialog)
	{
		sendMessageToServer("$K" + getAndroidId() + "*");
	}

	@Override
	public void onLogoutPositiveClick() {

        // When logout requests are enabled, the server is asked for permission instead of being
        // told to log out, and the driver is told the request was sent.
        if(!NetCabSettings.getEnableRequestLogout()) {
            sendMessageToServer("$X" + getAndroidId() + "*");
        } else {
            sendMessageToServer( (new DriverCommunicationProtocolMessage()).new DCPMLogoutRequest(getAndroidId()).ToJsonString());
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.unit_request_logout_sent) , Toast.LENGTH_SHORT).show();
        }
	}

	@Override
	public void onLogoutPositiveClick(String logoutMessage)
	{
        // The typed logout message is sent only in the direct "$X" form. The request form carries
        // just the device id.
        if(!NetCabSettings.getEnableRequestLogout()) {
			sendMessageToServer("$X" + getAndroidId() + "||" + logoutMessage + "*");
		} else {
			sendMessageToServer( (new DriverCommunicationProtocolMessage()).new DCPMLogoutRequest(getAndroidId()).ToJsonString());
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.unit_request_logout_sent) , Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onRequestStreetPickup(){
		sendMessageToServer( (new DriverCommunicationProtocolMessage()).new DCPMStreetPickupRequest(getAndroidId()).ToJsonString());
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.unit_request_street_pickup_sent) , Toast.LENGTH_SHORT).show();
	}
}
