package android.taxi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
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
import android.taxi.dialog.IAuctionDialog;
import android.taxi.dialog.JobAcceptDialog;
import android.taxi.dialog.JobDeleteDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.LogoutDialog;
import android.taxi.dialog.MasterDialog;
import android.taxi.dialog.NoCustomerDialog;
import android.taxi.dialog.SOSClearDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.dialog.StreetPickupMultipleCustomersDialog;
import android.taxi.dialog.TaxiDialog;
import android.taxi.model.AddressSuggestion;
import android.taxi.model.Auction;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.permission.PermissionManager;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.request.ShiftReportDriverExistsOnVehicle;
import android.taxi.service.webservice.request.ShiftReportDriverStart;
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
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main driver screen: it receives callbacks from the dialogs and fragments, sends driver actions
 * to the server as $-prefixed, *-terminated messages, and plays the looping new-target sound.
 */
public class AndroidTaxiActivity extends AppCompatActivity implements
	CancelCustomerDialog.CancelCustomerDialogListener,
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
	ActivityInterface {

	// Inactivity delay before the advertisement state is set, in milliseconds (7000 ms = 7 s).
	private static long ADVERTISEMENT_TIMEOUT = 7000L;
    public static boolean canCommitFragments = true;
    public static int selectedTheme;
    private static final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);

    private Handler trackUserInactivity = new Handler();
    // Fires once after ADVERTISEMENT_TIMEOUT without renewed activity, marks the user inactive and
    // refreshes the UI on the main thread.
    final Runnable trackUserInactivityRunnable = new Runnable() {
        @Override
        public void run() {
            userInactive = true;
            runOnUiThread(() -> updateUI());
        }
    };


    private AlertDialog targetAcceptDialog;
    private AlertDialog auctionAcceptDialog;

    private StringBuilder blacklistedAppNames;

    private SoundPool soundPool;
    private int soundID;
    private int soundID2;

    boolean plays = false, loaded = false;
    float volume;

    private Thread thTargetAcceptance;
    private int versionCode;
    private Target target = null;
    private boolean userInactive = false;
    private boolean isBlacklistedAppPresent = false;
    private boolean shouldTargetAcceptanceSoundPlay = false;
    private int playingSoundId = 0;
    private int estimatedPickupTime = 0;
    private long lastAuctionAcceptId = 0;

	TaxiDialog auctionDialog = null;

    @Override
    public void onStreetPickupMultipleCustomers() {
        // The dialog is shown only while canCommitFragments is true; otherwise the request is
        // dropped.
        if (canCommitFragments) {
            StreetPickupMultipleCustomersDialog multipleCustomers = new StreetPickupMultipleCustomersDialog();
            multipleCustomers
                    .setListener(new StreetPickupMultipleCustomersDialog.StreetPickupMultipleCustomersInterface() {
                        @Override
                        public void onStreetPickupMultipleCustomersNumberSelected(int n, AddressSuggestion destination) {
                            DriverCommunicationProtocolMessage message = new DriverCommunicationProtocolMessage();
                            DriverCommunicationProtocolMessage.DCPMStreetPickupMultipleCustomersRequest request = message.new DCPMStreetPickupMultipleCustomersRequest(
                                    getAndroidId());
                            request.NumberOfCustomers = n;
                            // The destination is optional; without it the request carries only the
                            // number of customers.
                            if (destination != null) {
                                request.DestinationAddress = destination.title;
                                request.DestinationLat = destination.latitude;
                                request.DestinationLon = destination.longitude;
                            }
                            sendMessageToServer(request.ToJsonString());
                            Log.d("MultipleCustomers",
                                    "onStreetPickupMultipleCustomers() " + n);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    });
            multipleCustomers.show(getSupportFragmentManager(),
                    "MultipleCustomersDialog");
        }
    }

    // Starts the looping new-target sound unless it is already playing; the volume comes from the
    // stream, is forced to the maximum by setting, or is overridden by preference.
    private void startNotificationPlayback() {
        // The flag is set while the looped target sound plays, so a repeated call never starts a
        // second overlapping loop.
        if (shouldTargetAcceptanceSoundPlay) {
            return;
        }

        AudioManager mgrAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        Model.setVolume(mgrAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		if(NetCabSettings.getForceSoundToMax()){
			Model.setVolume(mgrAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

			// From Android M on, the stream volume is only changed when notification policy access
			// has been granted; before M it is always changed.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()))
				mgrAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mgrAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

			volume = Model.getVolume();
			log.debug("Volume is set to " + String.valueOf(volume));
		}
		else{
			Model.setVolume(mgrAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			volume = Model.getVolume();
			log.debug("Volume is set to " + String.valueOf(volume));
		}

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AndroidTaxiActivity.this);
        int forcedVol = settings.getInt("notifications_new_target_amount", -1);
        // The preference is a percentage, with -1 meaning unset; e.g. 80 gives a volume of 0.8f.
        // When set, it overrides the stream-derived volume.
        if (forcedVol > -1) {
            volume = forcedVol / 100.0f;
        }

        // Plays only once the sounds have loaded and nothing is playing yet; plays and the flag
        // below are set only when playback actually starts.
        if (loaded && !plays) {
            // Company 815 gets a second sound for targets with a dispatch type above 3; every
            // other case uses soundID. Loop -1 repeats the sound until soundPool.stop(), at normal
            // rate 1f.
            if(NetCabSettings.getCompanyId() == 815 && target!=null && target.getDispatchType()>3){

                playingSoundId = soundPool.play(soundID2, volume, volume, 1, -1, 1f);

            }
            else{
			playingSoundId = soundPool.play(soundID, volume, volume, 1, -1, 1f);
            }
            log.debug("Starting notification playback");
            plays = true;
            shouldTargetAcceptanceSoundPlay = true;
        }
    }

    // Stops the looping target sound and closes the accept dialog, but only after
    // shouldTargetAcceptanceSoundPlay has been cleared.
    private void stopNotificationPlayback() {
        try {
            log.debug("stopNotificationPlayback");
            // Callers must clear shouldTargetAcceptanceSoundPlay before calling this, or the sound
            // keeps looping and the accept dialog stays open.
            if (shouldTargetAcceptanceSoundPlay) {
                log.debug("Tried calling stopNotificationPlayback but it should still be playing");
                return;
            }

            if (plays) {
                log.debug("stopNotificationPlayback isPlaying(), stopping it");
                // After stopping, both sounds are loaded again and soundID and soundID2 receive
                // the new IDs that the next playback uses.
                soundPool.stop(playingSoundId);
                if(NetCabSettings.getCompanyId() == 350){
                    soundID = soundPool.load(this, R.raw.walkie, 1);
                }
                else {
                    soundID = soundPool.load(this, R.raw.ptt_release, 1);
                }
                soundID2 = soundPool.load(this, R.raw.target_second_1, 1);
                plays = false;

                AudioManager mgrAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                if(NetCabSettings.getForceSoundToMax()){
                    if (mgrAudioManager != null) {
                        Model.setVolume(mgrAudioManager
                                .getStreamMaxVolume(AudioManager.STREAM_MUSIC));

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()))
                            mgrAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Model.getVolume(),
                                    0);
                    }
                }
            }

            if (targetAcceptDialog != null && targetAcceptDialog.isShowing()) {
                targetAcceptDialog.dismiss();
                targetAcceptDialog = null;
            }

        } catch (Exception e) {
            log.error("stopNotificationPlayback exception", e);
            e.printStackTrace();
        }
    }

	@Override
	public void switchApplicationTheme() {
		// Toggles between themes 0 and 1. The choice is saved before recreate() so the new
		// activity instance can read it.
		selectedTheme = (selectedTheme + 1) % 2;
		log.info("Theme change to " + selectedTheme);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.edit().putInt("selectedTheme", selectedTheme).apply();
        recreate();
	}

	@Override
	public void onLoginSelected() {
		Log.d("AndroidTaxiActivity", "onLoginSelected()" + canCommitFragments);
		// With end-shift distance enabled, the login dialog opens only after the REST service
		// confirms the driver; the blacklisted-app check applies only in the other branch.
		if(NetCabSettings.getEnableEndShiftDialogDistance()){
			SendMessageTask task = new SendMessageTask((taximessage, response) -> {
				if (response instanceof ShiftReportDriverExistsOnVehicle) {
					new LoginDialog(AndroidTaxiActivity.this, selectedTheme, R.layout.dialog_login, false, AndroidTaxiActivity.this, (ShiftReportDriverExistsOnVehicle) response);
				} else {
					// The toast is posted to the UI thread because this callback is handled
					// outside the direct UI path.
					runOnUiThread(() -> Toast.makeText(AndroidTaxiActivity.this, "REST service isn't available.", Toast.LENGTH_LONG).show());
				}
			}, this);

			ShiftReportDriverExistsOnVehicle message = new ShiftReportDriverExistsOnVehicle();
			message.DeviceId = getAndroidId();

			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
		}
		else {
			if (!isBlacklistedAppPresent)
				new LoginDialog(this, selectedTheme, R.layout.dialog_login, false, this);
			else {
				Log.d("AndroidTaxiActivity", "Prevented user from logging in because of blacklisted apps installed: " + blacklistedAppNames);

				Toast.makeText(getApplicationContext(), getResources().getString(R.string.incompatible_apps_detected) + blacklistedAppNames, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onLoginDialogPositiveClick(String sPassword) {
		TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		String sSimSerialNumber = "";
		// The SIM serial stays empty when phone permission is missing or the platform returns
		// null.
		if (PermissionManager.checkPhonePermission() && tMgr.getSimSerialNumber() != null){
            sSimSerialNumber = tMgr.getSimSerialNumber();
        }

		// Login message format: $Z<deviceId>,<password>||<versionCode>||<mileage>||<simSerial>*.
		// This overload has no mileage, so it sends "0".
		sendMessageToServer("$Z" + getAndroidId() + "," + sPassword
				+ "||" + versionCode + "||" + "0" + "||" + sSimSerialNumber + "*");
	}

	@Override
	public void onLoginDialogPositiveClick(String sPassword, String sMileage){
		if(NetCabSettings.getEnableEndShiftDialogDistance()) {
			SendMessageTask task = new SendMessageTask((taximessage, response) -> {
				// With end-shift distance enabled, the $Z login is sent only after the REST audit
				// succeeds; on failure its error message is shown, and any other response type is
				// ignored.
				if (response instanceof ShiftReportDriverStart && ((ShiftReportDriverStart) response).AuditSuccess) {

					TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

					String sSimSerialNumber = "";
					if (PermissionManager.checkPhonePermission() && tMgr.getSimSerialNumber() != null)
						sSimSerialNumber = tMgr.getSimSerialNumber();

					sendMessageToServer("$Z" + getAndroidId() + "," + sPassword
							+ "||" + versionCode + "||" + sMileage + "||" + sSimSerialNumber + "*");
				}
				else if (response instanceof ShiftReportDriverStart){
					Toast.makeText(getApplicationContext(), ((ShiftReportDriverStart) response).ErrorMessage, Toast.LENGTH_LONG).show();
				}}, this);

			//send dialog Mileage to other API
			ShiftReportDriverStart message = new ShiftReportDriverStart();
			message.DeviceId = getAndroidId();
			message.ShiftStartMileage = sMileage;
			message.Password = sPassword;
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
		}
		else {
			TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

			String sSimSerialNumber = "";
			if (PermissionManager.checkPhonePermission() && tMgr.getSimSerialNumber() != null)
				sSimSerialNumber = tMgr.getSimSerialNumber();

			sendMessageToServer("$Z" + getAndroidId() + "," + sPassword
							+ "||" + versionCode + "||" + sMileage + "||" + sSimSerialNumber + "*");
		}
	}

	@Override
	public void onTargetAcceptedSelected() {
		onTargetAcceptedSelected(0);
	}


	@Override
	public void onTargetAcceptedSelected(final int time) {
		if(!NetCabSettings.getEnableAcceptTargetDialog()){
			acceptTarget(time);	
		}else{
			String address = "", message="";
			// This local hides the target field; it is the most recently added job, or null when
			// there are none.
			Target target = null;

			if(Model.getMyJobsCount()>0)
				target = Model.getMyJobsAtPosition(Model.getMyJobsCount()-1);

			if(target!=null)
				address = target.getAddress();

			message = "";
			if(address!=null && address.length()>0){
				message += String.format(Locale.UK, getResources().getString(R.string.acceptTargetDialogMessagePartOne), "<h3>"+address+"</h3>");
			}

			// A time of 0 (the no-argument overload) leaves the estimated-time part out of the
			// message.
			if(time>0){
				// Html.fromHtml collapses this newline; the <h3> blocks provide the visible
				// separation.
				message += '\n';
				message += String.format(Locale.UK, getResources().getString(R.string.acceptTargetDialogMessagePartTwo), "<h3>"+time+"</h3>");
			}


			targetAcceptDialog = new AlertDialog.Builder(this, AndroidTaxiActivity.selectedTheme)
					.setPositiveButton(getResources()
									.getString(R.string.acceptText),
							(dialog, which) -> acceptTarget(time))
					.setNegativeButton(getResources()
									.getString(R.string.refuseText),
							(dialog, which) -> { })
					.setMessage(Html.fromHtml(message))
					.setTitle(
							getResources().getString(
									R.string.acceptTargetDialogTitle)).create();
			targetAcceptDialog.show();
		}
	}

	// Sends $LY to accept an auction, either directly or after a confirmation dialog whose cancel
	// button sends $LN and deselects the auction.
	private void acceptAuction(final long auctionId, final int time){
		final SharedPreferences preferences = android.preference.PreferenceManager
				.getDefaultSharedPreferences(this);
		// Without the confirm-dialog preference, the auction is accepted at once; company 370
		// always gets the confirmation dialog.
		if(!preferences.getBoolean("auction_accept_confirm_dialog_enabled", false)
				&& NetCabSettings.getCompanyId()!=370){

			sendMessageToServer("$LY" + getAndroidId() + "||" + auctionId + "||" + time + "*");
		}
		else{
			Auction auction = Model.getAuction(auctionId);
			String address = "", message="";

			if(auction!=null)
				address = auction.getAddress();

			message = "";
			if(address!=null && address.length()>0){
				message += String.format(Locale.UK, getResources().getString(R.string.acceptTargetDialogMessagePartOne), "<h3>"+address+"</h3>");
			}

			if(time>0){
				message += '\n';
				message += String.format(Locale.UK, getResources().getString(R.string.acceptTargetDialogMessagePartTwo), "<h3>"+time+"</h3>");
			}


			auctionAcceptDialog = new AlertDialog.Builder(this, AndroidTaxiActivity.selectedTheme)
					.setPositiveButton(getResources()
									.getString(R.string.btnAccept),
							(dialog, which) -> {
								sendMessageToServer("$LY" + getAndroidId() + "||" + auctionId + "||" + time + "*");
							})
					.setNegativeButton(getResources()
									.getString(R.string.btnCancel),
							(dialog, which) -> {
								if(auction!=null)
                                    auction.setSelected(false);

								sendMessageToServer("$LN" + getAndroidId() + "||" + auctionId + "||" + time + "*");
								((IAuctionDialog) auctionDialog).auctionStatusChanged();
							})
					.setMessage(Html.fromHtml(message))
					.setTitle(
							getResources().getString(
									R.string.acceptTargetDialogTitle)).create();
            // The text sizes are set in the show listener because findViewById on an AlertDialog
            // finds these views only once it is shown.
            if(NetCabSettings.getCompanyId() == 815){
            auctionAcceptDialog.setOnShowListener(dialogInterface -> {

                TextView messageText = (TextView) auctionAcceptDialog.findViewById(android.R.id.message);
                messageText.setTextSize(32);
                TextView title = (TextView) auctionAcceptDialog.findViewById(R.id.alertTitle);
                title.setTextSize(32);
            });
            }
            this.auctionAcceptDialog.show();
            // Recorded only when the confirmation dialog is shown, not on the direct-accept path.
            lastAuctionAcceptId = auctionId;
		}
	}

	// Stores the pickup estimate, sends $Y, silences the notification and stops the acceptance
	// timer thread.
	private void acceptTarget(int time) {
        estimatedPickupTime = time;
        log.info("User accepting target. Time is " + time);
        sendMessageToServer("$Y" + getAndroidId() + "*");
		// Must be cleared before stopNotificationPlayback(), which returns early while this flag
		// is set.
		shouldTargetAcceptanceSoundPlay = false;
		stopNotificationPlayback();
		if(NetCabSettings.getReopenAuctionDialogOnTargetRefused())
			setKeepAuctionDialogOpen(false);

		// Interrupting the acceptance thread ends its countdown once the target is accepted.
		if(thTargetAcceptance!=null) {
			log.info("onTargetAcceptedSelected(int time) --> thTargetAcceptance.interrupt();");
			thTargetAcceptance.interrupt();
		}
	}

	@Override
	public void onTargetRefusedSelected() {
		log.info("User refusing target.");
		// Only clears the flag here; the looping sound keeps playing until
		// stopNotificationPlayback() runs.
		shouldTargetAcceptanceSoundPlay = false;
		sendMessageToServer("$N" + getAndroidId() + "*");

		reopenAuctionListDialog();
	}

	@Override
	public void onNoTargetSelected() {
		showNoCustomerDialog();
	}

	@Override
	public void onCustomerHandledSelected() {
		showCustomerHandledDialog();
	}

	@Override
	public void onLogoutSelected() {
		showLogoutDialog();
	}

	@Override
	public void onDrivingScreenSelected(){
		// Removing first keeps at most one inactivity timeout pending, so each call restarts the
		// full 7 s.
		trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
		trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
	}

	@Override
	public void onAdvertSelected() {
		// Touching the advert counts as activity: it resets the inactive state, restarts the
		// timeout and refreshes the UI at once.
		userInactive = false;
		trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
		trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
		updateUI();
	}
}
