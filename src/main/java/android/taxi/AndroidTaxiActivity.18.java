package android.taxi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.taxi.dialog.BreakdownDialog;
import android.taxi.dialog.CabOrderDialog;
import android.taxi.dialog.CancelCustomerDialog;
import android.taxi.dialog.ConfirmPaymentDialog;
import android.taxi.dialog.ContactListArrayAdapter;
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
import android.taxi.dialog.TaxiDialog.TaxiDialogType;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.ContactInfo;
import android.taxi.model.Model;
import android.taxi.model.Model.DriverState;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.protocol.DriverCommunicationProtocolMessage.DCPMDriverMapDataRequest;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class AndroidTaxiActivity extends AppCompatActivity implements CancelCustomerDialog.CancelCustomerDialogListener,
		CustomerHandledDialog.CustomerHandledDialogListener, LoginDialog.LoginDialogListener,
		NoCustomerDialog.NoCustomerDialogListener, BreakdownDialog.BreakdownDialogListener, AdvertisementFragmentInterface,
		LoginFragment.LoginFragmentInterface, TargetPendingFragment.TargetPendingFragmentInterface,
		DrivingToTargetFragment.DrivingToTargetInterface, AvailableFragmentInterface, DrivingFragmentInterface,
		LogoutDialog.LogoutDialogListener, DownloadVersionUpgradeInterface, GpsOffFragment.GPSOffInterface,
		BluetoothConnectingFragment.BluetoothFragmentInterface, TargetAcceptanceTimer.TargetAcceptanceTimerListener,
		UpdateMonitoring.UpdateMonitoringListener, Model.ModelInterface, AuctionArrayInterface, AuctionDetailInterface,
		HandlePhonecall.HandlePhonecallInterface, CabOrderDialog.CabOrderDialogListener,
		DriverArrayAdapter.DriverArrayAdapterInterface, FragmentActionBarTop.ActionBarFragmentInterface,
		MasterDialog.MasterDialogListener, SOSClearDialog.SOSClearDialogListener, JobDeleteDialog.JobDeleteDialogListener,
		StartPauseDialog.StartPauseDialogListener, EndPauseDialog.EndPauseDialogListener,
		OnPauseFragment.OnPauseFragmentInterface, EndRideDialog.EndRideDialogListener,
		JobAcceptDialog.JobAcceptDialogListener, CallCenterTabFragment.HandleCallCenterTabFragment,
		SendLogZip.OnSendLogZipListener, MapFragment.MapFragmentInterface, FiscalUnlockDialog.FiscalUnlockDialogListener,
		DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface,
		ConfirmPaymentDialog.ConfirmPaymentDialogListener, ActivityInterface {

	private static final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);

	// Static, so dialogs and alerts everywhere use the theme last stored here.
	public static int selectedTheme;

	private TaxiDialog currentShowingDialog = null;

	Messenger mService = null;
	// Handed to the service as replyTo on every outgoing message so replies reach IncomingHandler.
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	private String unitId;
	private Target target = null;

	private DrivingMultipleCustomersFragment drivingMultipleCustomersFragment;

	private MenuItem menuStatusBattery, menuStatusConnection, menuStatusGps, menuStatusImr, menuStatusTaximeter;

	private GridView contactListGridView;
	private ContactListArrayAdapter contactListArray;
	private ProgressBar contactListProgressBar;

	public static PowerManager.WakeLock fullWakeLock, partialWakeLock;

	private TextToSpeech tts;

	private AudioPlayer standLostSoundPlayer;

	public void showContactListDialog(final String contactListString) {
		final List<ContactInfo> items = new ArrayList<>();

		// Entries are separated by "||" and first and last name by "&&". For example, "A&&B||C&&D"
		// yields two contacts, A B and C D. An entry without "&&", including an empty input
		// string, throws ArrayIndexOutOfBoundsException at index 1.
		final String[] contactItems = contactListString.split("\\|\\|");

		if (contactListProgressBar != null) {
			contactListProgressBar.setVisibility(ProgressBar.GONE);
		}

		if (contactListGridView != null && contactListArray != null) {
			contactListGridView.setAdapter(contactListArray);
		}

		for (final String contactItem : contactItems) {
			final String[] stringFirstAndLastName = contactItem.split("&&");

			final ContactInfo cI = new ContactInfo(stringFirstAndLastName[0], stringFirstAndLastName[1]);
			items.add(cI);
		}

		// A new adapter is built on every call, so any adapter attached above is replaced. The new
		// one is attached only when both the grid and the progress bar exist.
		contactListArray = new ContactListArrayAdapter(this, R.layout.popup_contact_list_item, items);

		if (contactListGridView != null && contactListProgressBar != null) {
			contactListProgressBar.setVisibility(ProgressBar.GONE);
			contactListGridView.setAdapter(contactListArray);

			contactListArray.notifyDataSetChanged();
		}
	}

	@Override
	public void noMasterPresent() {
		// Only a driver who is logged in and not unavailable is warned, and only when mobile
		// dispatch is enabled.
		if (Model.getDriverState() != DriverState.LoggedOut && Model.getDriverState() != DriverState.Unavailable) {
			if (NetCabSettings.getMobileDispatch()) {
				// A new player is created for each warning, so back-to-back calls can overlap.
				AudioPlayer audioPlayer = new AudioPlayer();
				audioPlayer.play(this, R.raw.no_master);
				Toast.makeText(this, "Kein Leitwagen vorhanden!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void showShiftReportConfirmationDialog() {
		currentShowingDialog = new TaxiDialog(AndroidTaxiActivity.this, selectedTheme, R.layout.popup_shift_report_confirmation, true,
				TaxiDialogType.ShiftReport);

		currentShowingDialog.setCanceledOnTouchOutside(true);

		final Display display = getWindowManager().getDefaultDisplay();
		final WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();

		// The dialog takes 70 % of the display width. For example, a 1280 px wide display gives
		// 896 px.
		wmlp.width = (int) (display.getWidth() * 0.70);
		wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The background behind the dialog is dimmed to 70 %.
		wmlp.dimAmount = 0.7f;

		currentShowingDialog.getWindow().setAttributes(wmlp);
	}

	@Override
	public void onDrivingFareReport() {
		this.onTaxiFare();
	}

	public static void toast(final String message, final Context context) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSendLogToDropBox(final String[] log) {
		new SendLogZip(this).execute(log);
	}

	@Override
	public void onNewJobReceived() {
		log.debug("onNewJobReceived()");

		// With no jobs, target keeps whatever it held before, so an earlier target can trigger the
		// notification and speech again.
		if (Model.getMyJobsCount() > 0) {
			target = Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);
		}

		if (target != null) {
			startNotificationPlayback();

			updateUI();

			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tts_switch", false)) {
				// Rate and pitch are stored as percentages. A stored 150 becomes 1.5f, and the
				// default of 100 gives normal speed.
				tts.setSpeechRate(PreferenceManager.getDefaultSharedPreferences(this).getInt("tts_speech_rate", 100) / 100.0f);
				tts.setPitch(PreferenceManager.getDefaultSharedPreferences(this).getInt("tts_speech_pitch", 100) / 100.0f);

				// QUEUE_FLUSH drops any address still being spoken, so only the newest job is read
				// out.
				tts.speak(target.getAddress().toLowerCase(), TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}

	@Override
	public void onJobListUpdated() {
		updateUI();

		if (drivingMultipleCustomersFragment != null && drivingMultipleCustomersFragment.isVisible()) {
			drivingMultipleCustomersFragment.refreshView();
		}
	}

	@Override
	public void onDriverAtLocationClicked() {
		// The server frame is "$TT", then the device id, ended by "*".
		this.sendMessageToServer("$TT" + getAndroidId() + "*");
	}

	private void addLog(final String string) {
		TaxiMeterInterface.log("AndroidTaxiActivity; " + string);
	}

	private void showHideButtons(final Menu menu) {
		// A null menu is ignored. Each item below is also null-checked, so a menu layout lacking
		// an id simply skips it.
		if (menu == null) {
			return;
		}

		if (menu.findItem(R.id.action_change_theme) != null) {
			menu.findItem(R.id.action_change_theme).setVisible(NetCabSettings.getEnableThemeChange());
		}

		// Items that depend on an active shift are hidden while the driver is logged out or
		// unavailable, whatever the settings say.
		if (Model.getDriverState() != DriverState.LoggedOut && Model.getDriverState() != DriverState.Unavailable) {
			if (menu.findItem(R.id.action_panic) != null) {
				menu.findItem(R.id.action_panic).setVisible(NetCabSettings.getEnablePanicButton() && !Model.getPanicState());
			}

			if (menu.findItem(R.id.action_stand_info) != null) {
				menu.findItem(R.id.action_stand_info).setVisible(NetCabSettings.getEnableStandInfoList());
			}

			if (menu.findItem(R.id.action_trip_info) != null) {
				menu.findItem(R.id.action_trip_info).setVisible(NetCabSettings.getEnableTripInfo());
			}

			if (menu.findItem(R.id.action_zone_info) != null) {
				menu.findItem(R.id.action_zone_info).setVisible(NetCabSettings.getEnableZoneInfoList());
			}

			if (menu.findItem(R.id.action_fuel_report) != null) {
				menu.findItem(R.id.action_fuel_report).setVisible(NetCabSettings.getEnableFuelReport());
			}

			if (menu.findItem(R.id.action_last_orders_list) != null) {
				menu.findItem(R.id.action_last_orders_list).setVisible(NetCabSettings.getEnableLastOrdersList());
			}

			if (menu.findItem(R.id.action_auction_list) != null) {
				menu.findItem(R.id.action_auction_list).setVisible(NetCabSettings.getEnableAuction());
			}

			if (menu.findItem(R.id.action_message_to_call_center) != null) {
				menu.findItem(R.id.action_message_to_call_center)
						.setVisible(NetCabSettings.getEnableSmsToCallCenter() || NetCabSettings.getEnableSmsToClient());
			}

			if (menu.findItem(R.id.action_dispatch_type_settings) != null) {
				menu.findItem(R.id.action_dispatch_type_settings).setVisible(NetCabSettings.getEnableDriverDispatchTypeChanging());
			}

			if (menu.findItem(R.id.action_map_driver_info) != null) {
				menu.findItem(R.id.action_map_driver_info).setVisible(NetCabSettings.getEnableDriverInfoMap());
			}

			if (menu.findItem(R.id.action_driver_categories_settings) != null) {
				menu.findItem(R.id.action_driver_categories_settings).setVisible(NetCabSettings.getEnableDriverCategoriesSettings());
			}
		} else {
			if (menu.findItem(R.id.action_panic) != null) {
				menu.findItem(R.id.action_panic).setVisible(false);
			}

			if (menu.findItem(R.id.action_stand_info) != null) {
				menu.findItem(R.id.action_stand_info).setVisible(false);
			}

			if (menu.findItem(R.id.action_trip_info) != null) {
				menu.findItem(R.id.action_trip_info).setVisible(false);
			}

			if (menu.findItem(R.id.action_zone_info) != null) {
				menu.findItem(R.id.action_zone_info).setVisible(false);
			}

			if (menu.findItem(R.id.action_fuel_report) != null) {
				menu.findItem(R.id.action_fuel_report).setVisible(false);
			}

			if (menu.findItem(R.id.action_last_orders_list) != null) {
				menu.findItem(R.id.action_last_orders_list).setVisible(false);
			}

			if (menu.findItem(R.id.action_auction_list) != null) {
				menu.findItem(R.id.action_auction_list).setVisible(false);
			}

			if (menu.findItem(R.id.action_message_to_call_center) != null) {
				menu.findItem(R.id.action_message_to_call_center).setVisible(false);
			}

			if (menu.findItem(R.id.action_dispatch_type_settings) != null) {
				menu.findItem(R.id.action_dispatch_type_settings).setVisible(false);
			}

			if (menu.findItem(R.id.action_map_driver_info) != null) {
				menu.findItem(R.id.action_map_driver_info).setVisible(false);
			}

			if (menu.findItem(R.id.action_driver_categories_settings) != null) {
				menu.findItem(R.id.action_driver_categories_settings).setVisible(false);
			}
		}

		if (menu.findItem(R.id.action_driver_info) != null) {
			menu.findItem(R.id.action_driver_info).setVisible(NetCabSettings.getEnableDriverList());
		}

		if (menu.findItem(R.id.action_trigger_gsm_call) != null) {
			menu.findItem(R.id.action_trigger_gsm_call).setVisible(NetCabSettings.getEnableCallButton());
		}

		if (menu.findItem(R.id.action_bar_add_job_manual) != null) {
			menu.findItem(R.id.action_bar_add_job_manual).setVisible(NetCabSettings.getEnablePredifinedTargetList());
		}

		if (menu.findItem(R.id.action_map_custom) != null) {
			menu.findItem(R.id.action_map_custom).setVisible(NetCabSettings.getEnableNavigation());
		}

		if (menu.findItem(R.id.action_help) != null) {
			menu.findItem(R.id.action_help).setVisible(NetCabSettings.getEnableHelp());
		}

		if (menu.findItem(R.id.action_invoice) != null) {
			// The invoice entry needs all four conditions: the setting, a fiscal register, a
			// product list, and at least one product.
			menu.findItem(R.id.action_invoice).setVisible(
					NetCabSettings.getEnableFiscalRegister() && Model.getFiscalRegister() != null && Model.getProductList() != null
							&& Model.getProductList().size() > 0);
		}

		if (menu.findItem(R.id.action_communication) != null) {
			// These parent items take their visibility from children set earlier in this method,
			// so they must stay after those assignments.
			menu.findItem(R.id.action_communication).setVisible(menu.findItem(R.id.action_trigger_gsm_call).isVisible());
		}

		if (menu.findItem(R.id.action_information) != null) {
			menu.findItem(R.id.action_information)
					.setVisible(menu.findItem(R.id.action_driver_info).isVisible() || menu.findItem(R.id.action_map_driver_info).isVisible()
							|| menu.findItem(R.id.action_trip_info).isVisible() || menu.findItem(R.id.action_fuel_report).isVisible());
		}

		// The push-to-talk action and the status icon appear or disappear together with the IMR
		// setting.
		if (NetCabSettings.getEnableImr()) {
			if (menu.findItem(R.id.action_ptt) != null) {
				menu.findItem(R.id.action_ptt).setVisible(true);
			}

			if (menu.findItem(R.id.status_imr) != null) {
				menu.findItem(R.id.status_imr).setVisible(true);
			}
		} else {
			if (menu.findItem(R.id.action_ptt) != null) {
				menu.findItem(R.id.action_ptt).setVisible(false);
			}

			if (menu.findItem(R.id.action_ptt) != null) {
				menu.findItem(R.id.action_ptt).setVisible(false);
			}

			if (menu.findItem(R.id.status_imr) != null) {
				menu.findItem(R.id.status_imr).setVisible(false);
			}
		}

		// Status items are looked up once and then cached. Later calls keep the first references
		// even if a different menu is passed.
		menuStatusBattery = menuStatusBattery == null ? menu.findItem(R.id.status_battery) : menuStatusBattery;
		menuStatusConnection = menuStatusConnection == null ? menu.findItem(R.id.status_connection) : menuStatusConnection;
		menuStatusGps = menuStatusGps == null ? menu.findItem(R.id.status_gps) : menuStatusGps;

		menuStatusImr = menuStatusImr == null ? menu.findItem(R.id.status_imr) : menuStatusImr;
		menuStatusTaximeter = menuStatusTaximeter == null ? menu.findItem(R.id.status_taximeter) : menuStatusTaximeter;

		if (menu.findItem(R.id.action_ready2wash) != null) {
			// Ready2Wash needs both the setting and a driver who is neither logged out nor
			// unavailable.
			menu.findItem(R.id.action_ready2wash).setVisible(NetCabSettings.getEnableReady2Wash()
					&& (Model.getDriverState() != DriverState.LoggedOut && Model.getDriverState() != DriverState.Unavailable));
		}
	}

	private void wakeScreen(final boolean bringToFront)
	{
		try {
			if (fullWakeLock != null) {
				// The keyguard is disabled before the lock is acquired, so the activity can appear
				// over the lock screen.
				final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				final KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("TAG");
				lock.disableKeyguard();

				// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. The 30 000 ms timeout
				// (1000 * 30) caps the hold if the release below is never reached.
				fullWakeLock.acquire(1000 * 30);

				log.info("WakeLock fullWakeLock with bringToFront=[" + bringToFront + "] acquired");

				if (bringToFront) {
					final Intent intent = new Intent(this, AndroidTaxiActivity.class);
					// NEW_TASK is required here because the start can come while the activity is
					// not in front.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(intent);
				}

				fullWakeLock.release();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	protected void createWakeLocks() {
		final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		fullWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "android.taxi:WakeLock - FULL WAKE LOCK");

		partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "android.taxi:WakeLock - PARTIAL WAKE LOCK");

		log.info("WakeLock fullWakeLock created, partialWakeLock created");
	}

	private void tryReleaseWakeLocks() {
		// isHeld is checked first because releasing a lock that is not held throws a
		// RuntimeException.
		if (fullWakeLock != null && fullWakeLock.isHeld()) {
			fullWakeLock.release();
		}

		if (partialWakeLock != null && partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}
	}

	@Override
	public void muteIMR()
	{
		// The model is updated before the service is told. If send fails, the local mute state is
		// kept anyway.
		Model.muteIMR();

		Message msg = Message.obtain(null, 34);
		// replyTo lets the service answer through IncomingHandler.
		msg.replyTo = mMessenger;

		try {
			mService.send(msg);
		} catch (final RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unmuteIMR()
	{
		Model.unmuteIMR();

		// Unlike the other mute messages, this one also carries arg1 = 1 and the unit id as obj.
		Message msg = Message.obtain(null, 10, 1, 0, unitId);
		msg.replyTo = mMessenger;

		try {
			mService.send(msg);
		} catch (final RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void muteSIP() {
		Model.muteSIP();

		final Message msg = Message.obtain(null, 33);
		msg.replyTo = mMessenger;

		try {
			mService.send(msg);
		} catch (final RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unmuteSIP() {
		Model.unmuteSIP();

		final Message msg = Message.obtain(null, 35);
		msg.replyTo = mMessenger;

		try {
			mService.send(msg);
		} catch (final RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestMapData() {
		DriverCommunicationProtocolMessage dcpm = new DriverCommunicationProtocolMessage("", "");
		// The request carries only the device id and is sent to the server as JSON.
		DCPMDriverMapDataRequest req = dcpm.new DCPMDriverMapDataRequest(getAndroidId());

		sendMessageToServer(req.jsonToSend());
	}

	@Override
	public void onCloseMapData() {
		showAvailableFragment();
	}

	private void playStandLostSound() {
		if (standLostSoundPlayer == null) {
			standLostSoundPlayer = new AudioPlayer();
		}

		// A sound that is still playing is not restarted, so repeated calls neither stack sounds
		// nor open extra dialogs.
		if (!standLostSoundPlayer.isPlaying()) {
			// When the preference is unset, -1 is passed to the player as the loop amount.
			final int loopAmount = PreferenceManager.getDefaultSharedPreferences(this).getInt("notifications_stand_position_lost_amount", -1);
			standLostSoundPlayer.play(this, R.raw.stand_lost_notification, loopAmount);

			// The dialog is posted to the UI thread so this method can also be called from other
			// threads.
			AndroidTaxiActivity.this.runOnUiThread(() -> {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(AndroidTaxiActivity.this, AndroidTaxiActivity.selectedTheme);

				alertDialog.setTitle(getResources().getString(R.string.dialog_warning_title))
						.setMessage(getResources().getString(R.string.pref_title_stand_lost_notifications))
						.setNeutralButton(getResources().getString(R.string.exit), (dialog, which) -> {
							dialog.dismiss();
						}).show();
			});
		}
	}
}
