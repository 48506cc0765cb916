package android.taxi;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.taxi.database.DataManager;
import android.taxi.dialog.BreakdownDialog;
import android.taxi.dialog.CabOrderDialog;
import android.taxi.dialog.CallHistoryArrayAdapter;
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
import android.taxi.dialog.LastOrdersDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.LogoutDialog;
import android.taxi.dialog.MasterDialog;
import android.taxi.dialog.NoCustomerDialog;
import android.taxi.dialog.SOSClearDialog;
import android.taxi.dialog.SettingsDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.dialog.TaxiDialog;
import android.taxi.dialog.TripArrayAdapter;
import android.taxi.dialog.ZoneArrayAdapter;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.ContactInfo;
import android.taxi.model.LastOrder;
import android.taxi.model.Model;
import android.taxi.model.ZoneStatus;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.permission.PermissionManager;
import android.taxi.service.NetCabService;
import android.taxi.service.VoiceCommandService;
import android.taxi.taxilibrary.Stand;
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
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidTaxiActivity extends AppCompatActivity implements
		CancelCustomerDialog.CancelCustomerDialogListener,
		CustomerHandledDialog.CustomerHandledDialogListener,
		LoginDialog.LoginDialogListener, NoCustomerDialog.NoCustomerDialogListener,
		BreakdownDialog.BreakdownDialogListener,
		AdvertisementFragmentInterface,
		LoginFragment.LoginFragmentInterface, TargetPendingFragment.TargetPendingFragmentInterface,
		DrivingToTargetFragment.DrivingToTargetInterface, AvailableFragmentInterface,
		DrivingFragmentInterface, LogoutDialog.LogoutDialogListener,
		DownloadVersionUpgradeInterface, GpsOffFragment.GPSOffInterface,
		BluetoothConnectingFragment.BluetoothFragmentInterface, TargetAcceptanceTimer.TargetAcceptanceTimerListener,
		UpdateMonitoring.UpdateMonitoringListener, Model.ModelInterface, AuctionArrayInterface,
		AuctionDetailInterface, HandlePhonecall.HandlePhonecallInterface, CabOrderDialog.CabOrderDialogListener,
		DriverArrayAdapter.DriverArrayAdapterInterface, FragmentActionBarTop.ActionBarFragmentInterface,
		MasterDialog.MasterDialogListener, SOSClearDialog.SOSClearDialogListener,
		JobDeleteDialog.JobDeleteDialogListener, StartPauseDialog.StartPauseDialogListener,
		EndPauseDialog.EndPauseDialogListener, OnPauseFragment.OnPauseFragmentInterface,
		EndRideDialog.EndRideDialogListener, JobAcceptDialog.JobAcceptDialogListener,
		CallCenterTabFragment.HandleCallCenterTabFragment, SendLogZip.OnSendLogZipListener,
		MapFragment.MapFragmentInterface, FiscalUnlockDialog.FiscalUnlockDialogListener,
		DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface,
		ConfirmPaymentDialog.ConfirmPaymentDialogListener, ActivityInterface {

	// This flag is static, so it is shared by all instances. It is set back to true in onStart,
	// onResume and onPostResume, and it gates showing dialog fragments.
	public static boolean canCommitFragments = true;
	private static final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);

	private DataManager dataManager;
	public static int selectedTheme;

	Dialog dialog;

	private SettingsDialog settingsDialog = null;

	private GridView zoneInformationGridView;
	private ProgressBar zoneInformationProgressBar;
	private ZoneArrayAdapter standArray;
	private GridView standInformationGridView;
	private ProgressBar standInformationProgressBar;
	private GridView driverInformationGridView;
	private ProgressBar driverInformationProgressBar;
	private TextView tvDriverActive;

	private TextView tvTotalFare;
	private TextView tvSumTotal;
	private TextView tvTotalFareCurrency;
	private GridView tripInformationGridView;
	private ProgressBar tripInformationProgressBar;

	private LastOrdersArrayAdapter lastOrdersArray;
	private ListView lastOrdersListView;
	private ProgressBar lastOrdersProgressBar;
	private CallCenterPagerAdapter mCallCenterPagerAdapter;

	private ListView callHistoryListView;
	private ProgressBar callHistoryProgressBar;

	private TaxiDialog currentShowingDialog = null;

	Messenger mService = null;
	final Messenger mMessenger = new Messenger(new AndroidTaxiActivity.IncomingHandler());
	private Handler updateLastOrdersHandler = new Handler();
	private Handler updateStandsHandler = new Handler();
	private boolean shouldLastOrdersRefresh;
	// Last orders are requested with this type until the dialog chooses another.
	private String lastOrdersRequestType = "ONLY_MINE";
	private int mBindFlag;

	public void showZoneInformationDialog(String jsonString) {

		List<ZoneStatus> zones = new ArrayList<>();
		ZoneStatus zone;
		// Records are separated by "||" and fields by "&&". A record with four or more fields
		// keeps field 3, and a shorter one gets -1 there; i is the record's position in the
		// response. Example: "A&&2&&5&&1||B&&0&&3" gives A(2,5,1,index 0) and B(0,3,-1,index 1).
		// Every record needs at least three fields with numeric fields 1 and 2, or parsing throws.
		String str[] = jsonString.split("\\|\\|");
		int i = 0;
		for (String item : str) {
			String str2[] = item.split("&&");
			if (str2.length > 3) {
				zone = new ZoneStatus(str2[0],
						Integer.parseInt(str2[1]),
						Integer.parseInt(str2[2]),
						Integer.parseInt(str2[3]),
						i);
				zones.add(zone);
			} else {
				zone = new ZoneStatus(str2[0],
						Integer.parseInt(str2[1]),
						Integer.parseInt(str2[2]),
						-1,
						i);
				zones.add(zone);
			}
			i++;
		}
		dataManager.insertOrIgnoreZoneList(zones);

		ZoneArrayAdapter adapter;

		if (NetCabSettings.getUseShortZoneInfoList()) {
			adapter = new ZoneArrayAdapter(this, R.layout.zone_information_list_item, zones, 4);
		} else {
			adapter = new ZoneArrayAdapter(this, R.layout.zone_information_list_item, zones, 3);
		}

		if (zoneInformationProgressBar != null) {
			zoneInformationProgressBar.setVisibility(View.GONE);
		}
		Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		GridLayoutAnimationController controller = new GridLayoutAnimationController(animation, .05f, .1f);

		if (zoneInformationGridView != null) {
			zoneInformationGridView.setLayoutAnimation(controller);
			zoneInformationGridView.setAdapter(adapter);
		}
	}

	private void showTripInformationDialog(String jsonString) {

		List<String[]> oList = new ArrayList<>();
		int totalFare = 0;
		String str[] = jsonString.split("\\|\\|");

		// Splitting an empty response yields one empty string, so this is the "no trips" case. The
		// grid is left as it was and the total shows 0.
		if (str[0].length() > 0) {
			for (String item : str) {

				String str2[] = item.split("&&");
				oList.add(str2);

				try {
					Log.d("AndroidTaxiActivity", str2[1]);
					// A decimal comma is turned into a dot before parsing. The compound assignment
					// narrows the sum back to int after each addition: "12,50" then "7,80" stores
					// 12 and then 19.
					totalFare += Float.parseFloat(str2[1].replace(",", "."));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			TripArrayAdapter adapter = new TripArrayAdapter(this, R.layout.trip_information_list_item, oList);

			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			GridLayoutAnimationController controller = new GridLayoutAnimationController(animation, .05f, .1f);

			if (tripInformationGridView != null) {
				tripInformationGridView.setLayoutAnimation(controller);
				tripInformationGridView.setAdapter(adapter);
			}
		}

		if (tripInformationProgressBar != null) {
			tripInformationProgressBar.setVisibility(View.GONE);
		}
		// Unlike the grid and progress bar, the total views are not null-checked, so they must
		// already be bound when this runs.
		tvTotalFare.setText(String.format(Locale.UK, "%d", totalFare));
		tvTotalFare.setVisibility(View.VISIBLE);
		tvTotalFareCurrency.setText(NetCabSettings.getCurrency());
		tvTotalFareCurrency.setVisibility(View.VISIBLE);
	}

	public void showLastOrdersDialog(List<LastOrder> lastOrdersList) {

		if (lastOrdersArray == null) {
			lastOrdersArray = new LastOrdersArrayAdapter(this, lastOrdersList);
		} else {
			lastOrdersArray.updateOrders(lastOrdersList);
		}
		if (lastOrdersProgressBar != null) {
			lastOrdersProgressBar.setVisibility(View.GONE);
		}
		if (lastOrdersListView != null) {
			if (lastOrdersListView.getAdapter() == null) {
				lastOrdersListView.setAdapter(lastOrdersArray);
			} else {
				lastOrdersArray.notifyDataSetChanged();
			}
		}

		if (NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
			double totalFare = 0;
			for (LastOrder item : lastOrdersList) {
				if(item.getPurchaseOrder() != null && !item.getPurchaseOrder().equals("")) {
					// Null or empty purchase orders are skipped and decimal commas are turned into
					// dots. For example, "12,50" and "3" give "15.50", and Locale.UK keeps the dot
					// in the output.
					totalFare += Double.valueOf(item.getPurchaseOrder().replaceAll(",", "."));
				}
			}

			tvSumTotal.setText(String.format(Locale.UK, "%.2f", totalFare));
		}
		// mCallCenterPagerAdapter must be set before the first response arrives.
		mCallCenterPagerAdapter.setLastOrdersArrayAdapter(lastOrdersArray);
		// Every call schedules another refresh 15 seconds later, so the refresh runs for as long
		// as responses keep arriving.
		updateLastOrdersHandler.postDelayed(updateLastOrdersRunnable, 15000);
	}

	public void showNewLastOrdersDialog(List<LastOrder> lastOrdersList) {

		// When a last-orders dialog is already open, it is updated in place rather than opened a
		// second time.
		if (currentShowingDialog != null && currentShowingDialog.dialogType == TaxiDialog.TaxiDialogType.LastOrders) {
			((LastOrdersDialog)currentShowingDialog).updateOrders(lastOrdersList);
		} else {
			LastOrdersDialog dialog = new LastOrdersDialog(this, selectedTheme, lastOrdersList,
					requestType -> {
						lastOrdersRequestType = requestType;
						updateLastOrdersHandler.removeCallbacks(updateLastOrdersRunnable);
						requestLastOrders();
					});
			// Dismissing the dialog stops the refresh and clears currentShowingDialog, so
			// onConfigurationChanged will not reopen it.
			dialog.setOnDismissListener(dialog1 -> {
				shouldLastOrdersRefresh = false;
				currentShowingDialog = null;
				updateLastOrdersHandler.removeCallbacks(updateLastOrdersRunnable);
			});
			shouldLastOrdersRefresh = true;
			currentShowingDialog = dialog;
		}
		// This posts in both branches. postDelayed does not replace an earlier pending post of the
		// same runnable, so only removeCallbacks stops the refresh.
		updateLastOrdersHandler.postDelayed(updateLastOrdersRunnable, 15000);
	}

	public void showCallHistoryDialog(String jsonResponse) {

		List<ContactInfo> contacts = new ArrayList<>();

		String[] callHistory = jsonResponse.split("\\|\\|");
		for (String contact : callHistory) {
			String[] split = contact.split("&&");
			// Fields are passed to ContactInfo in the order 3, 0, 2, 1. Every record, including an
			// empty response, must carry at least four fields or indexing throws.
			contacts.add(new ContactInfo(split[3], split[0], split[2], split[1]));
		}

		CallHistoryArrayAdapter adapter = new CallHistoryArrayAdapter(this,
				R.layout.popup_call_history_list_item, contacts);

		if (callHistoryProgressBar != null) {
			callHistoryProgressBar.setVisibility(View.GONE);
		}
		if (callHistoryListView != null) {
			callHistoryListView.setAdapter(adapter);
		}
	}

	public void showStandInformationDialog(String jsonString) {

		List<ZoneStatus> stands = new ArrayList<>();
		ZoneStatus zone;
		String str[] = jsonString.split("\\|\\|");
		for (String item : str) {
			String str2[] = item.split("&&");
			// A record with more than two fields reads fields 2 and 3, so it must have at least
			// four. A record with exactly two fields gets 0L. Records with one field, including an
			// empty response, are skipped.
			if (str2.length > 2) {
				zone = new ZoneStatus(str2[0],
						Integer.parseInt(str2[1]), 0,
						-1, Integer.parseInt(str2[3]), str2[2]);
				stands.add(zone);
			} else if(str2.length == 2){
				zone = new ZoneStatus(str2[0],
						Integer.parseInt(str2[1]), 0,
						-1, 0L);
				stands.add(zone);
			}
		}

		if (NetCabSettings.getCompanyId() == 815) {
			// order the stands by distance from the current location
			ArrayList<Stand> newStand = Stand.getNearestStands(NetCabService.getCurrentLocation(), "", Integer.MAX_VALUE);
			List<ZoneStatus> sortedStands = new ArrayList<>();
			// Stands keep the order returned by Stand.getNearestStands, and passing
			// Integer.MAX_VALUE asks it for all of them. A stand from the response whose id is not
			// in that list is dropped.
			for(int i = 0; i < newStand.size(); i++) {
				for(int j = 0; j < stands.size(); j++){
					if(newStand.get(i).IdStand == stands.get(j).getId()) {
						sortedStands.add(stands.get(j));
						break;
					}
				}
			}
			// The adapter is created once and then updated, so the grid keeps the same adapter and
			// only needs notifyDataSetChanged.
			if (standArray == null) {
				standArray = new ZoneArrayAdapter(this, sortedStands, 2, mService, mMessenger);
			} else {
				standArray.updateZones(sortedStands);
			}
		} else {
			if (standArray == null) {
				standArray = new ZoneArrayAdapter(this, stands, 2, mService, mMessenger);
			} else {
				standArray.updateZones(stands);
			}
		}

		if (standInformationGridView != null && standInformationProgressBar != null) {
			standInformationProgressBar.setVisibility(View.GONE);
			if (standInformationGridView.getAdapter() == null) {
				standInformationGridView.setAdapter(standArray);
				Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				GridLayoutAnimationController controller = new GridLayoutAnimationController(animation, .05f, .1f);
				standInformationGridView.setLayoutAnimation(controller);
			} else {
				standArray.notifyDataSetChanged();
			}
			// The refresh is only scheduled when both stand views exist.
			updateStandsHandler.postDelayed(updateStandsRunnable, 15000);
		}
	}

	DriverArrayAdapter driverArray = null;
	public void showDriverListDialog(String jsonString) {

		// Model.drivers is replaced first, and the adapter is built from that updated list.
		Model.updateDriverList(jsonString);

		driverArray = new DriverArrayAdapter(this, R.layout.driver_list_item, Model.drivers, this);

		try {
			tvDriverActive.setVisibility(View.VISIBLE);
			tvDriverActive.setText(String.format(Locale.UK, "%d", Model.drivers.size()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (driverInformationGridView != null && driverInformationProgressBar != null) {
			driverInformationProgressBar.setVisibility(View.GONE);
			driverInformationGridView.setAdapter(driverArray);
		}
	}

	@Override
	public void onStart() {
		log.info("AndroidTaxiActivity onStart().");
		super.onStart();

		canCommitFragments = true;

		Intent bindIntent = new Intent(this, VoiceCommandService.class);
		bindService(bindIntent, mServiceConnection, mBindFlag);
	}

	@Override
	protected void onStop() {
		super.onStop();
		doUnbindService();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Boolean recreateActivity = false;
		// Only in sensor-landscape mode is a change in the system font scale compared with the
		// stored value, and the activity recreated when they differ. Otherwise the scale is
		// applied without recreating.
		if(NetCabSettings.getAllowedScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			SharedPreferences pref = getSharedPreferences("FontScale", MODE_PRIVATE);
			float scaleValue = pref.getFloat("scaleValue", 1);
			if (scaleValue != newConfig.fontScale) {
				recreateActivity = true;
			}
		}
		adjustFontScale(recreateActivity);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			log.info( "AndroidTaxiActivity onConfigurationChanged() landscape.");

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			log.info( "AndroidTaxiActivity onConfigurationChanged() portrait.");
		}
		// Open dialogs belong to the old configuration, so they are dismissed. Only these four
		// types are reopened; any other type just closes.
		if (currentShowingDialog != null) {
			TaxiDialog.TaxiDialogType dialogType = currentShowingDialog.dialogType;
			if (dialogType != null) {
				currentShowingDialog.dismiss();
				currentShowingDialog = null;
				switch (dialogType) {
					case LastOrders:
						openLastOrdersDialog();
						break;
					case CallHistory:
						openCallHistroyDialog();
						break;
					case ContactList:
						openContactList();
						break;
					case DriverList:
						showDriverInfo();
						break;
				}
			}
		}

	}

	// The system font scale, defaulting to 1, is stored before recreate(), so the next
	// configuration change compares against the value actually applied.
	private void adjustFontScale(Boolean recreateActivity) {
		Configuration configuration = getResources().getConfiguration();
		configuration.fontScale = android.provider.Settings.System.getFloat(getContentResolver(), android.provider.Settings.System.FONT_SCALE, 1);
		SharedPreferences.Editor editor = getSharedPreferences("FontScale", MODE_PRIVATE).edit();
		editor.putFloat("scaleValue", configuration.fontScale).apply();
		getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
		if (recreateActivity) {
			recreate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		log.info("AndroidTaxiActivity onResume().");

		try {
			// The constructor is called for its side effects. A failure is only logged, and resume
			// continues.
			new PermissionManager(this);
		} catch (Exception e) {
			log.error(e.getMessage(), e);

		}
		doBindService();
		tryReleaseWakeLocks();
		canCommitFragments = true;

		try {
			updateUI();
			refreshMessagesDisplayCount();
		} catch(Exception e) {
			e.printStackTrace();
		}

		NetCabService.mPosAppIsOpened = false;
	}

	@Override
	protected void onPostResume() {
		log.info("AndroidTaxiActivity onPostResume()");
		super.onPostResume();
		canCommitFragments = true;

		boolean enable = NetCabSettings.getEnableTestingOnWiFi();

		ConnectivityManager connectivityManager  =
				(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		WifiManager wifiManager = (WifiManager) getApplicationContext().
				getSystemService(WIFI_SERVICE);

		LocationManager locationManager =
				(LocationManager) getSystemService(LOCATION_SERVICE);

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		int simState = telephonyManager.getSimState();

		try {
			final Class conmanClass = Class.forName(connectivityManager.getClass().getName());
			final Method getMobileDataEnabledMethod = conmanClass.getDeclaredMethod("getMobileDataEnabled");
			getMobileDataEnabledMethod.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int airplaneMode = 0;
		// If the airplane setting cannot be read, airplane mode is treated as off.
		try{
			airplaneMode = Settings.System.getInt(
					getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The checks run in priority order (SIM absent, airplane mode, WiFi, then GPS), so at most
		// one SettingsDialog appears per resume. The WiFi-testing setting suppresses only the SIM
		// and WiFi prompts.
		if (simState == TelephonyManager.SIM_STATE_ABSENT && !enable) {
			if(canCommitFragments) {
				settingsDialog = new SettingsDialog();
				settingsDialog.wSetting = 4;
				settingsDialog.show(getSupportFragmentManager(), "SettingsDialogFragment");
			}
		}  else if (airplaneMode != 0){
			if(canCommitFragments) {
				settingsDialog = new SettingsDialog();
				settingsDialog.wSetting = 3;
				settingsDialog.show(getSupportFragmentManager(), "SettingsDialogFragment");
			}
		} else if (wifiManager.isWifiEnabled() && !enable) {
			if(canCommitFragments) {
				settingsDialog = new SettingsDialog();
				settingsDialog.wSetting = 0;
				settingsDialog.show(getSupportFragmentManager(), "SettingsDialogFragment");
			}
		} else {
			if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
					NetCabSettings.getEnableLocationUpdate()) {
				if(canCommitFragments) {
					settingsDialog = new SettingsDialog();
					settingsDialog.wSetting = 1;
					settingsDialog.show(getSupportFragmentManager(), "SettingsDialogFragment");
				}
			}
		}
		log.info("AndroidTaxiActivity onPostResume() complete.");
		// A message that arrived while the activity was not showing is delivered here.
		if(Model.getMessagePending()) {
			MessageReceived(Model.getMessage());
		}

		try {
			updateUI();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
