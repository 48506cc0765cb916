package android.taxi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.taxi.dialog.AuctionDetailDialog;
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
import android.taxi.dialog.SOSClearDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.dialog.TaxiDialog;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.LastOrder;
import android.taxi.model.Model;
import android.taxi.model.SoftwareTaximeter;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.preferences.IMessageAction;
import android.taxi.preferences.MessageAction;
import android.taxi.protocol.DriverCommunicationProtocol;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.readytowash.Ready2Wash;
import android.taxi.taxilibrary.StandUnitOrder;
import android.taxi.uifragments.AdvertisementFragmentInterface;
import android.taxi.uifragments.AvailableFragment;
import android.taxi.uifragments.AvailableFragmentInterface;
import android.taxi.uifragments.BluetoothConnectingFragment;
import android.taxi.uifragments.CallCenterTabFragment;
import android.taxi.uifragments.DrivingFragment;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main driver screen. MessageReceived turns server text into model state, dialogs and UI updates.
 */
public class AndroidTaxiActivity extends AppCompatActivity implements CancelCustomerDialog.CancelCustomerDialogListener,
		CustomerHandledDialog.CustomerHandledDialogListener, LoginDialog.LoginDialogListener,
		NoCustomerDialog.NoCustomerDialogListener, BreakdownDialog.BreakdownDialogListener,
		AdvertisementFragmentInterface,
		LoginFragment.LoginFragmentInterface, TargetPendingFragment.TargetPendingFragmentInterface,
		DrivingToTargetFragment.DrivingToTargetInterface, AvailableFragmentInterface,
		DrivingFragmentInterface, LogoutDialog.LogoutDialogListener,
		DownloadVersionUpgradeInterface, GpsOffFragment.GPSOffInterface,
		BluetoothConnectingFragment.BluetoothFragmentInterface,
		TargetAcceptanceTimer.TargetAcceptanceTimerListener,
		UpdateMonitoring.UpdateMonitoringListener, Model.ModelInterface,
		AuctionArrayInterface, AuctionDetailInterface, HandlePhonecall.HandlePhonecallInterface,
		CabOrderDialog.CabOrderDialogListener,
		DriverArrayAdapter.DriverArrayAdapterInterface, FragmentActionBarTop.ActionBarFragmentInterface,
		MasterDialog.MasterDialogListener,
		SOSClearDialog.SOSClearDialogListener, JobDeleteDialog.JobDeleteDialogListener,
		StartPauseDialog.StartPauseDialogListener, EndPauseDialog.EndPauseDialogListener,
		OnPauseFragment.OnPauseFragmentInterface, EndRideDialog.EndRideDialogListener,
		JobAcceptDialog.JobAcceptDialogListener,
		CallCenterTabFragment.HandleCallCenterTabFragment,
		SendLogZip.OnSendLogZipListener, MapFragment.MapFragmentInterface,
		FiscalUnlockDialog.FiscalUnlockDialogListener, DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface,
		ConfirmPaymentDialog.ConfirmPaymentDialogListener, ActivityInterface {

	private static final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);

	AudioPlayer auctionWonAudioPlayer;
	public static String PREFS_NAME = "AndroidTaxiPref";
	private Handler trackUserInactivity = new Handler();
	// Milliseconds before the user counts as inactive after a new target or a ride begins.
	private static long ADVERTISEMENT_TIMEOUT = 7000;

	// Marks the user inactive once the advertisement timeout has elapsed
	final Runnable trackUserInactivityRunnable = new Runnable() {
		@Override
		public void run() {
			AndroidTaxiActivity.this.userInactive = true;
			AndroidTaxiActivity.this.runOnUiThread(() -> AndroidTaxiActivity.this.updateUI());
		}
	};

	private boolean shouldTargetAcceptanceSoundPlay = false;

	private DrivingFragment drivingFragment;
	private DrivingToTargetFragment drivingToTargetFragment;
	private AvailableFragment availableFragment;
	private FragmentActionBarTop fragmentActionBarTop;

	private ListView lastOrdersListView;
	private TextView tvStandId;
	private MenuItem menuPanic;

	boolean mIsBound;
	Messenger mService = null;
	// Passed as replyTo so the service can answer this activity.
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	private int msgStandId;
	private String msgStandName;
	private TargetAcceptanceTimer targetAcceptanceTimer;
	private Thread thTargetAcceptance;
	private String unitId;
	private TaxiDialog currentShowingDialog = null;
	private Target target = null;
	private String unitZone = "";
	private String queuePosition = "";
	private boolean registeredToStand = false;
	private boolean userInactive = false;
	AuctionDetailDialog auctionDetailDialog = null;
	
	private int estimatedPickupTime = 0;

	/*
	 * Parses the messages received from the server, separated by '*'.
	 */
	@SuppressLint("NewApi")
	public String[] MessageReceived(String msg) {
		if (msg == null) {
			return null;
		}

		Model.DriverState oldDriverState;
		String temp;
		int resultCode;

		// Splitting on '*' drops every terminator and any trailing empty piece, so "$N*$QP3*"
		// yields "$N" and "$QP3". No payload can carry a '*' of its own.
		String[] messages = msg.split("\\*");

		// This is captured once for the whole batch. Later "state changed" checks compare against
		// the state before the first fragment, not the state after the previous one.
		oldDriverState = Model.getDriverState();
		Model.DriverRequestedState oldDriverRequestedState = Model.getDriverRequestedState();

		// The handlers are independent contains() tests, not an else chain. One fragment can run
		// several blocks in the order written, and a tag matches anywhere in the fragment, not
		// only at its start.
		for (String message : messages) {
			log.info(">>> rcv " + message);
			// The terminator is put back so every handler below can use indexOf('*') as the end of
			// its payload. Because of this, the contains("*") half of each test is always true.
			msg = message + '*';

			if (msg.contains("$TA") && msg.contains("*")) {
			}

			// substring(3, ...) assumes the three-character tag starts the fragment. Every handler
			// that cuts at a fixed index relies on the same layout.
			if ((msg.contains("$TT") && msg.contains("*"))) {
				if (drivingToTargetFragment.isVisible()) {
					drivingToTargetFragment.setTimeToTarget(msg.substring(3,
							msg.indexOf('*')));
				}

			}

			if (msg.contains("$Z") && msg.contains("*")) {
				if ((msg.contains("$ZI") && msg.contains("*"))) {
					unitId = msg.substring(3, msg.indexOf('*'));
					Model.setUnitId(unitId);
					AndroidTaxiActivity.this.updateUI();

					if (NetCabSettings.getEnableImr()) {
						try {
							Message msg2Service = Message.obtain(null,
									10, 1, 0, unitId);
							mService.send(msg2Service);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

				} else if (!msg.contains("$ZD") || !msg.contains("*")) {
					String loginUnitId;
					// The "&&" form needs a "||" before it. A non-numeric code makes parseInt
					// throw, which leaves this method and skips the rest of the batch.
					if (msg.contains("&&")) {
						loginUnitId = msg.substring(2, msg.indexOf("||"));
						resultCode = Integer.parseInt(msg.substring(
								msg.indexOf("||") + 2, msg.indexOf("&&")));
						temp = msg.substring(msg.indexOf("&&") + 2, msg.indexOf('*'));
					} else if (msg.contains("||")) {
						loginUnitId = msg.substring(2, msg.indexOf("||"));
						resultCode = Integer.parseInt(msg.substring(
								msg.indexOf("||") + 2, msg.indexOf('*')));
						temp = "";
					} else {
						loginUnitId = msg.substring(2, msg.indexOf('*'));
						resultCode = 0;
						if (loginUnitId.contains("0000"))
							resultCode = 2; // Login Failed
						temp = "";
					}
					// Check result code from login request
					switch (resultCode) {
					case 0:
						Log.d("AndroidTaxiActivity", "Logged in!");
						unitId = loginUnitId;
						Model.setUnitId(unitId);
						Model.setDriverState(Model.DriverState.Available);

						// The Bluetooth meter link is started only when the connection mode is 1
						// and the meter is disabled or disconnected.
						if ((TaxiMeterInterface.getMeterStatus()==SetMeterStatus.MeterStatus.Disabled || TaxiMeterInterface.getMeterStatus()==SetMeterStatus.MeterStatus.Disconnected) && NetCabSettings.getConnectionMode() == 1) {
							TaxiMeterInterface.taxiMeterInterfaceBluetooth();
						}
						AndroidTaxiActivity.this.updateUI();
						try {
							Message msg2Service = Message.obtain(null,
									10, 1, 0, unitId);
							mService.send(msg2Service);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						if (NetCabSettings.getEnableSipClient()){
							// With the SIP client enabled, the device id is sent as "$CF<id>*"
							// after each login.
							sendMessageToServer("$CF" + getAndroidId() + "*");
						}
						// This is offered after every successful login.
						Ready2Wash.displayReady2WashInstallationDialog(this, () ->
								startActivityForResult(Ready2Wash.callAppBindIntent(), 0));
						break;

					case 1:
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.driver_blocked),
								Toast.LENGTH_LONG).show();
						break;

					case 2:
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.loginFailed),
								Toast.LENGTH_LONG).show();
						break;

					case 3:
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.device_not_registered),
								Toast.LENGTH_LONG).show();
						break;

					case 4:
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.incorrect_mileage),
								Toast.LENGTH_LONG).show();
						break;

					case 5:
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.device_no_vehicle_id),
								Toast.LENGTH_LONG).show();
						break;

					case 6:
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.device_driver_not_allowed),
								Toast.LENGTH_LONG).show();
						break;

					case 7: // Previous driver didn't finish the shift
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.previous_driver_didnt_finish_shift),
								Toast.LENGTH_LONG).show();
						break;

					case 8: // Show message received from server
						Toast.makeText(getApplicationContext(),
								temp,
								Toast.LENGTH_LONG).show();
						break;
					}
				}
			}

			if ((msg.contains("$X") && msg.contains("*"))) {	// Logoff

				Model.setDriverState(Model.DriverState.LoggedOut);
				// Logoff also clears the master flag and id, then notifies the service with
				// what=33.
				Model.setMaster('F');
				Model.setMasterId(null);
				Message msg2Service = Message.obtain(null, 33);
				msg2Service.replyTo = mMessenger;
				try {
					mService.send(msg2Service);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				hideRingingCalls();

				registeredToStand = false;
				if (oldDriverState != Model.getDriverState()) {
					// The UI is refreshed only when the state changed and the action bar fragment
					// exists.
					if (fragmentActionBarTop != null) {
						fragmentActionBarTop.setLoggedOut();
						AndroidTaxiActivity.this.updateUI();
					}
				}
			}

			if ((msg.contains("$N") && msg.contains("*"))) {
				// This stops the acceptance countdown of the pending target before clearing it.
				if (thTargetAcceptance != null) {
					thTargetAcceptance.interrupt();
				}
				shouldTargetAcceptanceSoundPlay = false;

				target = null;
				stopNotificationPlayback();
				stopVoiceDetection();
				Model.setDriverState(Model.DriverState.Available);

				if (oldDriverState != Model.getDriverState()) {
					AndroidTaxiActivity.this.updateUI();
				}
			}

			if ((msg.contains("$K") && msg.contains("*"))) {
				target = null;
			}

			if ((msg.contains("$H") && msg.contains("*"))) {
				target = null;
			}

			if ((msg.contains("$SO") && msg.contains("*"))) {
				// The state is the character right after "$SO". '1' hides the panic menu item and
				// raises panic, '2' restores it and notifies the service, and any other character
				// is ignored.
				char state = msg.charAt(msg.indexOf("$SO") + 3);
				switch (state) {
				case '1':
					menuPanic.setVisible(false);
					Model.panicTrigger(true);
					break;
				case '2':
					menuPanic.setVisible(true);
					Model.panicTrigger(false);

					if (mService != null) {
						try {
							Message msg2Service = Message.obtain(null,
									12, 1, 0);
							msg2Service.replyTo = mMessenger;
							mService.send(msg2Service);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}

			// Any "$A" fragment that is not "$AR" clears the target.
			if ((msg.contains("$A") && msg.contains("*"))) {
				if (msg.contains("$AR") && msg.contains("*")) {
					// The payload is the zone, and the UI refreshes only when it changes.
					if (!unitZone.equals(msg.substring(3, msg.indexOf('*')))) {
						unitZone = msg.substring(3, msg.indexOf('*'));
						AndroidTaxiActivity.this.updateUI();
					}

					// This applies only for company id 808 with a target and a hired meter. A
					// non-empty zone marks the software meter in zone, an empty one out of zone,
					// and other meter states leave it unchanged.
					if (NetCabSettings.getCompanyId() == 808 && target != null) {
						if (unitZone != null
								&& !unitZone.equals("")
								&& (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Hired || TaxiMeterInterface
										.getMeterStatus() == SetMeterStatus.MeterStatus.HiredManual)) {
							SoftwareTaximeter.setInZone(true);
						} else if (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Hired  || TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.HiredManual) {
							SoftwareTaximeter.setInZone(false);
						}
					}
				} else {
					target = null;
				}
			}

			if ((msg.contains("$QP") && msg.contains("*"))) {
				if (!queuePosition.equals(msg.substring(3, msg.indexOf('*')))) {  // Update GUI only on change
					queuePosition = msg.substring(3, msg.indexOf('*'));
					AndroidTaxiActivity.this.updateUI();
				}
			}

			if (msg.contains("$QR") && msg.contains("*")) {
				// The state digit is at index 3, and with state 1 the payload starts at index 6.
				// Any other digit means manual input was selected.
				int state = Integer.parseInt(msg.substring(3, 4));
				if (1 == state) {
					onQrResponseReceived(msg.substring(6, msg.indexOf('*')));
				} else {    // Manual input selected
					this.onQrManualInputSelected();
				}
			}

			if (msg.contains("$ST") && msg.contains("*")) {
				// The layout is "$ST<id>||<name>||<flag>*". For example, "$ST12||Central||true*"
				// gives stand 12, name "Central" and registered true.
				int standId = Integer.parseInt(msg.substring(msg.indexOf("$ST") + 3, msg.indexOf("||")));
				String s = msg.substring(msg.indexOf("||") + 2, msg.indexOf("*"));
				// The flag is read only while Available, and in any other state registered stays
				// false. Leaving Available therefore drops registeredToStand without the
				// lost-position sound. Boolean.parseBoolean treats anything but "true" as false.
				boolean registered = false;
				if (Model.getDriverState() == Model.DriverState.Available) {
					registered = Boolean.parseBoolean(s.substring(s.indexOf("||") + 2));
				}
				String standName = s.substring(0, s.indexOf("||"));

				// The sound plays only on a change from registered to not registered.
				if (registeredToStand && !registered) { // Stand position lost
					if (Model.getDriverState() == Model.DriverState.Available &&
							PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notifications_stand_position_lost_enabled", true)) { // Only play the sound if driver is available and enabled in settings
						playStandLostSound();
					}
				}
				registeredToStand = registered;

				msgStandId = standId;
				msgStandName = standName;

				if (Model.getDriverState() == Model.DriverState.Available) {
					showStandRegisterPopup(true);
				} else if (tvStandId != null && tvStandId.getVisibility() != View.GONE || !registered) {
					clearStandName();
				}

				if (availableFragment != null && availableFragment.isVisible()) {
					if (!msgStandName.equals("-") && !registeredToStand) { // msgStandName.equals("-") = No stands nearby, no icon should be shown
						availableFragment.showRegisterToStandButton(true);
					} else {
						availableFragment.showRegisterToStandButton(false);
					}
				}
			}

			if ((msg.contains("$E") && msg.contains("*"))) {
				target = null;
			}

			if (msg.contains("$V") && msg.contains("*")) {
				wakeScreen(true);
				showTargetCanceledDialog();
				if (NetCabSettings.getEnableMultipleCustomerPerVehicle()){
					sendRequestJobs();
				}

				updateUI();

			}

			if (msg.contains("$M") && msg.contains("*")) {
				if (NetCabSettings.getEnableMessaging() == true) {
					temp = msg.substring(2, msg.indexOf('*'));
					// "#NL" in the text marks a line break.
					temp = temp.replace("#NL", "\n");
					MessageAction ma = new MessageAction(this);
					// NotSet shows the dialog and wakes the screen only when not bound, and
					// DoNothing shows nothing. Other preferences wake the screen only for the
					// bring-to-front variants, and display only for BringToFrontAndDisplay or
					// DisplayIfForeground.
					if (ma.isPreferenceSet(IMessageAction.MessageActionPreference.NotSet)) {
						wakeScreen(!mIsBound);
						showMessageDialog(temp, false);
					} else if (!ma.isPreferenceSet(IMessageAction.MessageActionPreference.DoNothing)) {
						wakeScreen(!mIsBound &&
								(ma.isPreferenceSet(IMessageAction.MessageActionPreference.BringToFront)
										|| ma.isPreferenceSet(IMessageAction.MessageActionPreference.BringToFrontAndDisplay)));
						if (ma.isPreferenceSet(IMessageAction.MessageActionPreference.BringToFrontAndDisplay)
								|| ma.isPreferenceSet(IMessageAction.MessageActionPreference.DisplayIfForeground)) {
							showMessageDialog(temp, false);
						}
					}
				}
			}

			if ((msg.contains("$Y") && msg.contains("*"))) {
				// "$Y*" alone (length 3) is an accept confirmation handled in the else branch. A
				// longer fragment carries a new pending target.
				if (msg.length() > 3) { // Pending target

					// Take the last of the driver's jobs as the pending target
					if (Model.getMyJobsCount() > 0) {
						target = Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);
					}

					// This provisional target, either the last job or a placeholder with dispatch
					// type 1, only feeds the dialog checks below. It is replaced by the parsed
					// text further down.
					if (target != null) {
						startNotificationPlayback();
					} else {
						target = new Target();
						target.setDispatchType(1);
						startNotificationPlayback();
					}

					if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
						trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
						userInactive = false;
						trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
					}

					wakeScreen(false);

					// Invoice dialogs are never closed here. Last orders, stand info and auction
					// dialogs stay open when their setting is on and the target's dispatch type is
					// not 3.
					if (currentShowingDialog != null && currentShowingDialog.dialogType != TaxiDialog.TaxiDialogType.Invoice) {
						if ((NetCabSettings.getKeepLastOrdersDialogOpenedOnNewPendingTarget()
								&& currentShowingDialog.dialogType == TaxiDialog.TaxiDialogType.LastOrders && target != null && target.getDispatchType() != 3)
							|| (NetCabSettings.getKeepStandInfoDialogOpenedOnNewPendingTarget()
								&& currentShowingDialog.dialogType == TaxiDialog.TaxiDialogType.StandInfo && target != null && target.getDispatchType() != 3)
							|| (NetCabSettings.getKeepAuctionDialogOpenedOnNewPendingTarget()
								&& (currentShowingDialog.dialogType == TaxiDialog.TaxiDialogType.AuctionDetail || currentShowingDialog.dialogType == TaxiDialog.TaxiDialogType.AuctionList)
								&& target != null && target.getDispatchType() != 3)) {
							log.debug("Not closing " + currentShowingDialog.dialogType + " dialog on new target received because of setting");
						} else {
							currentShowingDialog.dismiss();
							if (currentShowingDialog.dialogType == TaxiDialog.TaxiDialogType.LastOrders) {
								currentShowingDialog.cancel(); // Don't persist last orders dialog
							}
						}
					}

					closeOpenDialogs();

					Model.setDriverState(Model.DriverState.TargetPending);
					String targetText = msg.substring(2, msg.indexOf('*'));
					targetText = targetText.replace("#NL", "\n");
					target = new Target(targetText);
					// Reset, then set again, so the received time refers to this target.
					Model.resetTargetReceivedAtTime();
					Model.setTargetReceivedAtTime();
					Context ctx = getApplicationContext();
					// A new timer thread is started for each pending target. "$N" and the accept
					// branch interrupt it.
					targetAcceptanceTimer = new TargetAcceptanceTimer(this,this, ctx);
					thTargetAcceptance = new Thread(targetAcceptanceTimer);
					thTargetAcceptance.start();
					if (oldDriverState != Model.getDriverState()) {
						AndroidTaxiActivity.this.updateUI();
					}
				}else {
					if(thTargetAcceptance != null){
						thTargetAcceptance.interrupt();
					}
					shouldTargetAcceptanceSoundPlay = false;
					setEstimatedPickupTime(estimatedPickupTime);

					// A target the model already holds is kept, and this only fills it when empty.
					if (Model.currentTarget == null) {
						Model.currentTarget = target;
					}
					Model.setDriverState(Model.DriverState.DrivingToTarget);
					Model.DriverState state = Model.DriverState.Driving;

					if (oldDriverState != Model.getDriverState()) {
						AndroidTaxiActivity.this.updateUI();
					}
					stopVoiceDetection();
				}
			}

			if ((msg.contains("$RC") && msg.contains("*"))) {
				// The state digit is at index 4 (1 pending, 2 driving to target, 3 busy), and the
				// target text starts at index 7.
				if (msg.length() > 4) { // Modify pending target

					int state = Integer.parseInt(msg.substring(4, 5));
					if (state == 1) { // Pending target
						Model.setDriverState(Model.DriverState.TargetPending);
					} else if (state == 2) { // Driving to target
						Model.getMessage();
						if (Model.currentTarget == null) {
							Model.currentTarget = target;
						}
						Model.setDriverState(Model.DriverState.DrivingToTarget);
					} else if (state == 3) { // Busy
						Model.setDriverState(Model.DriverState.Driving);
						// Only on entering Driving are the extras reset and the inactivity timeout
						// restarted.
						if (oldDriverState != Model.getDriverState()) {
							drivingFragment.resetExtras();
							trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
							userInactive = false;
							trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
						}
					}
					String targetText = msg.substring(7, msg.indexOf('*'));
					targetText = targetText.replace("#NL", "\n");
					target = new Target(targetText);
					Model.resetTargetReceivedAtTime();
					Model.setTargetReceivedAtTime();

					if (oldDriverState != Model.getDriverState()) {
						AndroidTaxiActivity.this.updateUI();
					}
				}
			}

			if ((msg.contains("$LA") && msg.contains("*"))) {
				wakeScreen(false);
				// "$LA*" alone (length 4) means an auction was won. Longer fragments carry the
				// assigned target.
				if (msg.length() > 4) {

					Model.getMessage();
					String targetText = msg.substring(3, msg.indexOf('*'));
					// An update while already Driving must not move the driver back to
					// DrivingToTarget.
					if (Model.getDriverState() == Model.DriverState.Driving) {
						// Keep the Driving state
					} else {
						Model.setDriverState(Model.DriverState.DrivingToTarget);
					}
					targetText = targetText.replace("#NL", "\n");
					target = new Target(targetText);
					Model.resetTargetReceivedAtTime();
					Model.setTargetReceivedAtTime();

					if (oldDriverState != Model.getDriverState()) {
						AndroidTaxiActivity.this.updateUI();
					}
					// Send confirmation to the server
					try {
						// A failure to send the confirmation is silently ignored.
						Message msg2Service = Message.obtain(null,
								3, 1, 0,
								"$LA" + getAndroidId() + "*");
						mService.send(msg2Service);
					} catch (RemoteException e) {
					}
				} else {  // Auction won
					if (currentShowingDialog != null && currentShowingDialog.dialogType != TaxiDialog.TaxiDialogType.Invoice) {
						currentShowingDialog.dismiss();
					}

					closeOpenDialogs();

					if (AndroidTaxiActivity.this.auctionDetailDialog != null
							&& AndroidTaxiActivity.this.auctionDetailDialog
							.isShowing()) {
						AndroidTaxiActivity.this.auctionDetailDialog.dismiss();
						auctionDetailDialog = null;
					}

					Toast.makeText(this, R.string.auction_won,
							Toast.LENGTH_SHORT).show();
					// Play sound to inform driver of auction won.
					if (auctionWonAudioPlayer == null) {
						auctionWonAudioPlayer = new AudioPlayer();
					}
					// The sound is skipped while it is still playing, and the amount setting
					// defaults to -1 when unset.
					if (!auctionWonAudioPlayer.isPlaying()) {
							auctionWonAudioPlayer.play(this, R.raw.message_received,
								PreferenceManager.getDefaultSharedPreferences(this)
										.getInt("notifications_auction_won_amount", -1));
					}
					if (NetCabSettings.getEnableMultipleCustomerPerVehicle()){
						sendRequestJobs();
					}
					updateUI();
				}
			}

			if((msg.contains("$RZ") && msg.contains("*"))) {
				if (msg.length() > 4) {
					showZoneInformationDialog(msg.substring(3,
							msg.indexOf('*')));
				}
			}

			if ((msg.contains("$RO") && msg.contains("*"))) {   // Last orders response
				if (msg.length() > 4) {
					String orders = msg.substring(3, msg.indexOf('*'));
					List<LastOrder> lastOrdersList = new ArrayList<>();
					// Orders are separated by "||" and fields by "&&". Field 4 is a "yyyy-MM-dd
					// HH:mm:ss" time in UK locale, field 5 an integer state, and the field count
					// picks the constructor.
					String[] orderList = orders.split("\\|\\|");
					for (String order : orderList) {    // Adding each order to the list
						String[] orderParameters = order.split("&&");
						try {   // Creating and adding order to list
							Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(orderParameters[4]);
							int state = Integer.parseInt(orderParameters[5]);
							if (orderParameters.length == 12) {
								lastOrdersList.add(new LastOrder(orderParameters[0], orderParameters[1], orderParameters[2],
										"", date, state, orderParameters[6], orderParameters[7], "", "",
										orderParameters[6], "", orderParameters[8], orderParameters[10],
										orderParameters[11], getApplicationContext()));
							} else if (orderParameters.length == 13) {
								lastOrdersList.add(new LastOrder(orderParameters[0], orderParameters[1], orderParameters[2],
										orderParameters[3], date, state, orderParameters[6], orderParameters[7], orderParameters[8],
										orderParameters[9], orderParameters[10], orderParameters[11], orderParameters[12],
										getApplicationContext()));
							} else if (orderParameters.length == 14) {
								lastOrdersList.add(new LastOrder(orderParameters[0], orderParameters[1], orderParameters[2],
										"", date, state, orderParameters[6], orderParameters[7], "", "",
										orderParameters[6], "", orderParameters[8], orderParameters[10],
										orderParameters[11], orderParameters[12], orderParameters[13], getApplicationContext()));
							} else if (orderParameters.length == 8) {
								lastOrdersList.add(new LastOrder(orderParameters[0], orderParameters[1], orderParameters[2],
										orderParameters[3], date, state, orderParameters[6], orderParameters[7],
										getApplicationContext()));
							} else if (orderParameters.length == 7) {
								lastOrdersList.add(new LastOrder(orderParameters[0], orderParameters[1], orderParameters[2],
										orderParameters[3], date, state, orderParameters[6],
										getApplicationContext()));
							} else {
								lastOrdersList.add(new LastOrder(orderParameters[0], orderParameters[1], orderParameters[2],
										orderParameters[3], date, state,
										getApplicationContext()));
							}
						} catch (IndexOutOfBoundsException | ParseException e) {   // Couldn't parse order
							lastOrdersList.add(new LastOrder(orderParameters[0], orderParameters[1], orderParameters[2],
									getApplicationContext()));
						}
					}
					// Company 815, or a missing list view, uses the newer dialog.
					if (lastOrdersListView == null || NetCabSettings.getCompanyId() == 815) {
						showNewLastOrdersDialog(lastOrdersList);
					} else {
						showLastOrdersDialog(lastOrdersList);
					}
				}
			}

			if ((msg.contains("$BZ") && msg.contains("*"))) {
				if (msg.length() > 4) {
					// Show call history in a Dialog.
					showCallHistoryDialog(msg.substring(3,
							msg.indexOf('*')));
				}
			}
			
			// $BR*
			if((msg.contains("$BR") && msg.contains("*"))) {
				List<String> listIncomingCalls = new ArrayList<String>();
				List<String> listMissedCalls = new ArrayList<String>();
				if (msg.length() > 4) {

					String incomingCallsList = msg.substring(3, msg.indexOf('*'));
					String[] tokens = incomingCallsList.split("\\|\\|");
					for (String elem : tokens) {
						// Each call is "<a>&&<b>&&<type>". Type 1 is incoming, 2 is missed, and
						// other types are ignored; fewer than three fields throws.
						String[] call = elem.split("&&");
						if (call[2].equalsIgnoreCase("1"))
							listIncomingCalls.add(call[0] + " " + call[1]);
						else if (call[2].equalsIgnoreCase("2"))
							listMissedCalls.add(call[0] + " " + call[1]);
					}

					if (listIncomingCalls.size() > 0 || listMissedCalls.size() > 0) {
						// While dispatching, the ringing calls are always hidden.
						if (Model.getUnitState() != Model.UnitState.Dispatching) {
							showRingingCalls(listIncomingCalls, listMissedCalls);
						} else {
							hideRingingCalls();
						}
					} else {
						hideRingingCalls();
					}
				} else {
					hideRingingCalls();
				}
			}
		
			if((msg.contains("$BV") && msg.contains("*"))) {
				if (msg.length() > 4) {

					// Show phone list
					showContactListDialog(msg.substring(3,
							msg.indexOf('*')));
				}
			}
			
			if((msg.contains("$RS") && msg.contains("*"))) {
				if (msg.length() > 4) {
					// Show Stand information in a Dialog.
					showStandInformationDialog(msg.substring(3,
							msg.indexOf('*')));
				}
			}
			
			if((msg.contains("$TS") && msg.contains("*"))) {
				// Show trip information in a Dialog.
				showTripInformationDialog(msg.substring(3,
						msg.indexOf('*')));
			}
			
			if((msg.contains("$SS") && msg.contains("*"))) {
			}
			
			if((msg.contains("$TR") && msg.contains("*"))) {
			}
			
			if((msg.contains("$SR") && msg.contains("*"))) {
			}
			
			if ((msg.contains("$BA") && msg.contains("*"))) {
				if (msg.length() > 4) {
					String availableDrivers = msg.substring(3,
							msg.indexOf('*'));
					showDriverListDialog(availableDrivers);
				}
			}
			if (msg.contains("$J") && msg.contains("*")) {
				// The JSON runs from just after "$J" to just before the re-appended '*'.
				final DriverCommunicationProtocolMessage dcpm = DriverCommunicationProtocol
						.parseJson(msg.substring(msg.indexOf("$J") + 2,
								msg.length() - 1));
				Log.d("DCPMActivityParser", dcpm.messageType);
				if (dcpm.messageType == DriverCommunicationProtocolMessage.DCPM_STATE) {
					final DriverCommunicationProtocolMessage.DCPMState state = (DriverCommunicationProtocolMessage.DCPMState) dcpm;
					final int actStatus = state.actualStatus, reqStatus = state.requestedStatus;
					// A negative status logs out. 0 makes the driver available, 1 pending, 2
					// driving to target and 3 busy, as the states set below show.
					if (actStatus < 0) {
						target = null;
						Model.setDriverState(Model.DriverState.LoggedOut);
                        if (oldDriverState != Model.getDriverState()) {
                            AndroidTaxiActivity.this.updateUI();
                        }
						Model.currentTarget = null;
					} else if (actStatus == 0) {
						Model.setDriverRequestedState(Model.driverRequestedStateFromInt(reqStatus));
						SetMeterStatus.MeterStatus meterStatus = TaxiMeterInterface.getMeterStatus();
						// With the meter hired or stopped manually, the driver is not made
						// available. Instead the server is told "$C<id>,S*", unless multiple
						// customers per vehicle is on.
						if (meterStatus != SetMeterStatus.MeterStatus.Hired &&
								meterStatus != SetMeterStatus.MeterStatus.HiredManual &&
								meterStatus != SetMeterStatus.MeterStatus.StoppedManual) {
							target = null;
							if (oldDriverState != Model.DriverState.Available) {
								stopNotificationPlayback();
								Model.setDriverState(Model.DriverState.Available);
							}
						} else {
							if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()){
								sendMessageToServer("$C" + getAndroidId() + ",S*");
							}
						}
						// Jobs are requested again when either the state or the requested state
						// changed during this batch.
						if (oldDriverState != Model.getDriverState() || oldDriverRequestedState != Model.getDriverRequestedState()) {
							sendRequestJobs();
							AndroidTaxiActivity.this.updateUI();
						}
						Model.currentTarget = null;
					} else if (actStatus == 1) {
						// A driver already pending needs nothing. Without a target, jobs are
						// requested so one can arrive.
						if (Model.getDriverState() != Model.DriverState.TargetPending) {
							if (target!=null){
								SetMeterStatus.MeterStatus meterStatus = TaxiMeterInterface.getMeterStatus();
								if (meterStatus != SetMeterStatus.MeterStatus.Hired &&
										   meterStatus != SetMeterStatus.MeterStatus.HiredManual &&
										   meterStatus != SetMeterStatus.MeterStatus.StoppedManual) {

									Model.setDriverState(Model.DriverState.TargetPending);
									if (oldDriverState != Model.getDriverState()) {
										sendRequestJobs();
										updateUI();
									}
								} else {
									if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()){
										sendMessageToServer("$C" + getAndroidId() + ",S*");
									}
								}
							} else {
								sendRequestJobs();
							}
						}
					} else if (actStatus == 2) {
						if (Model.getDriverState() != Model.DriverState.DrivingToTarget) {
							// This takes the first job as the target, unlike "$Y", which takes the
							// last.
							if (Model.getMyJobsCount() > 0){
								target = Model.getMyJobsAtPosition(0);
							}
							if (Model.currentTarget == null){
								Model.currentTarget = target;
							}
							if (target!=null) {
								// Don't set new state if meter is stopped
								SetMeterStatus.MeterStatus meterStatus = TaxiMeterInterface.getMeterStatus();
								if (meterStatus != SetMeterStatus.MeterStatus.Hired &&
										meterStatus != SetMeterStatus.MeterStatus.HiredManual &&
										meterStatus != SetMeterStatus.MeterStatus.StoppedManual) {
									// Coming from Driving stores the receive time, with the save
									// flag cleared, in the PREFS_NAME preferences.
									if (oldDriverState == Model.DriverState.Driving) {
										SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
										SharedPreferences.Editor editor = settings.edit();
										editor.putLong("timeReceived", System.currentTimeMillis());
										editor.putBoolean("saveTimeReceived", false);
										editor.commit();
									}
									// With multiple customers per vehicle, a pending driver stays
									// pending.
									if (oldDriverState != Model.DriverState.TargetPending) {
										Model.setDriverState(Model.DriverState.DrivingToTarget);
									} else if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()){
										Model.setDriverState(Model.DriverState.DrivingToTarget);
									}
									if (oldDriverState != Model.getDriverState()) {
										sendRequestJobs();
										updateUI();
									}
								} else {
									if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()){
										sendMessageToServer("$C" + getAndroidId() + ",S*");
									}
								}
							} else {
								sendRequestJobs();
							}
						}
					} else if (actStatus == 3) {
						SetMeterStatus.MeterStatus meterStatus = TaxiMeterInterface.getMeterStatus();
						// Busy applies when the meter is not for hire, or when the manual switch
						// is on and the meter status is not automated. Otherwise the server gets
						// "$D<id>,S*" and the announced zone is marked for release.
						if ((meterStatus != SetMeterStatus.MeterStatus.ForHire &&
								meterStatus != SetMeterStatus.MeterStatus.ForHireManual) ||
								(NetCabSettings.getEnableTaximeterManualSwitch() &&
								!TaxiMeterInterface.taximeterStatusAutomatized)) {
							if (Model.getMyJobsCount() > 0){
								target = Model.getMyJobsAtPosition(0);
							}
							if (target!=null) {
								if (Model.getDriverState() != Model.DriverState.Driving &&
										Model.getDriverState() != Model.DriverState.TargetPending) {
									Model.setDriverState(Model.DriverState.Driving);
								}
								// Entering Driving from anything but TargetPending resets the
								// extras and restarts the inactivity timeout.
								if (oldDriverState != Model.getDriverState() && oldDriverState != Model.DriverState.TargetPending) {
									Model.setDriverState(Model.DriverState.Driving);
									userInactive = false;
									drivingFragment.resetExtras();
									trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
									trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
									updateUI();
								}
							} else {
								updateUI();
								sendRequestJobs();
							}
						} else {
							if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
								sendMessageToServer("$D" + getAndroidId() + ",S*");
							}
							Model.releaseAnnouncedZone = true;
						}
					}
				} else if (dcpm.messageType == DriverCommunicationProtocolMessage.DCPM_SYSTEM_STATE) {
                    refreshActionBar();
                } else if (dcpm.messageType == DriverCommunicationProtocolMessage.DCPM_START_PAUSE) {
					if (!((DriverCommunicationProtocolMessage.DCPMStartPause) dcpm).can_start_pause)
						showMessageDialog(getResources().getString(R.string.pause_rejection), true);
                } else if (dcpm.messageType == DriverCommunicationProtocolMessage.DCPM_LOG_REQUEST) {
                    sendLogRequestReceived();
                } else if (dcpm.messageType == DriverCommunicationProtocolMessage.DCPM_FISCAL_LOGIN) {
                    // Fiscal login messages are not handled here
                } else if (dcpm.messageType == DriverCommunicationProtocolMessage.DCPM_JOB_LIST) {
                    wakeScreen(true);
                } else if (dcpm.messageType == DriverCommunicationProtocolMessage.DCPM_FISCAL_UNLOCK_PASSWORD_RESPONSE) {
					DriverCommunicationProtocolMessage.DCPMFiscalUnlockPasswordResponse response = (DriverCommunicationProtocolMessage.DCPMFiscalUnlockPasswordResponse) dcpm;
					Model.setFiscalUnlockPassword(response.fiscalUnlockPassword);
				} else if (dcpm instanceof DriverCommunicationProtocolMessage.DCPMStreetPickupResponse) {
					DriverCommunicationProtocolMessage.DCPMStreetPickupResponse response = (DriverCommunicationProtocolMessage.DCPMStreetPickupResponse) dcpm;
					if (response.RequestGranted) {
						TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
					}
				} else if (dcpm instanceof DriverCommunicationProtocolMessage.DCPMPauseResponse) {
					DriverCommunicationProtocolMessage.DCPMPauseResponse response = (DriverCommunicationProtocolMessage.DCPMPauseResponse) dcpm;
					if (response.RequestGranted){
						try {
							Message msg2Service = Message.obtain(null, 17);
							msg2Service.replyTo = mMessenger;
							mService.send(msg2Service);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				} else if (dcpm instanceof DriverCommunicationProtocolMessage.DCPMLogoutResponse) {
					DriverCommunicationProtocolMessage.DCPMLogoutResponse response = (DriverCommunicationProtocolMessage.DCPMLogoutResponse) dcpm;
					if (response.RequestGranted){
						sendMessageToServer("$X" + getAndroidId() + "*");
					}
				} else if (dcpm instanceof DriverCommunicationProtocolMessage.DCPMStreetPickupMultipleCustomersResponse) {
					updateUI();
				} else if (dcpm instanceof DriverCommunicationProtocolMessage.DCPMMultipleCustomersEndRideResponse) {
					updateUI();
				} else if (dcpm instanceof DriverCommunicationProtocolMessage.DCPMMultipleCustomersNoCustomerResponse) {
					updateUI();
				} else if (dcpm instanceof DriverCommunicationProtocolMessage.DCPMMultipleCustomersStartRideResponse) {
					updateUI();
				} else if (dcpm instanceof DriverCommunicationProtocolMessage.DCPMMultipleCustomersChangeDestinationResponse) {
					updateUI();
				} else if (dcpm instanceof DriverCommunicationProtocolMessage.DCPMZoneInfoResponse) {
					DriverCommunicationProtocolMessage.DCPMZoneInfoResponse response = (DriverCommunicationProtocolMessage.DCPMZoneInfoResponse) dcpm;
					showZoneInformationDialogWithList(response.ZoneList);
				} else if (dcpm instanceof DriverCommunicationProtocolMessage.DCPMDestinationTariffResponse) {
					updateUI();
				} else if (dcpm.messageType == "" && dcpm.IMEI == "") {
					updateUI();
				}

			}

			if ((msg.contains("$SUL") && msg.contains("*"))) {
				ArrayList<StandUnitOrder> lst = new ArrayList<StandUnitOrder>();
				String elem;
				// The list runs from the first ';' to the terminator, with entries split by '&'
				// and fields by '_'. For example, "1_A12_false&2_B7_true" gives two entries.
				// Entries without exactly three fields are skipped, and a non-numeric order
				// throws.
				elem = msg.substring(msg.indexOf(';') + 1, msg.indexOf('*'));
				String[] tokens = elem.split("&");
				for (String str : tokens) {
					StandUnitOrder statOrd = new StandUnitOrder();
					String[] order = str.split("_");
					if (order.length == 3) {
						statOrd.StandOrder = Integer.parseInt(order[0]);
						statOrd.UnitId = order[1];
						statOrd.NoCustomerStatus = Boolean.parseBoolean(order[2]);
						lst.add(statOrd);
					}
				}
				if (availableFragment != null && availableFragment.isVisible()) {
					availableFragment.setStandOrder(lst);
				}
			}
		}
		// Returns the fragments without their '*' terminators. A null input returns null.
		return messages;
	}
}
