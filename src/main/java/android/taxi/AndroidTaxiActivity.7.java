package android.taxi;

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
import android.taxi.dialog.TaxiDialog;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.uifragments.AdvertisementFragmentInterface;
import android.taxi.uifragments.AvailableFragment;
import android.taxi.uifragments.AvailableFragmentInterface;
import android.taxi.uifragments.BluetoothConnectingFragment;
import android.taxi.uifragments.CallCenterTabFragment;
import android.taxi.uifragments.DrivingFragment;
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
import android.taxi.uifragments.MeterOffFragment;
import android.taxi.uifragments.OnPauseFragment;
import android.taxi.uifragments.PredifinedTargetsFragment;
import android.taxi.uifragments.TargetPendingFragment;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main screen of the driver app. It implements the callbacks of its dialogs and fragments.
 * updateUI switches the visible fragment, dialogs and menu items according to
 * Model.getDriverState().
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

    private static final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);

    // Progress of an app update download. In updateUI only Downloading has an effect: it brings up
    // the download popup in the driving state.
    public enum UpdateState {
        Current, Downloading, Ready;
    }
    private AvailableFragment availableFragment;
    private TargetPendingFragment targetPendingFragment;
    private DrivingToTargetFragment drivingToTargetFragment;
    private DrivingFragment drivingFragment;
    private DrivingMultipleCustomersFragment drivingMultipleCustomersFragment;
    private PredifinedTargetsFragment predifinedTargetsFragment;
    private LoginFragment loginFragment;
    private IAdvertisementFragment adFragment;
    private GpsOffFragment gpsOffFragment;
    private MeterOffFragment meterOffFragment;
    private HandlePhonecall handlePhonecallFragment;
    private BluetoothConnectingFragment bluetoothFragment;
    private FragmentActionBarTop fragmentActionBarTop;
    private FragmentActionBarBottom fragmentActionBarBottom;

    private MapFragment driverInfoMapFragment;

    private UpdateState uState;
    private boolean gpsFixed = false;
    // Holds the job shown by the last pending, driving-to-target or driving update and is never
    // cleared here. When the job list is empty, those branches keep showing the job from an
    // earlier call.
    private Target target = null;

    // When true, the no-customer button on the driving-to-target screen is disabled for a delay
    // taken from the job or from the settings.
    private boolean settings_noCustomerTimer = false;
    // Read only in the driving state, where it switches to the advertisement screen if adverts are
    // enabled.
    private boolean userInactive = false;
    static public boolean streetPickup = false; // indicates, that driver is currently transporting
    // customer with status for manually picked up customer

    TaxiDialog standSignUpDialog;
    TaxiDialog zoneSignUpDialog;
    ChangeDriverCategoriesDialog driverCategoriesDialog;
    DriverDispatchTypesDialog driverDispatchTypesDialog;
    // queuePosition and unitZone start as empty strings rather than null; unitStand has no
    // default.
    private String unitId, unitZone = "", queuePosition = "";
    private String unitStand;
    private boolean registeredToStand = false;
    private TextView tvLoggedUnit, tvStandId, tvZoneId;
    private AlertDialog timeEstimationDialog;
    private PopupWindow updateDownloadingPopupWindow = null;
    private MenuItem menuPanic;
    private MenuItem menuZones;
    private FrameLayout mainContainer;
    private ViewPager mViewPager;

    // set when blacklisted apps are installed on the device
    private boolean isBlacklistedAppPresent = false;
    private Menu appBarMenu;
    private NavigationView mNavigationView;
    private ActionBar actionBar;

    // Redoes the whole screen for the current driver state on each call. Most steps check whether
    // a fragment is already visible or a dialog is showing before acting, so repeated calls do not
    // stack transactions or dismiss dialogs that are already closed.
    @Override
    public void updateUI() {

        // Orientation is read from the application context and passed to the bottom bar's login
        // button.
        int screen_orientation = (getApplicationContext().getResources().getConfiguration().orientation);

        // Exits before anything else. Fragments, dialogs and menus stay as they are until the
        // bottom bar fragment exists, and a later call is needed to show the screen for the
        // current state.
        if (fragmentActionBarBottom == null) {
            return; // Do not replace fragments when Activity/Fragment is not yet initialized.
        }
        fragmentActionBarBottom.updateLoginButton(screen_orientation);

        refreshActionBar();
        // Any IllegalStateException or IllegalArgumentException thrown in the state branches is
        // caught here, so the menus below are still refreshed. An exception ends the current
        // branch where it was thrown, so later steps in it are skipped for this call. These
        // include closing dialogs, swapping fragments and setting the panic item.
        try {
            // Every call starts with the pager hidden and the main container shown. The mobile
            // dispatch branches switch them back.
            mViewPager.setVisibility(View.GONE);
            mainContainer.setVisibility(View.VISIBLE);
            if (actionBar != null && NetCabSettings.getEnableActionBarIcon()) {
                actionBar.setIcon(R.drawable.action_bar_icon);
            }
            if (Model.getDriverState() == Model.DriverState.Unavailable) {
                stopNotificationPlayback();
                if (menuPanic != null)
                    menuPanic.setVisible(false);
                if (standSignUpDialog != null) {
                    if (standSignUpDialog.isShowing()) {
                        standSignUpDialog.dismiss();
                    }
                }
                if (zoneSignUpDialog != null) {
                    if (zoneSignUpDialog.isShowing()) {
                        zoneSignUpDialog.cancel();
                    }
                }
                if (timeEstimationDialog != null) {
                    if (timeEstimationDialog.isShowing()) {
                        timeEstimationDialog.cancel();
                    }
                }
                // The action bar is forced visible only when the panic button is not persistent
                // and mobile dispatch is off. In the other cases its visibility is left as it was.
                if (!NetCabSettings.getPersistentPanicButton() && ! NetCabSettings.getMobileDispatch()) {
                    actionBar.show();
                }
                // Mobile dispatch uses the view pager in place of the single fragment container,
                // and the top bar is marked disconnected if it is showing.
                if (!NetCabSettings.getMobileDispatch()) {
                    showUnavailableFragment();
                } else {
                    if (fragmentActionBarTop != null && fragmentActionBarTop.isVisible()) {
                        fragmentActionBarTop.setDisconnected();
                    }
                    mainContainer.setVisibility(View.GONE);
                    mViewPager.setVisibility(View.VISIBLE);
                }
                clearStandName();
                if (actionBar != null) {
                    setActionBarTitleWithUnitId(false);
                }

                if (tvLoggedUnit != null) {
                    tvLoggedUnit.setText("");
                }
                if (tvStandId != null) {
                    tvStandId.setText("");
                }

                // In the unavailable state this request is sent on every updateUI call.
                sendMessageToServer("$ZI" + getAndroidId() + "*");
            } else if (Model.getDriverState() == Model.DriverState.LoggedOut) {
                Model.stopTimer();
                stopNotificationPlayback();
                if (menuPanic != null)
                    menuPanic.setVisible(false);
                if (standSignUpDialog != null) {
                    if (standSignUpDialog.isShowing()) {
                        standSignUpDialog.dismiss();
                    }
                }
                if (zoneSignUpDialog != null) {
                    if (zoneSignUpDialog.isShowing()) {
                        zoneSignUpDialog.cancel();
                    }
                }
                if (timeEstimationDialog != null) {
                    if (timeEstimationDialog.isShowing()) {
                        timeEstimationDialog.cancel();
                    }
                }
                if (!NetCabSettings.getPersistentPanicButton()  && ! NetCabSettings.getMobileDispatch()) {
                    actionBar.show();
                }

                // The login fragment is swapped in only when it is not already showing.
                if (!loginFragment.isVisible()) {
                    replaceFragment(loginFragment);
                }

                if (tvZoneId != null){
                    tvZoneId.setVisibility(View.GONE);
                }
                if (tvLoggedUnit != null) {
                    tvLoggedUnit.setText("");
                }
                if (tvStandId != null) {
                    tvStandId.setText("");
                }
                if (actionBar != null) {
                    setActionBarTitleWithUnitId(false);
                }
            } else if (Model.getDriverState() == Model.DriverState.Available) {
                // Available, LoggedOut, TargetPending and Driving stop the model timer; only
                // DrivingToTarget starts it.
                Model.stopTimer();
                drivingFragment.showUITargetDetails(false); //We are in the Avaialble mode

                //set logged driver id of the car
                if (unitId != "") {
                    if (actionBar != null) {
                        setActionBarTitleWithUnitId(true);
                    }
                    if (tvLoggedUnit != null) {
                        tvLoggedUnit.setText(unitId);
                    }
                } else {
                    // get UnitId from server
                    sendMessageToServer("$ZI" + getAndroidId() + "*");
                }
                stopNotificationPlayback();
                // While the driver info map is visible, the available state leaves the current
                // screen and dialogs alone.
                if (!driverInfoMapFragment.isVisible()) {
                    // Any screen other than the GPS-off screen needs a GPS fix, mobile dispatch,
                    // or at least one job.
                    if (gpsFixed || NetCabSettings.getMobileDispatch() || Model.getMyJobsCount() > 0) {
                        if (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Disconnected) {
                            if (zoneSignUpDialog != null) {
                                if (zoneSignUpDialog.isShowing()) {
                                    zoneSignUpDialog.cancel();
                                }
                            }
                            if (timeEstimationDialog != null) {
                                if (timeEstimationDialog.isShowing()) {
                                    timeEstimationDialog.cancel();
                                }
                            }
                            // Chooses how a disconnected meter is shown. Mode 0 shows the
                            // meter-off screen when the unplugged notification is on, and the
                            // normal available screens otherwise. Mode 1 shows the Bluetooth
                            // connecting screen only when the notification is on, and otherwise
                            // leaves the current fragment in place. Any other mode goes straight
                            // to the normal screens. Every case ends in break, so placing default
                            // before case 1 does not change which case runs.
                            switch (NetCabSettings.getConnectionMode()) {
                                case 0:
                                    if (NetCabSettings.getEnableTaxiMeterUnpluggedNotification()) {
                                        if (!NetCabSettings.getPersistentPanicButton() && !NetCabSettings.getMobileDispatch()) {
                                            actionBar.show();
                                        }
                                        if (!meterOffFragment.isVisible()) {
                                            replaceFragment(meterOffFragment);
                                        }
                                    } else {
                                        if (Model.getUnitState() == Model.UnitState.Dispatching) {
                                            if (!handlePhonecallFragment.isVisible()) {
                                                replaceFragment(handlePhonecallFragment);
                                            }
                                        } else {
                                            if (NetCabSettings.getMobileDispatch()) {
                                                mainContainer.setVisibility(View.GONE);
                                                mViewPager.setVisibility(View.VISIBLE);
                                            } else {
                                                if (!NetCabSettings.getPersistentPanicButton()) {
                                                    actionBar.show();
                                                }
                                                if (Model.getDriverRequestedState() == Model.DriverRequestedState.OnPause) {
                                                    showOnPauseFragment();
                                                } else {
                                                    if (!NetCabSettings.getEnablePredifinedTargetList()) {
                                                        showAvailableFragment();
                                                    } else {
                                                        if (!predifinedTargetsFragment.isVisible() && NetCabSettings.getEnablePredifinedTargetList()) {
                                                            replaceFragment(predifinedTargetsFragment);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    if (Model.getUnitState() == Model.UnitState.Dispatching) {
                                        if (!handlePhonecallFragment.isVisible()) {
                                            replaceFragment(handlePhonecallFragment);
                                        }
                                    } else {
                                        if (NetCabSettings.getMobileDispatch()) {
                                            mainContainer.setVisibility(View.GONE);
                                            mViewPager.setVisibility(View.VISIBLE);
                                        } else {
                                            if (!NetCabSettings.getPersistentPanicButton()) {
                                                actionBar.show();
                                            }
                                            if (Model.getDriverRequestedState() == Model.DriverRequestedState.OnPause) {
                                                showOnPauseFragment();
                                            } else {
                                                if (!NetCabSettings.getEnablePredifinedTargetList()) {
                                                    showAvailableFragment();
                                                } else {
                                                    if (!predifinedTargetsFragment.isVisible() && NetCabSettings.getEnablePredifinedTargetList()) {
                                                        replaceFragment(predifinedTargetsFragment);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    if (NetCabSettings.getEnableTaxiMeterUnpluggedNotification()) {
                                        if (!NetCabSettings.getPersistentPanicButton() && !NetCabSettings.getMobileDispatch()) {
                                            actionBar.show();
                                        }
                                        if (!bluetoothFragment.isVisible()) {
                                            replaceFragment(bluetoothFragment);
                                        }
                                    }
                                    // Only mode 1 resets this flag; the other modes leave it
                                    // unchanged.
                                    TaxiMeterInterface.taximeterStatusAutomatized = false;
                                    break;
                            }
                            if (standSignUpDialog != null && standSignUpDialog.isShowing()) {
                                standSignUpDialog.dismiss();
                            }
                            if (NetCabSettings.getEnablePanicButton()) {
                                if (menuPanic != null) {
                                    menuPanic.setVisible(true);
                                }
                            }
                        } else {
                            // The available fragment is shown first, then given the zone, stand
                            // and queue position. The steps below can still replace it with
                            // another screen.
                            if (Model.getDriverRequestedState() != Model.DriverRequestedState.OnPause) {

                                showAvailableFragment();
                            }
                            availableFragment.setZone(unitZone);
                            availableFragment.setStand(unitStand, registeredToStand);
                            if (NetCabSettings.getEnableQueuePositionDisplay()) {
                                // An empty position or "0" clears the shown queue position instead
                                // of displaying it.
                                if (queuePosition.length() > 0 && !queuePosition.equals("0")) {
                                    availableFragment.setPosition(queuePosition);
                                } else {
                                    availableFragment.setPosition(null);
                                }
                            }
                            if (zoneSignUpDialog != null) {
                                if (zoneSignUpDialog.isShowing()) {
                                    zoneSignUpDialog.cancel();
                                }
                            }
                            if (timeEstimationDialog != null) {
                                if (timeEstimationDialog.isShowing()) {
                                    timeEstimationDialog.cancel();
                                }
                            }

                            if (Model.getUnitState() == Model.UnitState.Dispatching) {
                                if (!handlePhonecallFragment.isVisible()) {
                                    replaceFragment(handlePhonecallFragment);
                                }
                            } else {
                                if (NetCabSettings.getMobileDispatch()) {
                                    mainContainer.setVisibility(View.GONE);
                                    mViewPager.setVisibility(View.VISIBLE);
                                } else {
                                    if (!NetCabSettings.getPersistentPanicButton()) {
                                        actionBar.show();
                                    }
                                    if (Model.getDriverRequestedState() == Model.DriverRequestedState.OnPause) {
                                        showOnPauseFragment();
                                    } else if ((Model.getMyJobsCount() <= 0) || (Model.getMyJobsAtPosition(0) == null)) {
                                        if (!NetCabSettings.getEnablePredifinedTargetList()) {
                                            showAvailableFragment();
                                        } else {
                                            if (!predifinedTargetsFragment.isVisible() && NetCabSettings.getEnablePredifinedTargetList()) {
                                                replaceFragment(predifinedTargetsFragment);
                                            }
                                        }
                                    }
                                }
                            }
                            if (NetCabSettings.getEnablePanicButton()) {
                                if (menuPanic != null) {
                                    menuPanic.setVisible(true);
                                }
                            }
                            // Runs after the screens chosen above. With multiple customers per
                            // vehicle enabled, this replacement is the one left visible, whatever
                            // the earlier steps showed.
                            if (NetCabSettings.getEnableMultipleCustomerPerVehicle()
                                       && drivingMultipleCustomersFragment != null) {
                                replaceFragment(drivingMultipleCustomersFragment);
                            } else {
                                if (Model.getDriverRequestedState() == Model.DriverRequestedState.OnPause) {
                                    showOnPauseFragment();
                                } else if ((Model.getMyJobsCount() <= 0) || (Model.getMyJobsAtPosition(0) == null)) {
                                    if (!NetCabSettings.getEnablePredifinedTargetList()) {
                                        showAvailableFragment();
                                    } else {
                                        if (!predifinedTargetsFragment.isVisible() && NetCabSettings.getEnablePredifinedTargetList()) {
                                            replaceFragment(predifinedTargetsFragment);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (zoneSignUpDialog != null) {
                            if (zoneSignUpDialog.isShowing()) {
                                zoneSignUpDialog.cancel();
                            }
                        }
                        if (timeEstimationDialog != null) {
                            if (timeEstimationDialog.isShowing()) {
                                timeEstimationDialog.cancel();
                            }
                        }
                        if (!NetCabSettings.getPersistentPanicButton()  && ! NetCabSettings.getMobileDispatch()) {
                            actionBar.show();
                        }

                        if (!gpsOffFragment.isVisible()) {
                            replaceFragment(gpsOffFragment);
                        }

                        if (NetCabSettings.getEnablePanicButton()) {
                            if (menuPanic != null) {
                                menuPanic.setVisible(true);
                            }
                        }
                    }
                }

                // Checked on every update in the available state. A driver with a blacklisted app
                // is logged out at the first available-state refresh after the flag is set.
                if (isBlacklistedAppPresent) {
                    Log.d("AndroidTaxiActivity", "User has blacklisted apps installed on the device, logging him out");
                    onLogoutPositiveClick();
                }

            } else if (Model.getDriverState() == Model.DriverState.TargetPending) {

                Model.stopTimer();

                // Voice detection is started on every update in the pending state, not only on
                // entering it.
                startVoiceDetection();
                //set logged driver id of the car
                if (unitId != "") {
                    if (actionBar != null) {
                        setActionBarTitleWithUnitId(true);
                    }
                    if (tvLoggedUnit != null) {
                        tvLoggedUnit.setText(unitId);
                    }
                } else {
                    // get UnitId from server
                    sendMessageToServer("$ZI" + getAndroidId() + "*");
                }

                if (Model.getMyJobsCount() > 0) {
                    // The pending screen shows the job at the highest index in the list.
                    target = Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);
                }

                if (target != null) {
                    targetPendingFragment.setAddress(target.getAddress());
                    String target_data = target.getOrderCompany();
                    if (target_data != null) {
                        targetPendingFragment.setCompany(target_data);
                    } else {
                        targetPendingFragment.setCompany(null);
                    }
                    target_data = target.getPreorder();
                    if (target_data != null) {
                        targetPendingFragment.setPreorder(target_data);
                    } else {
                        targetPendingFragment.setPreorder(null);
                    }

                    target_data = target.getRemark();
                    if (target_data != null) {
                        targetPendingFragment.setRemark(target_data);
                    } else {
                        targetPendingFragment.setRemark(null);
                    }
                    target_data = target.getTripRemark();
                    if (target_data != null) {
                        targetPendingFragment.setTripRemark(target_data);
                    } else {
                        targetPendingFragment.setTripRemark(null);
                    }
                    target_data = target.getDestination();
                    if (target_data != null) {
                        targetPendingFragment.setDestination(target_data);
                    } else {
                        targetPendingFragment.setDestination(null);
                    }
                    String timeToTarget = target.getTimeToTarget();
                    if (timeToTarget != null) {
                        targetPendingFragment.setTimeToTarget(timeToTarget);
                    } else {
                        targetPendingFragment.setTimeToTarget(null);
                    }

                    targetPendingFragment.setDelayedPayment(target.getDelayedPayment());
                    targetPendingFragment.setComment(target.getComment());
                    targetPendingFragment.setEstimatedPrice(String.valueOf(target.getEstimatedPrice()));
                    // Without explicit accept times, the choices are derived from the job's
                    // maximum pickup minutes with 5 entries. The driving-to-target screen uses the
                    // driver pickup minutes with 10 entries.
                    if(target.getDispatchTypeTargetAcceptTimes() == null){
                        log.debug("targetPendingFragment.setDispatchTimes() -> target.getDispatchTypeTargetAcceptTimes() == null");
                        targetPendingFragment.setDispatchTimes(target.getNumberOfDispatchTimes(target.getMaximumDriverPickupMinutes(), 5));

                    } else {
                        log.debug("targetPendingFragment.setDispatchTimes() -> second case");
                        ArrayList<Integer> dispatchAcceptTimes = new ArrayList<>();
                        // The accept times arrive as a comma-separated list of integers, e.g.
                        // "5,10,15" gives [5, 10, 15]. An entry with a space, an empty entry or a
                        // non-numeric entry makes Integer.parseInt throw NumberFormatException.
                        // That is an IllegalArgumentException, so the catch below ends this branch
                        // before any dialog is closed or the pending fragment is swapped in.
                        String[] acceptTimePositions = target.getDispatchTypeTargetAcceptTimes().split(",");
                        for(String position : acceptTimePositions ){
                            dispatchAcceptTimes.add(Integer.parseInt(position));
                        }
                        targetPendingFragment.setDispatchTimes(dispatchAcceptTimes);
                    }
                    targetPendingFragment.setDispatchType(target.getDispatchType());
                    if (standSignUpDialog != null) {
                        // With the keep-open setting, a stand sign-up in progress stays open when
                        // a new offer arrives. The zone, estimation, category and dispatch-type
                        // dialogs are always closed.
                        if (standSignUpDialog.isShowing() &&
                                !NetCabSettings.getKeepStandSignUpDialogOpenedOnNewPendingTarget()) {
                            standSignUpDialog.dismiss();
                        }
                    }
                    if (zoneSignUpDialog != null) {
                        if (zoneSignUpDialog.isShowing()) {
                            zoneSignUpDialog.cancel();
                        }
                    }
                    if (timeEstimationDialog != null) {
                        if (timeEstimationDialog.isShowing()) {
                            timeEstimationDialog.cancel();
                        }
                    }
                    if (driverCategoriesDialog != null) {
                        if (driverCategoriesDialog.isShowing()) {
                            driverCategoriesDialog.dismiss();
                        }
                    }
                    if (driverDispatchTypesDialog != null) {
                        if (driverDispatchTypesDialog.isShowing()) {
                            driverDispatchTypesDialog.dismiss();
                        }
                    }
                    if (!NetCabSettings.getPersistentPanicButton()  && ! NetCabSettings.getMobileDispatch()) {
                        actionBar.show();
                    }
                    if (!targetPendingFragment.isVisible()) {
                        replaceFragment(targetPendingFragment);
                    }
                    if (NetCabSettings.getEnablePanicButton() && menuPanic != null) {
                        menuPanic.setVisible(true);
                    }
                }
            } else if (Model.getDriverState() == Model.DriverState.DrivingToTarget) {
                stopNotificationPlayback();

                //set logged driver id of the car
                if (unitId != "") {
                    if (actionBar != null) {
                        setActionBarTitleWithUnitId(true);
                    }
                    if (tvLoggedUnit != null) {
                        tvLoggedUnit.setText(unitId);
                    }
                } else {
                    // get UnitId from server
                    sendMessageToServer("$ZI" + getAndroidId() + "*");
                }

                // Both checks pick the job at the highest index; with exactly one job that index
                // is 0. With no jobs, target keeps its earlier value.
                if (Model.getMyJobsCount() == 1) {
                    target = Model.getMyJobsAtPosition(0);
                }
                if (Model.getMyJobsCount() > 1) {
                    target = Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);
                }

                if (target != null) {
                    drivingToTargetFragment.setAddress(target.getAddress());
                    drivingToTargetFragment.setTimeReceived(target.getReceived());

                    // Ten entries here, against five on the pending screen.
                    int numberOfDispatchTimes = 10;
                    int minutes = target.getDriverPickupMin();
                    drivingToTargetFragment.setDispatchTimes(target.getNumberOfDispatchTimes(minutes, numberOfDispatchTimes));
                    String target_data = target.getOrderCompany();
                    if (target_data != null) {
                        drivingToTargetFragment.setCompany(target_data);
                    } else {
                        drivingToTargetFragment.setCompany(null);
                    }
                    target_data = target.getPreorder();
                    if (target_data != null) {
                        drivingToTargetFragment.setPreorder(target_data);
                    } else {
                        drivingToTargetFragment.setPreorder(null);
                    }

                    target_data = target.getDestination();
                    if (target_data != null) {
                        drivingToTargetFragment.setDestination(target_data);
                    } else {
                        drivingToTargetFragment.setDestination(null);
                    }

                    target_data = target.getRemark();
                    if (target_data != null) {
                        drivingToTargetFragment.setRemark(target_data);
                    } else {
                        drivingToTargetFragment.setRemark(null);
                    }
                    target_data = target.getTripRemark();
                    if (target_data != null) {
                        drivingToTargetFragment.setTripRemark(target_data);
                    } else {
                        drivingToTargetFragment.setTripRemark(null);
                    }

                    String timeToTarget = target.getTimeToTarget();
                    // For company id 150 the time to target is always cleared, even when the job
                    // carries one.
                    if (timeToTarget != null && NetCabSettings.getCompanyId() != 150) {
                        drivingToTargetFragment.setTimeToTarget(timeToTarget);

                    } else {
                        drivingToTargetFragment.setTimeToTarget(null);
                    }

                    target_data = target.getClient();
                    if (target_data != null) {
                        drivingToTargetFragment.setCustomer(target_data);
                    } else {
                        drivingToTargetFragment.setCustomer(null);
                    }

                    target_data = target.getPassenger();
                    // A passenger value of exactly "," is shown as no passenger.
                    if (target_data != null && !target_data.equals(",")) {
                        drivingToTargetFragment.setPassenger(target_data);
                    } else {
                        drivingToTargetFragment.setPassenger(null);
                    }

                    target_data = target.getTypeOfPayment();
                    if (target_data != null) {
                        drivingToTargetFragment.setTypeOfPayment(target_data);
                    } else {
                        drivingToTargetFragment.setTypeOfPayment(null);
                    }
                    target_data = target.getPreferedTariff();
                    if (target_data != null) {
                        drivingToTargetFragment.setPreferedTariff(target_data);
                    } else {
                        drivingToTargetFragment.setPreferedTariff(null);
                    }

                    target_data = target.getCategory();
                    if (target_data != null) {
                        drivingToTargetFragment.setCategory(target_data);
                    } else {
                        drivingToTargetFragment.setCategory(null);
                    }

                    target_data = target.getComment();
                    if (target_data != null) {
                        drivingToTargetFragment.setComment(target_data);
                    } else {
                        drivingToTargetFragment.setComment(null);
                    }
                    target_data = target.getComment();
                    if (target_data != null) {
                        drivingToTargetFragment.setComment(target_data);
                    } else {
                        drivingToTargetFragment.setComment(null);
                    }
                    target_data = target.getComapnyOrderNote();
                    if (target_data != null) {
                        drivingToTargetFragment.setComapnyOrderNote(target_data);
                    } else {
                        drivingToTargetFragment.setComapnyOrderNote(null);
                    }
                    int num = target.getVehicleCustomerNum();
                    int num2 = target.getTargetVehicleKidsNum();
                    // Counts of zero or less are not passed on, so the fragment keeps whatever
                    // number it showed before.
                    if (num > 0) {
                        drivingToTargetFragment.setNumberOfCustomers(num);
                    }
                    if (num2 > 0) {
                        drivingToTargetFragment.setNumberOfKids(num2);
                    }
                    if (settings_noCustomerTimer) {
                        // Only a negative cancel time falls back to the configured delay. A cancel
                        // time of 0 disables the button for 0 ms, and a value of 45 becomes 45000
                        // ms.
                        if (target.getTargetCancelTime() < 0) {
                            drivingToTargetFragment.disableNoCustomer(NetCabSettings.getNoCustomerButtonDelayTime()); // time is set in "NetCabSettings.java"
                        } else {
                            drivingToTargetFragment.disableNoCustomer(target.getTargetCancelTime() * 1000); // cancel time from the target, converted to milliseconds
                        }
                    }
                    drivingToTargetFragment.setDelayedPayment(target.getDelayedPayment());
                    drivingToTargetFragment.setMaximumTargetPickupMinutes(target.getMaximumDriverPickupMinutes());

                    if (standSignUpDialog != null) {
                        if (standSignUpDialog.isShowing()) {
                            standSignUpDialog.dismiss();
                        }
                    }
                    if (zoneSignUpDialog != null) {
                        if (zoneSignUpDialog.isShowing()) {
                            zoneSignUpDialog.cancel();
                        }
                    }
                    if (timeEstimationDialog != null) {
                        if (timeEstimationDialog.isShowing()) {
                            timeEstimationDialog.cancel();
                        }
                    }

                    // The ascending timer is started only when this fragment is not already
                    // visible, so repeated updates with it on screen do not restart it. When the
                    // multi-customer screen is used instead, this fragment stays hidden and the
                    // timer is started on every update.
                    if (!drivingToTargetFragment.isVisible()) {

                        Model.startTimerAsc();
                        if (!NetCabSettings.getPersistentPanicButton() && ! NetCabSettings.getMobileDispatch()) {
                            actionBar.show();
                        }
                        if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                            replaceFragment(drivingToTargetFragment);
                        } else if (!drivingMultipleCustomersFragment.isVisible()) {
                            replaceFragment(drivingMultipleCustomersFragment);
                        }
                    }
                    clearStandName();
                    if (NetCabSettings.getEnablePanicButton()) {
                        if (menuPanic != null) {
                            menuPanic.setVisible(true);
                        }
                    }
                    // Clearing the flag and writing the job back with addMyJob(target, -1) keeps
                    // the update dialog from appearing again on the next call.
                    if (target.getUnitNotifyPending()) {
                        showMessageDialog(getResources().getString(R.string.target_updated), true);
                        // now the target and the JobsForDriverAntwort list have the same status for UnitNotify
                        target.setUnitNotifyPending(false);
                        Model.addMyJob(target, -1);

                        if (drivingToTargetFragment.isVisible()) {
                            drivingToTargetFragment.refreshView();
                        }
                        if (drivingMultipleCustomersFragment.isVisible()) {
                            drivingMultipleCustomersFragment.refreshView();
                        }
                    }
                    // The flag is cleared and written back only when the fragment accepts the
                    // notification. Otherwise it stays set and is tried again on the next update.
                    if (target.getNoCustomerRequest()) {
                        if (drivingToTargetFragment.setNoTargetNotification(target)) {
                            showMessageDialog(getResources().getString(R.string.popup_DTC_noCustomer_request), true);
                            target.setNoCustomerRequest(false);
                            Model.addMyJob(target, -1);
                        }
                    }
                }
            } else if (Model.getDriverState() == Model.DriverState.Driving) {
                clearStandName();
                stopNotificationPlayback();
                Model.stopTimer();
                //set logged driver id of the car
                if (unitId != "") {
                    if (actionBar != null) {
                        setActionBarTitleWithUnitId(true);
                    }
                    if (tvLoggedUnit != null) {
                        tvLoggedUnit.setText(unitId);
                    }
                } else {
                    // get UnitId from server
                    sendMessageToServer("$ZI" + getAndroidId() + "*");
                }
                // Unlike the pending and driving-to-target states, the driving state shows the job
                // at index 0.
                if (Model.getMyJobsCount() > 0) {
                    target = Model.getMyJobsAtPosition(0);
                }
                // streetPickup is set from the shown job and keeps that value until the next
                // driving update with a job. The other states here do not reset it.
                if (target != null) {
                    // checking, if target is a manual pickup of the customer
                    streetPickup = target.getManualPickup();
                }
                if (target != null) {
                    drivingFragment.showUITargetDetails(true);
                    drivingFragment.setAddress(target.getAddress());
                    drivingFragment.setTimeReceived(target.getReceived());

                    String target_data = target.getOrderCompany();
                    if (target_data != null) {

                        drivingFragment.setCompany(target_data);
                    } else {
                        drivingFragment.setCompany(null);
                    }
                    target_data = target.getPreorder();
                    if (target_data != null) {
                        drivingFragment.setPreorder(target_data);
                    } else {
                        drivingFragment.setPreorder(null);
                    }
                    target_data = target.getDestination();
                    if (target_data != null) {
                        drivingFragment.setDestination(target_data);
                    } else {
                        drivingFragment.setDestination(null);
                    }
                    target_data = target.getRemark();
                    if (target_data != null) {
                        drivingFragment.setRemark(target_data);
                    } else {
                        drivingFragment.setRemark(null);
                    }
                    target_data = target.getTripRemark();
                    if (target_data != null) {
                        drivingFragment.setTripRemark(target_data);
                    } else {
                        drivingFragment.setTripRemark(null);
                    }
                    target_data = target.getClient();
                    if (target_data != null) {
                        drivingFragment.setCustomer(target_data);
                    } else {
                        drivingFragment.setCustomer(null);
                    }
                    target_data = target.getPassenger();
                    // A passenger value of exactly "," is shown as no passenger, as on the
                    // driving-to-target screen.
                    if (target_data != null && !target_data.equals(",")) {
                        drivingFragment.setPassenger(target_data);
                    } else {
                        drivingFragment.setPassenger(null);
                    }

                    target_data = target.getTypeOfPayment();
                    if (target_data != null) {
                        drivingFragment.setTypeOfPayment(target_data);
                    } else {
                        drivingFragment.setTypeOfPayment(null);
                    }

                    target_data = target.getPreferedTariff();
                    if (target_data != null) {
                        drivingFragment.setPreferedTariff(target_data);
                    } else {
                        drivingFragment.setPreferedTariff(null);
                    }
                    target_data = target.getComapnyOrderNote();
                    if (target_data != null) {
                        drivingFragment.setCompanyOrderNote(target_data);
                    } else {
                        drivingFragment.setCompanyOrderNote(null);
                    }
                    target_data = target.getCategory();
                    if (target_data != null) {
                        drivingFragment.setCategory(target_data);
                    } else {
                        drivingFragment.setCategory(null);
                    }
                    target_data = target.getComment();
                    if (target_data != null) {
                        drivingFragment.setComment(target_data);
                    } else {
                        drivingFragment.setComment(null);
                    }
                    drivingFragment.setTarget(target);

                    // Same write-back as in the driving-to-target state, so the update dialog
                    // shows once per flagged job.
                    if (target.getUnitNotifyPending()) {
                        showMessageDialog(getResources().getString(R.string.target_updated), true);
                        // now the target and the JobsForDriverAntwort list have the same status for UnitNotify
                        target.setUnitNotifyPending(false);
                        Model.addMyJob(target, -1);
                        if (drivingFragment != null && drivingFragment.isVisible()) {
                            drivingFragment.refreshView();
                        }
                        if (drivingMultipleCustomersFragment != null && drivingMultipleCustomersFragment.isVisible()) {
                            drivingMultipleCustomersFragment.refreshView();
                        }
                    }
                }

                // When adverts are enabled, an inactive driver gets the advertisement screen with
                // the action bar hidden; otherwise the driving screen is shown. An ad fragment
                // that is already visible is refreshed rather than replaced.
                if (userInactive && NetCabSettings.getEnableAdverts()) {
                    if (standSignUpDialog != null) {
                        if (standSignUpDialog.isShowing()) {
                            standSignUpDialog.dismiss();
                        }
                    }
                    if (!NetCabSettings.getPersistentPanicButton()  && ! NetCabSettings.getMobileDispatch()) {
                        actionBar.hide();
                    }
                    if (!adFragment.isVisible()) {
                        replaceFragment(adFragment);
                    } else {
                        adFragment.refreshView();
                    }
                    // The download popup is shown only in the driving state. It is anchored to the
                    // window of the zones menu item's view, so menuZones must be set by then. The
                    // popup sits 5 px from the end and 48 px from the top.
                    if (uState == UpdateState.Downloading) {
                        // only try to show Popup if it isn't already shown.
                        if (updateDownloadingPopupWindow != null && !updateDownloadingPopupWindow.isShowing()) {
                            updateDownloadingPopupWindow.showAtLocation(menuZones.getActionView(), Gravity.TOP | Gravity.END, 5, 48);
                        }
                    }
                }
                else {
                    if (standSignUpDialog != null) {
                        if (standSignUpDialog.isShowing()) {
                            standSignUpDialog.dismiss();
                        }
                    }
                    if (!NetCabSettings.getPersistentPanicButton() && ! NetCabSettings.getMobileDispatch()) {
                        actionBar.show();
                    }
                    if ( ! NetCabSettings.getEnableMultipleCustomerPerVehicle() ) {
                      showDrivingFragment();
                    } else if ( ! drivingMultipleCustomersFragment.isVisible()
                            && NetCabSettings.getEnableMultipleCustomerPerVehicle() ) {
                        replaceFragment(drivingMultipleCustomersFragment);
                    }
                    if (NetCabSettings.getEnablePanicButton()) {
                        if (menuPanic != null) {
                            menuPanic.setVisible(true);
                        }
                    }
                    if (uState == UpdateState.Downloading) {
                        // only try to show Popup if it isn't already shown.
                        if (updateDownloadingPopupWindow != null && !updateDownloadingPopupWindow.isShowing()) {
                            updateDownloadingPopupWindow.showAtLocation(menuZones.getActionView(), Gravity.TOP | Gravity.END, 5, 48);
                        }
                    }
                }
            }
        } catch ( IllegalStateException e ) {
            // Avoid crash:
            e.printStackTrace();
        } catch ( IllegalArgumentException e ) {
            // Avoid crash:
        }
        // Runs after every state, including when a branch above was cut short by a caught
        // exception. mNavigationView must be set by the time a call gets past the bottom bar
        // check.
        showHideButtons(mNavigationView.getMenu());
        showHideButtons(appBarMenu);
    }

}
