package android.taxi;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.PowerManager;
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
import android.taxi.dialog.LastOrdersArrayAdapter;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.LogoutDialog;
import android.taxi.dialog.MasterDialog;
import android.taxi.dialog.NoCustomerDialog;
import android.taxi.dialog.SMSToCallCenterDialog;
import android.taxi.dialog.SOSClearDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.dialog.TaxiDialog;
import android.taxi.dialog.WebHelpDialog;
import android.taxi.model.Auction;
import android.taxi.model.AuctionAcceptanceInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.uifragments.AdvertisementFragment;
import android.taxi.uifragments.AdvertisementFragmentInterface;
import android.taxi.uifragments.AdvertisementWebViewFragment;
import android.taxi.uifragments.AuctionListFragment;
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
import android.taxi.uifragments.UnavailableFragment;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.PopupWindowCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import java.util.Date;

public class AndroidTaxiActivity extends AppCompatActivity implements
        MasterDialog.MasterDialogListener,
        CabOrderDialog.CabOrderDialogListener,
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
        StartPauseDialog.StartPauseDialogListener,
        EndPauseDialog.EndPauseDialogListener,
        OnPauseFragment.OnPauseFragmentInterface,
        EndRideDialog.EndRideDialogListener,
        TargetAcceptanceTimer.TargetAcceptanceTimerListener,
        SOSClearDialog.SOSClearDialogListener,
        JobDeleteDialog.JobDeleteDialogListener,
        JobAcceptDialog.JobAcceptDialogListener,
        UpdateMonitoring.UpdateMonitoringListener,
        Model.ModelInterface,
        AuctionArrayInterface,
        FragmentActionBarTop.ActionBarFragmentInterface,
        HandlePhonecall.HandlePhonecallInterface,
        AuctionDetailInterface,
        CallCenterTabFragment.HandleCallCenterTabFragment,
        DriverArrayAdapter.DriverArrayAdapterInterface,
        SendLogZip.OnSendLogZipListener,
        MapFragment.MapFragmentInterface,
        FiscalUnlockDialog.FiscalUnlockDialogListener,
        DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface,
        ConfirmPaymentDialog.ConfirmPaymentDialogListener,
        ActivityInterface {

    public class CallCenterPagerAdapter extends FragmentStatePagerAdapter {

        public CallCenterPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        public void setLastOrdersArrayAdapter(LastOrdersArrayAdapter arrayAdapter) {
            CallCenterTabFragment tabFragment = (CallCenterTabFragment) this.getItem(0);
            tabFragment.setLastOrdersArrayAdapter(arrayAdapter);
        }


        /**
         * Each call builds a new CallCenterTabFragment instance, so calling getItem() directly
         * never returns the fragment the pager is showing.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment = new CallCenterTabFragment();
            Bundle args = new Bundle();
            // The page position is passed under the "object" key, and the tab fragment reads it
            // from its arguments.
            args.putInt("object", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles count from 1, so position 0 gives "OBJECT 1".
            return "OBJECT " + (position + 1);
        }

        @Override
        public int getCount() {
            // The pager has exactly one page, position 0.
            return 1;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the ViewPager treat every page as changed, so
            // notifyDataSetChanged() rebuilds the page fragments instead of keeping the old ones.
            return PagerAdapter.POSITION_NONE;
        }

    }

    // The user is marked inactive after 7000 ms (7 s) without interaction.
    private static long ADVERTISEMENT_TIMEOUT = 7000L;
    private static PopupWindow helpPopupWindow;
    // This is static and is read again from preferences on every setUpUi() call.
    private static boolean largeButtonsEnabled = true;
    public static int selectedTheme;
    private ActionBar actionBar;
    private FrameLayout actionBarBottomFrame;
    private FrameLayout actionBarTopFrame;
    private IAdvertisementFragment adFragment;
    private AuctionListFragment auctionListFragment;
    private AvailableFragment availableFragment;
    private BluetoothConnectingFragment bluetoothFragment;
    private MapFragment driverInfoMapFragment;
    private DrivingFragment drivingFragment;
    private DrivingMultipleCustomersFragment drivingMultipleCustomersFragment;
    private DrivingToTargetFragment drivingToTargetFragment;
    private FloatingActionButton fabPttBottom;
    private FragmentActionBarBottom fragmentActionBarBottom;
    private FragmentActionBarTop fragmentActionBarTop;
    private GpsOffFragment gpsOffFragment;
    private HandlePhonecall handlePhonecallFragment;
    private ImageView imgBattery;
    private ImageView imgConnection;
    private ImageView imgGPS;
    private ImageView imgImr;
    private ImageView imgMeter;
    private ListView lastOrdersListView;
    private ProgressBar lastOrdersProgressBar;
    private LoginFragment loginFragment;
    private CallCenterPagerAdapter mCallCenterPagerAdapter;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private ViewPager mViewPager;
    private FrameLayout mainContainer;
    private MeterOffFragment meterOffFragment;
    private OnPauseFragment onPauseFragment;
    private PredifinedTargetsFragment predifinedTargetsFragment;
    private boolean shouldLastOrdersRefresh;
    private LinearLayout statusIcons;
    private TargetPendingFragment targetPendingFragment;
    private Thread thMonitor;
    private TextView tvSumTotal;
    private UpdateMonitoring uMonitoring;
    private UnavailableFragment unavailableFragment;

    // This holds the dialog on screen, or null. Each dialog's cancel or dismiss listener sets it
    // back to null.
    private TaxiDialog currentShowingDialog = null;

    Dialog dialog;

    Messenger mService = null;
    // Replies from the service arrive here through IncomingHandler. The same Messenger is passed
    // to the SMS dialog.
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    private Handler trackUserInactivity = new Handler();

    // Marks the user as inactive and refreshes the UI
    final Runnable trackUserInactivityRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is set first and the UI update is forced onto the UI thread, so updateUI()
            // sees the new value whichever thread runs this.
            userInactive = true;
            runOnUiThread(() -> updateUI());
        }
    };
    private Handler updateLastOrdersHandler = new Handler();
    private Resources.Theme theme = null;
    private String lastOrdersRequestType = "ONLY_MINE";
    AuctionDetailDialog auctionDetailDialog = null;

    private void setUpUi() {
        // If the preference has never been set, large buttons are on.
        largeButtonsEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_large_buttons",true);
        if (selectedTheme == 1) {
            // setTheme must run before setContentView below, or the inflated layout would not pick
            // up the chosen theme. A selectedTheme of 1 picks the night styles and any other value
            // picks the light ones.
            this.setTheme(largeButtonsEnabled ? R.style.Theme_Night : R.style.Theme_Night_SmallButtons);
        } else {
            this.setTheme(largeButtonsEnabled ? R.style.Theme_Light : R.style.Theme_Light_SmallButtons);
        }

        // The theme is read back only after setTheme, so the cached value matches the chosen
        // style.
        theme = this.getTheme();

        Log.d("AndroidTaxiActivity", "setUpUi selectedTheme " + AndroidTaxiActivity.selectedTheme);
        setContentView(R.layout.layout_drawer);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }

        // Setup drawer view
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.nav_view);
        // The drawer closes only when handleMenuItemClick reports the item as handled.
        mNavigationView.setNavigationItemSelectedListener(item -> {
            boolean result = handleMenuItemClick(item);
            if (result) {
                mDrawerLayout.closeDrawers();
            }
            return result;
        });

        imgBattery = findViewById(R.id.actionBar_battery_ic);
        imgConnection = findViewById(R.id.actionBar_connection_ic);
        imgGPS = findViewById(R.id.actionBar_gps_ic);
        imgMeter = findViewById(R.id.actionBar_meter_ic);
        imgImr = findViewById(R.id.actionBar_imr_ic);
        statusIcons = findViewById(R.id.status_icons);
        actionBarTopFrame = findViewById(R.id.fragment_action_bar_top);
        actionBarBottomFrame = findViewById(R.id.fragment_action_bar_bottom);
        fabPttBottom = findViewById(R.id.action_ptt_bottom);
        // The push-to-talk button starts hidden and is shown only when the PTT-bottom setting is
        // on.
        fabPttBottom.hide();

        fabPttBottom.setOnClickListener(view -> actionPttClicked());


        if (NetCabSettings.getPttBottom()) {
            fabPttBottom.show();
        }

    }

    private void setUpFragments() {
        unavailableFragment = new UnavailableFragment();
        loginFragment = new LoginFragment();
        bluetoothFragment = new BluetoothConnectingFragment();
        availableFragment = new AvailableFragment();
        onPauseFragment = new OnPauseFragment();
        targetPendingFragment = new TargetPendingFragment();
        // The fragments that report back get this activity as their listener right after they are
        // created.
        targetPendingFragment.bindInterfaces(this);
        drivingToTargetFragment = new DrivingToTargetFragment();
        drivingToTargetFragment.bindInterfaces(this, this);
        drivingFragment = new DrivingFragment();
        drivingFragment.bindInterfaces(this, this);
        // The WebView-based ad fragment is used from Lollipop on, unless the old-fragment setting
        // is on. Either way both implement IAdvertisementFragment and are bound the same way.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && !NetCabSettings.getOldAdvertisementFragment()) {
            adFragment = new AdvertisementWebViewFragment();
        } else {
            adFragment = new AdvertisementFragment();
        }
        adFragment.bindInterfaces(this, this);
        meterOffFragment = new MeterOffFragment();
        gpsOffFragment = new GpsOffFragment();
        handlePhonecallFragment = new HandlePhonecall();
        fragmentActionBarBottom = new FragmentActionBarBottom();
        fragmentActionBarTop = new FragmentActionBarTop();
        predifinedTargetsFragment = new PredifinedTargetsFragment();
        driverInfoMapFragment = new MapFragment();
        drivingMultipleCustomersFragment = new DrivingMultipleCustomersFragment();
        drivingMultipleCustomersFragment.setCallBack(this);
        auctionListFragment = new AuctionListFragment();
        // When multiple customers per vehicle are enabled, this list callback also removes the
        // auction from Model. onAccepted below only accepts it and refreshes the list.
        AuctionArrayInterface auctionArrayInterface = (auctionId, status) -> {
            acceptAuction(auctionId, status);
            if (NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                Model.removeAuction(auctionId);
            }
            auctionListFragment.auctionStatusChanged();
        };
        auctionListFragment.setContext(this);
        auctionListFragment.bindListeners(auctionArrayInterface, new AuctionAcceptanceInterface() {
            @Override
            public void onAccepted(long auctionId, int status) {
                acceptAuction(auctionId, status);
                auctionListFragment.auctionStatusChanged();
            }

            @Override
            public void onDeclined(long auctionId, int status) {
                // A decline is sent as "$LN" + Android id + "||" + auction id + "||" + status +
                // "*". For example, id "abc", auction 42 and status 2 give "$LNabc||42||2*".
                sendMessageToServer("$LN" + getAndroidId() + "||" + auctionId + "||" + status + "*");
                auctionListFragment.auctionStatusChanged();

            }

            @Override
            public void onAuctionDetail(Auction auction) {
                auctionDetailDialog = new AuctionDetailDialog(AndroidTaxiActivity.this, auction, new AuctionDetailInterface() {
                    @Override
                    public void auctionStatusChange(long auctionId, int status) {
                        acceptAuction(auctionId, status);
                        if (NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                            Model.removeAuction(auctionId);
                        }
                    }

                    @Override
                    public void auctionDeclined(long auctionId, int status) {
                        sendMessageToServer("$LN" + getAndroidId() + "||" + auctionId + "||" + status + "*");
                    }
                });
                // The field is cleared on cancel, so auctionDetailDialog is non-null only while a
                // detail dialog is open.
                auctionDetailDialog.setOnCancelListener(d -> auctionDetailDialog = null);
                auctionListFragment.auctionStatusChanged();


            }
        }, this);
    }


    private void setUpUiAfterFragmentInitialization() {
        // Instantiate a ViewPager and a PagerAdapter.
        mViewPager = findViewById(R.id.mainViewPager);
        mainContainer = findViewById(R.id.main_container);
        mCallCenterPagerAdapter = new CallCenterPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mCallCenterPagerAdapter);
    }


    private void setUpWakeLock() {

        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("keyguard");
        // The keyguard is disabled so that the lock screen does not cover the app.
        kl.disableKeyguard();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on at full brightness.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "android.taxi:TaxiMobile Tag");
        // With a timeout the lock releases itself after 30000 ms, so no explicit release() call is
        // needed.
        wl.acquire(30000);
    }

    private void startCheckingForUpdates() {
        uMonitoring = new UpdateMonitoring(this, this);
        // lastUpdateCheck is set to now before the monitoring thread starts, so the thread never
        // sees an unset value.
        UpdateMonitoring.lastUpdateCheck = new Date(System.currentTimeMillis());
        this.thMonitor = new Thread(uMonitoring);
        this.thMonitor.start();
        this.getVersion();
        // This Handler uses the calling thread's looper. The first update check runs 15000 ms (15
        // s) after start.
        new Handler().postDelayed(() -> {
            checkForUpdate();
        }, 15000);  //check for update after 15 seconds

    }

    //call center interfaces
    @Override
    public void openLastOrdersDialog() {
        // The countdown is removed before it is posted again, so each call restarts the full
        // ADVERTISEMENT_TIMEOUT. Without the removal, an earlier post would mark the user inactive
        // too soon.
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        // For company id 815 no dialog is built. Only the request type is reset to "ONLY_MINE",
        // and the orders are still requested below.
        if (NetCabSettings.getCompanyId() == 815) {
            lastOrdersRequestType = "ONLY_MINE";
        } else {
            TaxiDialog d = new TaxiDialog(this, selectedTheme, R.layout.last_orders_list, true, TaxiDialog.TaxiDialogType.LastOrders);
            currentShowingDialog = d;

            lastOrdersListView = d.findViewById(R.id.lvLastOrders);
            tvSumTotal = d.findViewById(R.id.tvSumTotal);
            LinearLayout llSumTotal = d.findViewById(R.id.llSumTotal);
            if (NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                llSumTotal.setVisibility(View.VISIBLE);
            } else {
                llSumTotal.setVisibility(View.GONE);
            }
            lastOrdersProgressBar = d.findViewById(R.id.pbLastOrderInProgress);
            d.setCanceledOnTouchOutside(true);
            // A cancel (back key or touch outside) stops the repeated refresh and drops the view
            // references. Later responses then have no closed dialog's views to write into.
            d.setOnCancelListener(dialog -> {

                shouldLastOrdersRefresh = false;
                lastOrdersListView = null;
                lastOrdersProgressBar = null;
                currentShowingDialog = null;
                updateLastOrdersHandler.removeCallbacks(updateLastOrdersRunnable);

            });

            View btnClose = d.findViewById(R.id.btnClose);

            btnClose.setOnClickListener(v -> d.dismiss());
        }
        // Refreshing is switched on in both branches. Only the dialog's cancel listener switches
        // it off again.
        shouldLastOrdersRefresh = true;
        requestLastOrders();

    }

    public void openSmsToCallCenterDialog(boolean openLastChat) {
        // Opening the SMS dialog counts as user activity, so the inactivity countdown restarts
        // from 7000 ms.
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        // The message list is requested before the dialog exists, so the reply can fill it as soon
        // as it arrives.
        sendRequestSMSList();

        SMSToCallCenterDialog d = new SMSToCallCenterDialog(this, selectedTheme, true, mService, mMessenger, openLastChat);
        currentShowingDialog = d;
        d.setCanceledOnTouchOutside(true);
        // A dismiss listener fires on both cancel and dismiss, so the unread count is refreshed
        // however the dialog closes.
        d.setOnDismissListener(dialog -> {
            currentShowingDialog = null;
            refreshMessagesDisplayCount();

        });


    }

    protected void openHelp() {
        if (!NetCabSettings.getUseWebHelp()) {

            // helpPopupWindow is static, so at most one help popup exists. A second call while it
            // shows does nothing.
            if (helpPopupWindow != null && helpPopupWindow.isShowing()) {
                return;
            }

            LayoutInflater layoutInflater
                    = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            // The view is inflated with a null root, so the WRAP_CONTENT size given to the
            // PopupWindow decides its size.
            View popupView = layoutInflater.inflate(R.layout.popup_help, null);

            helpPopupWindow = new PopupWindow(
                    popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            helpPopupWindow.setAnimationStyle(R.style.popupAnimationTop);
            // setElevation exists only from API 21 (Lollipop).
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                helpPopupWindow.setElevation(20.0f);
            }


            View btnClose = popupView.findViewById(R.id.llHelpPopupClose);
            btnClose.setOnClickListener(v -> helpPopupWindow.dismiss());

            View rlBackground = popupView.findViewById(R.id.rlPopupHelp);
            // A selectedTheme of 0 gives a white background and any other value gives dark gray.
            rlBackground.setBackgroundColor(getResources().getColor(selectedTheme == 0 ? R.color.white : R.color.dark_gray));

            PopupWindowCompat.setOverlapAnchor(helpPopupWindow, true);

            PopupWindowCompat.showAsDropDown(helpPopupWindow, popupView, 0, 0, Gravity.START | Gravity.TOP);

        } else {
            //use Webhelp
            currentShowingDialog = new WebHelpDialog(this, selectedTheme);
        }
    }

}
