package android.taxi;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.taxi.dialog.AuctionDetailDialog;
import android.taxi.dialog.AuctionDialog;
import android.taxi.dialog.AuctionListDialog;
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
import android.taxi.dialog.TaxiDialog;
import android.taxi.model.Auction;
import android.taxi.model.AuctionAcceptanceInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.model.SmsMessage;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.service.NetCabService;
import android.taxi.uifragments.AdvertisementFragmentInterface;
import android.taxi.uifragments.AuctionListFragment;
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
import android.taxi.uifragments.UnavailableFragment;
import android.taxi.util.NetCabSettings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.Date;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
        MapFragment.MapFragmentInterface ,
        FiscalUnlockDialog.FiscalUnlockDialogListener,
        DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface,
        ConfirmPaymentDialog.ConfirmPaymentDialogListener,
        ActivityInterface
    {

    private static final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);

    // Milliseconds (7 s) of no interaction before trackUserInactivityRunnable marks the user
    // inactive.
    private static long ADVERTISEMENT_TIMEOUT = 7000;

    private MenuItem menuAuctions;

    private Handler trackUserInactivity = new Handler();

    // May run off the UI thread's call chain, so the UI refresh is posted with runOnUiThread.
    final Runnable trackUserInactivityRunnable = new Runnable() {
        @Override
        public void run() {
            userInactive = true;
            runOnUiThread(() -> updateUI());
        }
    };

    private long lastAuctionAcceptId = 0;

    boolean mIsBound;
    TaxiDialog standSignUpDialog;
    TaxiDialog zoneSignUpDialog;

    private HandlePhonecall handlePhonecallFragment;
    private AvailableFragment availableFragment;
    private DrivingFragment drivingFragment;
    private OnPauseFragment onPauseFragment;
    private UnavailableFragment unavailableFragment;

    // Updates the auctions menu item. The "active" icon is shown only when multiple customers per
    // vehicle is enabled and at least one auction exists; every other case gets the plain icon.
    private void refreshAuctionDisplayCount() {
        if (NetCabSettings.getEnableMultipleCustomerPerVehicle() && Model.auctions.size() > 0) {
            menuAuctions.setIcon(R.drawable.ic_notifications_active_black_24dp);
        } else if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
            menuAuctions.setIcon(R.drawable.ic_notifications_none_black_24dp);
        } else {
            menuAuctions.setIcon(R.drawable.ic_notifications_none_black_24dp);
        }

        // The action view is replaced on every call, so the badge and click listener must be set
        // again each time. Failures here are printed and swallowed, and the icon set above stays.
        try {
            menuAuctions.setActionView(R.layout.action_bar_auction_notification);
            View actionView = menuAuctions.getActionView();
            TextView auctionBadge = (TextView) actionView.findViewById(R.id.auctionNotificationBadge);

            if (Model.auctions.size() > 0) {
                auctionBadge.setText(String.valueOf(Model.auctions.size()));
                auctionBadge.setVisibility(View.VISIBLE);
            } else {
                auctionBadge.setVisibility(View.GONE);
            }

            actionView.setOnClickListener(v -> openAuctionList());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static int selectedTheme;
    /**
     * tries to retrieve an appropriate android device name from the build constants -
     * without any additional permissions
     */
        public String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }
        // Null or empty input gives "". Only the first character is upper-cased; the rest is left
        // as is.
        private String capitalize(String s) {
            if (s == null || s.length() == 0) {
                return "";
            }
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                return s;
            } else {
                return Character.toUpperCase(first) + s.substring(1);
            }
        }

        /**
         * returns the density bucket name (ldpi/mdpi/hdpi/xhdpi/xxhdpi/tv/xXXhdpi) or "unknown"
         */
        private String getDeviceDensity()
        {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Only exact bucket values match. In-between densities such as 420 or 560 return
            // "unknown".
            switch( metrics.densityDpi )
            {
                case DisplayMetrics.DENSITY_LOW:
                    return "ldpi";
                case DisplayMetrics.DENSITY_MEDIUM:
                    return "mdpi";
                case DisplayMetrics.DENSITY_HIGH:
                    return "hdpi";
                case DisplayMetrics.DENSITY_XHIGH:
                    return "xhdpi";
                case DisplayMetrics.DENSITY_XXHIGH:
                    return "xxhdpi";
                case DisplayMetrics.DENSITY_TV:
                    return "tv";
                case 640: //XXXHDPI
                    return "xXXhdpi";
                default:
                    return "unknown";
            }
        }

        /**
         * returning the device resolution
         */
        @SuppressLint("NewApi")
        private String getDeviceResolution() {
            Display display = getWindowManager().getDefaultDisplay();
            int width;
            int height;
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
            // Width first, e.g. "1080x1920". The order follows the current orientation.
            return width + "x" + height;
        }

        @Override
        public void onBluetoothLogoutSelected() {
            onLogoutSelected();
        }

            private TaxiDialog currentShowingDialog = null;
            TaxiDialog auctionDialog = null;
            AuctionDetailDialog auctionDetailDialog = null;

            boolean auctionDisplayType = false; //false: available fragment, true: auction list

            // Shows the auctions as a dialog. Which dialog is built depends on
            // getEnableNewAuctionDisplay(): AuctionDialog when it is off, AuctionListDialog when
            // it is on.
            private void openAuctionList() {
                NetCabService.log.debug("LICITATION -- openAuctionList");
                // Remove before posting, so only one inactivity callback is ever pending and the
                // timeout restarts from now.
                trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
                trackUserInactivity.postDelayed(trackUserInactivityRunnable,ADVERTISEMENT_TIMEOUT);
                if (!NetCabSettings.getEnableNewAuctionDisplay()) {
                    auctionDialog = new AuctionDialog(this, selectedTheme, AndroidTaxiActivity.this, new AuctionAcceptanceInterface() {
                        @Override
                        public void onAccepted(long id, int minutes) {
                            acceptAuction(id, minutes);
                        }

                        @Override
                        public void onDeclined(long id, int minutes) {
                            // Decline message, e.g. id 42 and 5 minutes gives "$LN" + androidId +
                            // "||42||5*".
                            sendMessageToServer("$LN" + getAndroidId() + "||" + id + "||" + minutes + "*");
                        }

                        @Override
                        public void onAuctionDetail(Auction auction) {

                            // For company ids 640 and 800 a tap opens the detail dialog. For all
                            // others the tap toggles the auction's selection directly.
                            if (NetCabSettings.getCompanyId() == 640 || NetCabSettings.getCompanyId() == 800) {
                                auctionDetailDialog = new AuctionDetailDialog(AndroidTaxiActivity.this, auction, new AuctionDetailInterface() {

                                    @Override
                                    public void auctionStatusChange(long auctionId, int minutes) {
                                        acceptAuction(auctionId, minutes);
                                        if (NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                                            Model.removeAuction(auctionId);
                                        }
                                    }

                                    @Override
                                    public void auctionDeclined(long auctionId, int minutes) {
                                        sendMessageToServer("$LN" + getAndroidId() + "||" + auctionId + "||" + minutes + "*");
                                    }
                                });
                                auctionDetailDialog.setOnCancelListener(dialog -> {
                                    auctionDetailDialog = null;
                                });
                            } else {
                                if (auction.isSelected()) {
                                    auction.setSelected(false);
                                    // The minutes come from Model.auctionTime, indexed by the
                                    // auction's selected time slot.
                                    onDeclined(auction.getId(), Model.auctionTime[auction.getTimeSelected()]);
                                } else {
                                    // An unselected auction is only accepted when the time cannot
                                    // be chosen or a default time is preselected. Otherwise the
                                    // tap changes nothing, but the dialog is still refreshed.
                                    if (!NetCabSettings.getAuctionTimeSelectable() || NetCabSettings.getEnableAuctionTimeDefaultSelection()) {
                                        auction.setSelected(true);
                                        onAccepted(auction.getId(), Model.auctionTime[auction.getTimeSelected()]);
                                    }
                                }
                                ((AuctionDialog) auctionDialog).auctionStatusChanged();
                            }
                        }
                    });
                    currentShowingDialog = auctionDialog;
                    // Reacts only to a completed back press (key up, not canceled). cancel() fires
                    // the cancel listener, which clears auctionDialog.
                    auctionDialog.setOnKeyListener((di, i, ke) -> {
                        if (i == KeyEvent.KEYCODE_BACK && ke.getAction() == KeyEvent.ACTION_UP && !ke.isCanceled()) {
                            di.cancel();
                            return true;
                        }
                        return false;
                    });
                    TextView tvAuctionCount = (TextView) auctionDialog.findViewById(R.id.tvAuctionCount);
                    if (tvAuctionCount != null)
                        tvAuctionCount.setText(Model.auctions == null ? "0" : String.valueOf(Model.auctions.size()));
                    auctionDialog.setOnCancelListener(dialog -> {
                        auctionDialog = null;
                    });
                } else {
                    // Set before the early return below, so the flag is raised even when the list
                    // is already on screen.
                    if (NetCabSettings.getReopenAuctionDialogOnTargetRefused()) {
                        setKeepAuctionDialogOpen(true);
                    }

                    // the auction list is already on screen
                    if (auctionDialog != null && currentShowingDialog == auctionDialog && auctionDialog.isShowing()) {
                        return;
                    }
                    // Accepts only while the list dialog exists and is showing. With multiple
                    // customers per vehicle the auction is also dropped from Model.auctions.
                    AuctionArrayInterface auctionArrayInterface = (auctionId, minutes) -> {
                        if (auctionDialog != null) {
                        if (auctionDialog.isShowing()) {
                            acceptAuction(auctionId, minutes);
                            if (NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                                Model.removeAuction(auctionId);
                            }
                            ((IAuctionDialog) auctionDialog).auctionStatusChanged();
                        }
                    }
                    };

                    auctionDialog = new AuctionListDialog(this, selectedTheme, auctionArrayInterface, new AuctionAcceptanceInterface() {
                        @Override
                        public void onAccepted(long id, int minutes) {
                            acceptAuction(id, minutes);
                            ((IAuctionDialog) auctionDialog).auctionStatusChanged();
                        }

                        @Override
                        public void onDeclined(long id, int minutes) {
                            sendMessageToServer("$LN" + getAndroidId() + "||" + id + "||" + minutes + "*");
                            ((IAuctionDialog) auctionDialog).auctionStatusChanged();
                        }

                        @Override
                        public void onAuctionDetail(Auction auction) {
                            auctionDetailDialog = new AuctionDetailDialog(AndroidTaxiActivity.this, auction, new AuctionDetailInterface() {
                                @Override
                                public void auctionStatusChange(long auctionId, int minutes) {
                                    acceptAuction(auctionId, minutes);
                                    if (NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                                        Model.removeAuction(auctionId);
                                    }
                                }

                                @Override
                                public void auctionDeclined(long auctionId, int minutes) {
                                    sendMessageToServer("$LN" + getAndroidId() + "||" + auctionId + "||" + minutes + "*");
                                }
                            });
                            auctionDetailDialog.setOnCancelListener(dialog -> {
                                auctionDetailDialog = null;
                            });
                            ((IAuctionDialog) auctionDialog).auctionStatusChanged();
                        }
                    }, NetCabService.getCurrentLocation());
                    ((AuctionListDialog)auctionDialog).setActivityListener(AndroidTaxiActivity.this);
                    currentShowingDialog = auctionDialog;
                    // Dialog.cancel() also dismisses, so this clears auctionDialog on both cancel
                    // and dismiss.
                    auctionDialog.setOnDismissListener(dialog -> {
                        auctionDialog = null;
                    });
                    addOpenDialog(auctionDialog);
                    // With no stands loaded, StandsRequested is reset to false.
                    if (Model.getStands().size() <= 0) {
                        Model.StandsRequested = false;
                    }
                }
            }

            private void toggleAuctionListFragment() {
                // Flips between the available view and the auction list, then redraws through
                // showAvailableFragment.
                auctionDisplayType = !auctionDisplayType;
                showAvailableFragment();
            }

            private AlertDialog auctionAcceptDialog;

            // The auction list fragment gets the current location even when the driver is not
            // Available.
            void showAvailableFragment()  {
                if (auctionListFragment != null) {
                    auctionListFragment.updateLocation(NetCabService.getCurrentLocation());
                }
                if(Model.getDriverState() != Model.DriverState.Available) {
                    return;
                }
                // auctionDisplayType picks the fragment: false shows availableFragment, true shows
                // auctionListFragment. A fragment already visible is not replaced again.
                if(!availableFragment.isVisible() && !auctionDisplayType) {
                    replaceFragment(availableFragment);
                } else if (!auctionListFragment.isVisible() && auctionDisplayType) {
                    replaceFragment(auctionListFragment);
                }

            }

            void showUnavailableFragment() {
                if(!unavailableFragment.isVisible()) {
                    replaceFragment(unavailableFragment);
                }
            }


            void showOnPauseFragment() {
                if(!onPauseFragment.isVisible()) {
                    replaceFragment(onPauseFragment);
                    // 3600*1000 ms = one hour. It is set only when the fragment is newly shown, so
                    // repeat calls do not restart the timer.
                    onPauseFragment.setTimerTime(3600*1000);
                }
            }

            void showDrivingFragment() {
                if(Model.getDriverState() != Model.DriverState.Driving) {
                    return;
                }
                if(!drivingFragment.isVisible()) {
                    replaceFragment(drivingFragment);
                }
            }

            // Order matters: an open auction dialog gets the auction first; otherwise each of the
            // four "don't open" settings updates the badge, plays the sound and returns early, so
            // the screen is not woken. The list only opens by itself when multiple customers per
            // vehicle and the new auction display are both off.
            @Override
            public void newAuctionPending() {
                if (auctionDialog != null && auctionDialog.isShowing()) {
                    ((IAuctionDialog) auctionDialog).newAuctionPending();
                } else if (NetCabSettings.getDisableAuctionListOpeningIfSelectingZones() && zoneSignUpDialog!=null && zoneSignUpDialog.isShowing()) {
                    NetCabService.log.debug("AUCTION_DIALOG -- auction list not opened because of setting, see newAuctionPending in AndroidTaxiActivity");
                    refreshAuctionDisplayCount();
                    playSoundNotificationForNewAuction();
                    return;
                } else if (NetCabSettings.getDisableAuctionListOpeningIfStandInfoIsOpen() && currentShowingDialog!=null && currentShowingDialog.dialogType==TaxiDialog.TaxiDialogType.StandInfo) {
                    NetCabService.log.debug("AUCTION_DIALOG -- auction list not opened because of setting, see newAuctionPending in AndroidTaxiActivity");
                    refreshAuctionDisplayCount();
                    playSoundNotificationForNewAuction();
                    return;
                } else if (NetCabSettings.getDisableAuctionListOpeningIfTargetHistoryIsOpen() && currentShowingDialog!=null && currentShowingDialog.dialogType==TaxiDialog.TaxiDialogType.LastOrders) {
                    NetCabService.log.debug("AUCTION_DIALOG -- auction list not opened because of setting, see newAuctionPending in AndroidTaxiActivity");
                    refreshAuctionDisplayCount();
                    playSoundNotificationForNewAuction();
                    return;
                } else if (NetCabSettings.getDisableAuctionListOpeningIfStandSignUpOpen() && standSignUpDialog!=null && standSignUpDialog.isShowing()) {
                    NetCabService.log.debug("AUCTION_DIALOG -- auction list not opened because of setting, see newAuctionPending in AndroidTaxiActivity");
                    refreshAuctionDisplayCount();
                    playSoundNotificationForNewAuction();
                    return;
                } else if (!NetCabSettings.getEnableMultipleCustomerPerVehicle() && !NetCabSettings.getEnableNewAuctionDisplay()) {
                    openAuctionList();
                }

                refreshAuctionDisplayCount();

                if (auctionListFragment.isVisible()) {
                    auctionListFragment.newAuctionPending();
                }

                // The screen is woken only when the service is not bound and the company id is
                // neither 370 nor 815.
                wakeScreen(!mIsBound && NetCabSettings.getCompanyId() != 370 && NetCabSettings.getCompanyId() != 815);
                playSoundNotificationForNewAuction();
            }

            @Override
            public void auctionRemoved(long auctionId) {
                if (auctionDialog != null && auctionDialog.isShowing()) {
                    ((IAuctionDialog) auctionDialog).auctionRemoved();
                }
                if (auctionDetailDialog != null && auctionDetailDialog.isShowing() && auctionDetailDialog.getId() == auctionId) {
                    auctionDetailDialog.dismiss();
                }
                if (auctionAcceptDialog != null && auctionAcceptDialog.isShowing() && lastAuctionAcceptId == auctionId) {
                    auctionAcceptDialog.dismiss();
                }
                if (auctionListFragment.isVisible()) {
                    auctionListFragment.auctionRemoved();
                }
                refreshAuctionDisplayCount();
            }

            /***
             * SMS functionality
             */

            private MenuItem menuSms;
            private AuctionListFragment auctionListFragment;

            private void refreshMessagesDisplayCount() {
                // The badge is drawn only when the "display_new_message_popup" preference is
                // false. It defaults to true, so by default nothing is done here.
                if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("display_new_message_popup", true)) {
                    try {
                        menuSms.setActionView(R.layout.action_bar_messages_notification);
                        View actionView = menuSms.getActionView();
                        TextView emailBadge = (TextView) actionView.findViewById(R.id.messagesNotificationBadge);

                        if (SmsMessage.getUnreadMessageCount() > 0) {
                            emailBadge.setText(String.valueOf(SmsMessage.getUnreadMessageCount()));
                            emailBadge.setVisibility(View.VISIBLE);
                        } else {
                            emailBadge.setVisibility(View.GONE);
                        }

                        actionView.setOnClickListener(v -> openSmsToCallCenterDialog(false));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //for auction dialog
            @Override
            public void auctionStatusChange(long auctionId, int minutes) {
                if (auctionDialog != null && auctionDialog.isShowing()) {
                    acceptAuction(auctionId, minutes);
                    if (NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                        Model.removeAuction(auctionId);
                    }
                    ((IAuctionDialog) auctionDialog).auctionStatusChanged();
                }
                if (auctionListFragment.isVisible()) {
                    auctionListFragment.auctionStatusChanged();
                }
            }

            @Override
            public void auctionDeclined(long auctionId, int minutes) { //Decline auction
                sendMessageToServer("$LN" + getAndroidId() + "||" + auctionId + "||" + minutes + "*");
            }


            /**
             * we have received a unit dispatch
             * @param TargetIdOrUnitOrPhone -- phone number for mode 0, job id for mode 2
             * @param UnitTimeOut
             * @param callInDispatch // 0 => set phone number // 1 => clear phone number // 2 => set job id
             */
            @Override
            public void unitDispatching(String TargetIdOrUnitOrPhone, Date UnitTimeOut, int callInDispatch) {
                // Modes other than 0, 1 and 2 leave the phone call fragment untouched and only
                // refresh the UI. UnitTimeOut is not used here.
                if (callInDispatch == 2) {
                    handlePhonecallFragment.setJobId(TargetIdOrUnitOrPhone);
                    handlePhonecallFragment.setFragment();
                } else if (callInDispatch == 1) {
                    // Mode 1 clears by setting an empty phone number.
                    handlePhonecallFragment.setPhoneNumber("");
                    handlePhonecallFragment.setFragment();
                } else if (callInDispatch == 0) {
                    handlePhonecallFragment.setPhoneNumber(TargetIdOrUnitOrPhone);
                    handlePhonecallFragment.setFragment();
                }
                updateUI();
            }

            @Override
            public void unitStoppedDispatching() {
                updateUI();
            }

            @Override
            public void onDispatchFinished(String targetId) {
                // Sends "$BY" + androidId + "||" + targetId. The edit variant below uses "$BU" in
                // the same format.
                sendMessageToServer("$BY" + getAndroidId() + "||" + targetId);
            }

            @Override
            public void onDispatchEditFinished(String targetId) {
                sendMessageToServer("$BU" + getAndroidId() + "||" + targetId);
            }
        }
