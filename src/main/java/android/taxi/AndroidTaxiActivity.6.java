package android.taxi;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.taxi.dialog.BreakdownDialog;
import android.taxi.dialog.CabOrderDialog;
import android.taxi.dialog.CancelCustomerDialog;
import android.taxi.dialog.ChangeDriverCategoriesDialog;
import android.taxi.dialog.ConfirmPaymentDialog;
import android.taxi.dialog.CustomerHandledDialog;
import android.taxi.dialog.DriverArrayAdapter;
import android.taxi.dialog.DriverDispatchTypesDialog;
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
import android.taxi.meterinterface.HALEConnection;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.net.DownloadVersionUpgrade;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.permission.PermissionManager;
import android.taxi.readytowash.Ready2Wash;
import android.taxi.service.NetCabService;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.request.DispatchTypes;
import android.taxi.service.webservice.request.GetDriverCategories;
import android.taxi.uifragments.AdvertisementFragmentInterface;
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
import android.taxi.uifragments.IAdvertisementFragment;
import android.taxi.uifragments.LoginFragment;
import android.taxi.uifragments.MapFragment;
import android.taxi.uifragments.OnPauseFragment;
import android.taxi.uifragments.TargetPendingFragment;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.navigation.NavigationView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidTaxiActivity extends AppCompatActivity implements CancelCustomerDialog.CancelCustomerDialogListener,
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
	// The delay in milliseconds (7000 = 7 s) before the user is marked inactive after a
	// push-to-talk action.
	private static long ADVERTISEMENT_TIMEOUT = 7000L;
	private static final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);
	private UpdateMonitoring uMonitoring;
	private Thread thMonitor;
	private Thread thTargetAcceptance;
	private DrawerLayout mDrawerLayout;
	private NavigationView mNavigationView;
	private Menu appBarMenu;
	public static PowerManager.WakeLock fullWakeLock;
	public static PowerManager.WakeLock partialWakeLock;
	public static int selectedTheme;

	private IAdvertisementFragment adFragment;
	private DrivingFragment drivingFragment;
	private HandlePhonecall handlePhonecallFragment;

	private MenuItem menuPtt;
	private MenuItem menuTheme;
	private MenuItem menuTripInfo;
	private MenuItem menuGsmCall;
	private MenuItem menuNavigation;
	private MenuItem menuDriverMap;
	private MenuItem menuZones;
	private MenuItem menuStands;
	private MenuItem menuPanic;
	private MenuItem menuFuelReport;
	private MenuItem menuLastOrders;
	private MenuItem menuDriverInfo;
	private MenuItem menuInvoice;
	private MenuItem menuAddJob;
	private MenuItem menuSms;
	private MenuItem menuAuctions;
	private MenuItem menuGroupCommunication;
	private MenuItem menuGroupInformation;
  private MenuItem menuDispatchTypes;

	private SoundPool soundPool;
	private MediaPlayer mpNotification;

	public static boolean canCommitFragments = true;


	ChangeDriverCategoriesDialog driverCategoriesDialog;
	DriverDispatchTypesDialog driverDispatchTypesDialog;
	private String unitId;
	private int voipStatusThis = 0;

	boolean mIsBound;
	Messenger mService = null;
	// Passed as replyTo on every message to the service, so replies arrive at IncomingHandler.
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	private Handler trackUserInactivity = new Handler();
	// marks the user as inactive and refreshes the UI once the timeout elapses
	final Runnable trackUserInactivityRunnable = new Runnable() {
		@Override
		public void run() {
			userInactive = true;
			runOnUiThread(() -> updateUI());
		}
	};

	private DownloadVersionUpgrade downloadTask = null;
	private boolean forceScreenOnByFragment = false;

	@Override
	protected void onPause(){
		super.onPause();
		if (partialWakeLock != null){
			partialWakeLock.acquire(30 * 1000);
		}

		// This static flag is shared by every instance and is cleared here on pause.
		canCommitFragments = false;

		log.info("AndroidTaxiActivity onPause()");
		// Only when a fragment forced the screen on and the setting allows it. The full lock is
		// released first. Then wakeScreen gets true when the service is not bound and false when
		// it is bound.
		if (forceScreenOnByFragment == true && NetCabSettings.getForceScreenOn() == true) {
			if (fullWakeLock != null)
			{
				// Releasing a reference-counted wake lock that is not held throws, so the release
				// is guarded by isHeld().
				if (fullWakeLock.isHeld()) {
					fullWakeLock.release();
				}
			}
			if (mIsBound == false) {
				wakeScreen(true);
			} else {
				wakeScreen(false);
			}
		}
	}

  @Override
  protected void onDestroy() {
    log.info("AndroidTaxiActivity onDestroy()");
    super.onDestroy();
    if (mpNotification != null) {
      mpNotification.release();
    }

    if (soundPool != null) {
      soundPool.release();
      soundPool = null;
    }
    if (downloadTask != null) {
      downloadTask.cancel(true);
    }
    if (uMonitoring != null) {
      uMonitoring.shouldRun = false;
    }
    if (thMonitor != null) {
      try {
        thMonitor.join();
      } catch (InterruptedException e) {
      }
    }
    if (thTargetAcceptance != null) {
      try {
        thTargetAcceptance.join();
      } catch (InterruptedException e) {
      }
    }
    HALEConnection.onHALEDestroy();

    log.info("AndroidTaxiActivity onDestory() complete.");
  }


  @Override public boolean onOptionsItemSelected(android.view.MenuItem item) {
    return handleMenuItemClick(item);
  }

  // Returns true when the item was consumed. Panic, speech recognition and Ready2Wash fall through
  // and return false.
  private boolean handleMenuItemClick(android.view.MenuItem item) {
    DispatchTypes message;
    switch (item.getItemId())
    {
      case android.R.id.home:
        mDrawerLayout.openDrawer(GravityCompat.START);
        return true;

      case R.id.action_bar_add_job_manual:
        // Both driver state checks come before the fragment visibility check, and the job is
        // started only when the phone call fragment is visible.
        if (Model.getDriverState() != Model.DriverState.LoggedOut &&
            Model.getDriverState() != Model.DriverState.Unavailable && handlePhonecallFragment.isVisible())
        {
          Model.startDispatchingRoutine("", null, 1);
          hideRingingCalls();

        }
        return true;

      case R.id.action_exit_trigger:
        log.info("Application shutting down service and foreground due to user action.");
        if(isMyServiceRunning() == true) {
          Intent foreground = new Intent(this, NetCabService.class);
          foreground.setAction(NetCabService.STOP_FOREGROUND_ACTION);
          stopService(foreground);
        }
        finish();
        moveTaskToBack(true);
        // System.exit ends the process at once, so the cleanup in onDestroy is not guaranteed to
        // run. The foreground service is therefore stopped explicitly beforehand.
        System.exit(0);
        return true;

      case R.id.action_trip_info:
        showTripInfo();
        return true;

      case R.id.action_map_driver_info:
        showMapInfo();
        return true;

      case R.id.action_zone_info:
        showZoneInfo();
        return true;

      case R.id.action_change_theme:
        switchApplicationTheme();
        return true;

      case R.id.action_settings:
        // Request code 103 identifies the settings result when it comes back.
        startActivityForResult(new Intent(this, SettingsActivity.class), 103);
        return true;

      case R.id.action_about:
        showAbout();
        return true;

      case R.id.action_panic:
        // The panic frame always goes to the server. The service is notified only while mService
        // is set, and a failed send is only printed.
        sendMessageToServer("$SO" + getAndroidId() + "*");
        if (mService != null) {
          try {
            android.os.Message msg = android.os.Message.obtain(null, 9, 1, 0);
            msg.replyTo = mMessenger;
            mService.send(msg);
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }
        break;

      case R.id.action_trigger_gsm_call:
        Intent callIntent;
        if (PermissionManager.checkPhonePermission()) {
          callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + NetCabSettings.getGsmPredefinedNumber()));
          startActivity(callIntent);
        }
        return true;

      case R.id.action_message_to_call_center:
        openSmsToCallCenterDialog(false);
        return true;

      case R.id.action_driver_info:
        showDriverInfo();
        return true;

      case R.id.action_ptt:
        // The checked state follows voipStatusThis: 1 checks the item and 3 unchecks it. Any other
        // value leaves the state unchanged.
        if (voipStatusThis == 1)
        {
          item.setChecked(true);
        }
        else if (voipStatusThis == 3)
        {
          item.setChecked(false);
        }
        return actionPttClicked();

      case R.id.action_speech_recognition:
        startVoiceDetection();
        break;

      case R.id.action_information:
        // The grouped button acts only when exactly one of its four items is visible. In any other
        // combination it does nothing but still reports the click as handled.
        if (menuDriverInfo.isVisible() == true && menuDriverMap.isVisible() == false
            && menuTripInfo.isVisible() == false && menuFuelReport.isVisible() == false) {
          showDriverInfo();
        }
        else if (menuDriverInfo.isVisible() == false && menuDriverMap.isVisible() == true
            && menuTripInfo.isVisible() == false && menuFuelReport.isVisible() == false) {
          showMapInfo();
        }
        else if (menuDriverInfo.isVisible() == false && menuDriverMap.isVisible() == false
            && menuTripInfo.isVisible() == true && menuFuelReport.isVisible() == false) {
          showTripInfo();
        }
        else if (menuDriverInfo.isVisible() == false && menuDriverMap.isVisible() == false
            && menuTripInfo.isVisible() == false && menuFuelReport.isVisible() == true) {
          onFuelRefillSelected();
          requestFuelPrices();
        }
        return true;

      case R.id.action_communication:
        // The same rule applies here: it acts only when exactly one of SMS and GSM call is
        // visible.
        if (menuSms.isVisible() == true && menuGsmCall.isVisible() == false) {
          openSmsToCallCenterDialog(false);
        }
        else if (menuSms.isVisible() == false && menuGsmCall.isVisible() == true) {
          Intent innerCallIntent;
          if (PermissionManager.checkPhonePermission()) {

            innerCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + NetCabSettings.getGsmPredefinedNumber()));
            startActivity(innerCallIntent);
          }
        }
        return true;

      case R.id.action_fuel_report:
        onFuelRefillSelected();
        requestFuelPrices();
        return true;


      case R.id.action_last_orders_list:
        openLastOrdersDialog();
        return true;

      case R.id.action_auction_list:
        // The keep-open flag has to be set before the list opens for it to take effect.
        if (NetCabSettings.getReopenAuctionDialogOnTargetRefused() == true)
        {
          setKeepAuctionDialogOpen(true);
        }
        openAuctionList();
        return true;

      case R.id.action_dispatch_type_settings:
        message = new DispatchTypes();
        message.UnitId = this.unitId;
        // The reply is handled only if it has the requested type; anything else is dropped without
        // a dialog. The thread pool executor lets this request run alongside other AsyncTasks
        // instead of queuing behind them.
        new SendMessageTask((receivedMessage, response) -> {
          if (receivedMessage instanceof DispatchTypes) {
            driverDispatchTypesDialog = new DriverDispatchTypesDialog(AndroidTaxiActivity.this, selectedTheme, ((DispatchTypes) receivedMessage).DriverDispatchTypes);
            driverDispatchTypesDialog.show();
          }
        }, AndroidTaxiActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
        return true;

      case R.id.action_driver_categories_settings:
        // send request
        GetDriverCategories requestMessage = new GetDriverCategories();
        requestMessage.UnitId = unitId;
        SendMessageTask task = new SendMessageTask(
            (receivedMessage, response) -> {
              if (receivedMessage instanceof GetDriverCategories) {
                driverCategoriesDialog = new ChangeDriverCategoriesDialog(AndroidTaxiActivity.this, selectedTheme, ((GetDriverCategories) receivedMessage).DriverCategories, unitId);
                driverCategoriesDialog.show();
              }
            }, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestMessage);

        return true;

      case R.id.action_stand_info:
        showStandInfo();
        return true;

      case R.id.action_help:
        openHelp();
        return true;

      case R.id.action_ready2wash:
        startActivityForResult(Ready2Wash.callAppBindIntent(),0);
        return false;

      case R.id.action_map_custom:
        changeMapButtonIcon();
        return true;

      case R.id.action_invoice:
        // The unlock dialog is shown only when locking is enabled and the password is non-empty.
        // In all other cases the invoice dialog opens directly.
        if (NetCabSettings.getEnableLockFiscalManualInput() == true && Model.fiscalUnlockPassword.compareTo("") != 0) {
          FiscalUnlockDialog unlockDialog = new FiscalUnlockDialog();
          unlockDialog.show(getSupportFragmentManager(), "FiscalUnlockDialog");
        }else{
          openInvoiceDialog(null, true);
        }
        return true;

    }

    return false;
  }

  private boolean actionPttClicked()
  {
    // Mode 0 sends the "$RT" frame to the server and starts the inactivity timer. Mode 1 sends
    // message 7 to the bound service, with arg1 1 when voipStatusThis is 1 and 0 when it is 3. At
    // status 1 the inactivity timer is cancelled; at status 3 it is restarted. Any other mode or
    // status does nothing. The method always returns false.
    switch (NetCabSettings.getImrMode()) {
      case 0:
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        sendMessageToServer("$RT" + getAndroidId() + "*");
        return false;
      case 1:
        if (voipStatusThis == 1) {
          trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
          if (mService != null) {
            try {
              android.os.Message msg = android.os.Message.obtain(null, 7, 1, 0);
              msg.replyTo = mMessenger;
              mService.send(msg);
            }
            catch (RemoteException e) {
              e.printStackTrace();
            }
          }
        } else if (voipStatusThis == 3) {
          trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
          if (mService != null) {
            try {
              android.os.Message msg = android.os.Message.obtain(null, 7, 0, 0);
              msg.replyTo = mMessenger;
              mService.send(msg);
            } catch (RemoteException e) {
              e.printStackTrace();
            }
          }
        }
        return false;

    }
    return false;
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);

    appBarMenu = menu;

    menuPtt = menu.findItem(R.id.action_ptt);
    menuTheme = menu.findItem(R.id.action_change_theme);
    menuTripInfo = menu.findItem(R.id.action_trip_info);
    menuGsmCall = menu.findItem(R.id.action_trigger_gsm_call);
    menuNavigation = menu.findItem(R.id.action_map_custom);
    menuDriverMap = menu.findItem(R.id.action_map_driver_info);
    menuZones = menu.findItem(R.id.action_zone_info);
    menuStands = menu.findItem(R.id.action_stand_info);
    menuPanic = menu.findItem(R.id.action_panic);
    menuFuelReport = menu.findItem(R.id.action_fuel_report);
    menuLastOrders = menu.findItem(R.id.action_last_orders_list);
    menuDriverInfo = menu.findItem(R.id.action_driver_info);
    menuInvoice = menu.findItem(R.id.action_invoice);
    menuAddJob = menu.findItem(R.id.action_bar_add_job_manual);
    menuSms = menu.findItem(R.id.action_message_to_call_center);
    menuAuctions = menu.findItem(R.id.action_auction_list);
    menuGroupCommunication = menu.findItem(R.id.action_communication);
    menuGroupInformation = menu.findItem(R.id.action_information);
    menuDispatchTypes = menu.findItem(R.id.action_dispatch_type_settings);


    // Menu item visibility is applied to both the drawer menu and the app bar menu from the same
    // rules.
    showHideButtons(mNavigationView.getMenu());
    showHideButtons(appBarMenu);

    return true;
  }

  // The cast requires every IAdvertisementFragment implementation to be a Fragment, otherwise a
  // ClassCastException is thrown.
  private void replaceFragment(IAdvertisementFragment fragment){
    replaceFragment((Fragment)fragment);
  }

  // Sets the screen-on flag before the ride check, so a replacement that is then dropped still
  // changes what onPause does. Only the advertisement and driving fragments set it to true; every
  // other fragment clears it.
  private void replaceFragment(Fragment fragment){
    Log.e("AndroidTaxiActivity", "replaceFragment() " + fragment.toString());
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    forceScreenOnByFragment = false;
    if (fragment == adFragment || fragment == drivingFragment){
      forceScreenOnByFragment = true;
    }

    // While driving with dialogs and fragments disabled, only the advertisement or driving
    // fragment may replace the current one. Any other request is silently ignored and leaves the
    // current fragment in place.
    if (NetCabSettings.getEnableDialogsFragmentsDuringRide() == false &&
        Model.getDriverState() ==  Model.DriverState.Driving) {
      if (fragment != adFragment && fragment != drivingFragment) {
        return;
      }
    }
    transaction.replace(R.id.main_container, fragment);
    transaction.addToBackStack(null);

    try{
      // Allows the commit even after the instance state was saved, at the cost of losing the
      // change if the activity is recreated. Any IllegalStateException that is still thrown is
      // logged and swallowed.
      transaction.commitAllowingStateLoss();
    }catch (IllegalStateException e){
      Log.e("AndroidTaxiActivity", e.toString());
    }
  }
 }
