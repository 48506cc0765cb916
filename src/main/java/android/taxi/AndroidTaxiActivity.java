package android.taxi;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.taxi.database.DataManager;
import android.taxi.dialog.BreakdownDialog;
import android.taxi.dialog.CabOrderDialog;
import android.taxi.dialog.CancelCustomerDialog;
import android.taxi.dialog.ChangeDriverCategoriesDialog;
import android.taxi.dialog.ConfirmPaymentDialog;
import android.taxi.dialog.ContactListArrayAdapter;
import android.taxi.dialog.CustomerHandledDialog;
import android.taxi.dialog.DriverArrayAdapter;
import android.taxi.dialog.DriverDispatchTypesDialog;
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
import android.taxi.dialog.SOSClearDialog;
import android.taxi.dialog.SettingsDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.dialog.TaxiDialog;
import android.taxi.dialog.ZoneArrayAdapter;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.FuelType;
import android.taxi.model.Model;
import android.taxi.model.ZoneStatus;
import android.taxi.net.DownloadVersionUpgrade;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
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
import android.taxi.util.AudioPlayer;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One activity implements every dialog, fragment and service listener, so each callback from those
 * parts arrives on this object.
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
        ActivityInterface

{

    // ######################################################
    // constants
    // ######################################################
    private static long ADVERTISEMENT_TIMEOUT = 7000;

    // The request codes 100 to 104 must stay distinct so that returned results can be told apart.
    public static final int QR_REQUEST_CODE = 100;
    public static final int BT_REQUEST_CODE = 101;
    public static final int CALL_CUSTOMER_REQUEST_CODE = 102;
    public static final int SETTINGS_REQUEST_CODE = 103;

    // voice recognition
    private static final int REQ_CODE_SPEECH_INPUT = 104;

    private static final String TAG = "AndroidTaxiActivity";

    // ######################################################
    // static variables
    // ######################################################
    private static final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);

    // Static fields are shared by all instances and outlive a recreated activity, so their values
    // carry over to the next instance.
    public static boolean streetPickup = false;
    private SettingsDialog settingsDialog = null;
    public static String PREFS_NAME = "AndroidTaxiPref";
    public static PowerManager.WakeLock fullWakeLock;
    public static PowerManager.WakeLock partialWakeLock;
    // Static, so the flag is shared by every instance of this activity.
    public static boolean canCommitFragments = true;

    private static PopupWindow helpPopupWindow;
    private static PopupWindow infoPopupWindow;
    private static boolean largeButtonsEnabled = true;

    // ######################################################
    // instance variables
    // ######################################################

    private TaxiDialog currentShowingDialog = null;
    // Holds several dialogs, while currentShowingDialog points at a single one.
    private ArrayList<TaxiDialog> showingDialogs = new ArrayList<TaxiDialog>();
    private int voipStatusThis = 0;

    Messenger mService = null;
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    final Messenger mVoiceMessenger = new Messenger(new IncomingVoiceHandler());

    public class CallCenterPagerAdapter extends FragmentStatePagerAdapter
    {
        public CallCenterPagerAdapter(FragmentManager manager)
        {
            super(manager);
        }

        public void setLastOrdersArrayAdapter(LastOrdersArrayAdapter adapter)
        {
            ((CallCenterTabFragment) getItem(0)).setLastOrdersArrayAdapter(adapter);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Builds a new fragment on every call. The page index goes into the arguments under
            // the key "object".
            Fragment fragment = new CallCenterTabFragment();
            Bundle args = new Bundle();
            args.putInt("object", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // With a single page this is always "OBJECT 1".
            return "OBJECT " + (position + 1);
        }

        @Override
        public int getCount()
        {
            // Only one page exists, so position is always 0.
            return 1;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE: always recreate the pages
            return -2;
        }
    }


    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = new Messenger(service);

            try
            {
                // The replyTo messenger lets the service answer into IncomingHandler.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;

                mService.send(msg);
            }
            catch (RemoteException ignored) {}

            // Each send has its own try, so a RemoteException on one send does not skip the later
            // ones.
            try
            {
                mService.send(Message.obtain(null, 8));
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
            try
            {
                Message msg = Message.obtain(null, 15);
                msg.replyTo = mMessenger;
                mService.send(msg);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // A null mService marks the service as unbound for later senders.
            mService = null;
        }
    };

    LayoutInflater inflater;
    View childLayout;
    RelativeLayout rlStandLoggedUnitsOverview;
    TextView phoneNumber;
    Dialog dialog;

    boolean plays = false, loaded = false;
    float volume;
    private SoundPool soundPool;
    private int soundID;
    private int soundID2;

    TextView error;
    String customer;

    LinearLayout voucher_layout;
    EditText etVoucher;
    ImageButton remove_voucher;
    int vouchers = 0;
    boolean deleteText = false;
    // Read once, when the activity object is built. A later change to the setting only shows here
    // if this field is assigned again.
    boolean userPayingWithIPayRs = NetCabSettings.getEnableIPayRs();
    long tripFarePopupDisplayedAt = 0;

    ChangeDriverCategoriesDialog driverCategoriesDialog;
    DriverDispatchTypesDialog driverDispatchTypesDialog;

    TaxiDialog standSignUpDialog;
    TaxiDialog zoneSignUpDialog;

    String calledPhoneNumber;

    FuelType.FuelTypeArrayAdapter fuelRefillTypesAdapter;
    TaxiDialog fuelRefillDialog = null;

    private Thread thMonitor;
    private Thread thTargetAcceptance;

    private int playingSoundId = 0;
    private int estimatedPickupTime = 0;
    private UpdateState uState;
    private UpdateMonitoring uMonitoring;
    private TargetAcceptanceTimer targetAcceptanceTimer;

    private long lastAuctionAcceptId = 0;

    public enum UpdateState
    {Current, Downloading, Ready}

    private int versionCode;
    private int versionCodeService;

    private LoginFragment loginFragment;
    private OnPauseFragment onPauseFragment;
    private TargetPendingFragment targetPendingFragment;
    private DrivingToTargetFragment drivingToTargetFragment;
    private DrivingMultipleCustomersFragment drivingMultipleCustomersFragment;
    private AvailableFragment availableFragment;
    private MeterOffFragment meterOffFragment;
    private UnavailableFragment unavailableFragment;
    private GpsOffFragment gpsOffFragment;
    private BluetoothConnectingFragment bluetoothFragment;
    private IAdvertisementFragment adFragment;
    private AuctionListFragment auctionListFragment;
    private FragmentActionBarTop fragmentActionBarTop;
    private HandlePhonecall handlePhonecallFragment;
    private FragmentActionBarBottom fragmentActionBarBottom;

    private String unitId;
    private String unitStand;

    //menu items
    private MenuItem menuSms;
    private MenuItem menuInvoice;
    private MenuItem menuLastOrders;
    private MenuItem menuGroupList;
    private MenuItem menuDriverInfo;
    private MenuItem menuTripInfo;
    private MenuItem menuZones;
    private MenuItem menuStands;
    private MenuItem menuExit;
    private MenuItem menuGroupInformation;
    private MenuItem menuGroupCommunication;
    private MenuItem menuGsmCall;
    private MenuItem menuPtt;
    private MenuItem menuRtt;
    private MenuItem menuPanic;
    private MenuItem menuStatusGps;
    private MenuItem menuStatusBattery;
    private MenuItem menuStatusImr;
    private MenuItem menuStatusConnection;
    private MenuItem menuStatusTaximeter;
    private MenuItem menuTheme;
    private MenuItem menuNavigation;
    private MenuItem menuAuctions;
    private MenuItem menuAddJob;
    private MenuItem menuFuelReport;
    private MenuItem menuDispatchTypes;
    private MenuItem menuDriverMap;

    private Menu appBarMenu;

    private FrameLayout mainContainer;

    private TextView tvTotalFare;
    private TextView tvTotalFareCurrency;
    EditText etEnterTaxiFare;

    private int mBindFlag;
    private Messenger mServiceMessenger;
    boolean mIsBound;

    // Message handling infrastructure
    private class IncomingVoiceHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
                case 5:
                    // Commands that contain "accept" win over any number in them. For example,
                    // "accept in 5 minutes" calls onVoiceRecognitionTargetAccepted(3), not 5.
                    String commandText = msg.getData().getString("str1");
                    // Voice commands only act while the target-pending screen is visible. The
                    // toast below is shown either way.
                    if (targetPendingFragment.isVisible() && commandText != null) {
                        if (commandText.toLowerCase().contains("accept")) {
                            targetPendingFragment.onVoiceRecognitionTargetAccepted(3);
                        }
                        else if (commandText.toLowerCase().contains("minut")) {
                            // Words are split on single spaces, and the first positive integer is
                            // used. "in 0 or 8 minutes" gives 8. If no word is a positive integer,
                            // nothing is accepted.
                            String[] substrings = commandText.split(" ");
                            for (String substring : substrings) {
                                int number;
                                try {
                                    number = Integer.parseInt(substring.trim());
                                } catch (NumberFormatException e) {
                                    // not a number, try the next word
                                    continue;
                                }
                                if (number > 0) {
                                    targetPendingFragment.onVoiceRecognitionTargetAccepted(number);
                                    break;
                                }
                            }
                        }
                    }
                    Toast.makeText(AndroidTaxiActivity.this, msg.getData().getString("str1"), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            mServiceMessenger = new Messenger(service);

            try {
                // The replyTo is mVoiceMessenger, so replies from this service reach
                // IncomingVoiceHandler and not IncomingHandler.
                Message msg = Message.obtain(null, 3);
                msg.replyTo = mVoiceMessenger;

                mServiceMessenger.send(msg);
            } catch (RemoteException ignored) {}
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            // A null mServiceMessenger marks the voice service as unbound.
            mServiceMessenger = null;
        }
    };

    private MediaPlayer mpNotification;
    private AudioPlayer standLostSoundPlayer;
    AudioPlayer auctionWonAudioPlayer;

    // Stand info requester
    private static final long STANDS_UPDATE_TIME = 15000;

    private static final long LAST_ORDER_UPDATE_TIME = 15000;
    private boolean shouldLastOrdersRefresh;
    // Default scope of the last-orders request until it is changed.
    private String lastOrdersRequestType = "ONLY_MINE";

    public static int counter = 0;

    private TextToSpeech tts;
    private DataManager dataManager;

    // Information views
    private ListView callHistoryListView;
    private ProgressBar callHistoryProgressBar;
    private ContactListArrayAdapter contactListArray;
    private GridView contactListGridView;
    private ProgressBar contactListProgressBar;
    private GridView driverInformationGridView;
    private ProgressBar driverInformationProgressBar;
    private LastOrdersArrayAdapter lastOrdersArray;
    private ListView lastOrdersListView;
    private ProgressBar lastOrdersProgressBar;
    private ZoneArrayAdapter standArray;
    private GridView standInformationGridView;
    private ProgressBar standInformationProgressBar;
    private GridView tripInformationGridView;
    private ProgressBar tripInformationProgressBar;
    private GridView zoneInformationGridView;
    private ProgressBar zoneInformationProgressBar;
    private List<ZoneStatus> zoneList;
    private RecyclerView zoneSignupListView;
    DriverArrayAdapter driverArray = null;
    LinearLayout llAlarmsClear = null;

    private int msgStandId;
    private String msgStandName;
    private int standId = 0;
    private boolean registeredToStand = false;
    private boolean standDismissed = false;
    private boolean userInactive = false;

    // Marks the user as inactive and refreshes the UI
    private Handler trackUserInactivity = new Handler();
    // The Handler was made on the creating thread, and runOnUiThread keeps updateUI on the UI
    // thread wherever this runs.
    final Runnable trackUserInactivityRunnable = new Runnable() {
        @Override
        public void run() {
            userInactive = true;
            runOnUiThread(() -> updateUI());
        }
    };

    // Provides Runnable for updating last orders.
    private Handler updateLastOrdersHandler = new Handler();
    // This runnable never posts itself again. Turning shouldLastOrdersRefresh off stops requests
    // at the next run, and removeCallbacks only drops copies already queued.
    final Runnable updateLastOrdersRunnable = new Runnable() {
        @Override
        public void run() {
            if (shouldLastOrdersRefresh) {
                requestLastOrders();
                Log.d(TAG, "Requesting $RO");
            } else {
                updateLastOrdersHandler.removeCallbacks(updateLastOrdersRunnable);
                Log.d(TAG, "Stopping $RO requests");
            }
        }
    };

    // Stand info thread
    private Handler updateStandsHandler = new Handler();
    // A null stand grid view means the stand view is gone, which ends the polling. As with the
    // last-orders runnable, it never reposts itself.
    final Runnable updateStandsRunnable = new Runnable() {
        @Override
        public void run() {
            if (standInformationGridView != null) {
                requestStandInformation();
                Log.d(TAG, "Requesting $RS");
            } else {
                updateStandsHandler.removeCallbacks(updateStandsRunnable);
                Log.d(TAG, "Stopping $RS requests");
            }
        }
    };

    // Server version handlers
    public Handler serverVersionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Texts of one character or less are ignored, and text that does not parse keeps
            // verCode at 0, which the > 0 test rejects. Any other code that differs from
            // versionCode starts an update, even a lower one. For example, "57" against
            // versionCode 56 updates, and "7" is ignored because of its length.
            if (msg.obj.toString().length() > 1) {
                String s = msg.obj.toString();
                int verCode = 0;
                try {
                    verCode = Integer.parseInt(s);
                } catch (NumberFormatException ignored) {
                }
                log.info("Handler: newVersionCode " + verCode);
                Log.d(TAG, "Server version: " + verCode);
                if (verCode > 0 && verCode != versionCode) {
                    updateApp("AndroidTaxi", verCode);
                }
            }
        }
    };

    // Works the same way as serverVersionHandler, but checks against versionCodeService and
    // updates "IMRService". Here a parse failure is logged, and the code is still rejected as 0.
    public Handler serverVersionServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Handler: " + msg.obj.toString());
            if (msg.obj.toString().length() > 1) {
                String s = msg.obj.toString();
                int verCode = 0;
                try {
                    verCode = Integer.parseInt(s);
                } catch (NumberFormatException nfe) {
                    Log.e(TAG, "NumberFormatException: " + nfe.toString());
                }

                log.info("Handler: newVersionCodeService " + verCode + ", versionCodeService = " + versionCodeService);

                if (verCode > 0 && verCode != versionCodeService) {
                    updateApp("IMRService", verCode);
                }
            }
        }
    };

    private boolean connectionActive = false;
    private boolean gpsFixed = false;
    private TextView tvStandId;
    private TextView tvZoneId;
    private TextView tvLoggedUnit;
    private TextView tvDriverActive;

    // Views
    private LinearLayout statusIcons;
    private ImageView imgImr;
    private ImageView imgConnection;
    private ImageView imgGPS;
    private ImageView imgBattery;
    private ImageView imgMeter;
    private ImageView userIdImage;

    // Stays null until a target is set.
    private Target target = null;
    private String unitZone = "";
    private String queuePosition = "";

    private boolean settings_noCustomerTimer = false;

    private Resources.Theme theme = null;
    private DrawerLayout mDrawerLayout;
    private ActionBar actionBar;

    private AlertDialog onCancelCustomerDialog;
    private AlertDialog timeEstimationDialog;
    private AlertDialog targetAcceptDialog;
    private AlertDialog interventionDialog;
    private AlertDialog auctionAcceptDialog;

    public static int selectedTheme;

    // Matches the single page returned by CallCenterPagerAdapter.getCount.
    private static final int NUM_OF_TABS = 1;

    private PopupWindow updateDownloadingPopupWindow = null;
    private PopupWindow ringingCallsPopupWindow = null;
    private PopupWindow callEndPopupWindow = null;

    private ProgressBar pbPopupUpdateDownloading;

    private TextView tVPopupRingingCalls;
    private TextView tVPopupAnsweredCalls;
    private TextView tVPopupLimitCalls;

    private Button btnPopupCallEnd;

    /**
     * The pager widget of the call center tabs.
     */
    private ViewPager mViewPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private CallCenterPagerAdapter mCallCenterPagerAdapter;

    private NavigationView mNavigationView;
    private LinearLayout llUserData;
    private FloatingActionButton fabPttBottom;

    private FrameLayout actionBarTopFrame;
    private FrameLayout actionBarBottomFrame;
    private DrivingFragment drivingFragment;
    private DownloadVersionUpgrade downloadTask;

    private boolean taxiFarePopupDisplayed = false;

    private boolean tripFarePopupDisplayed = false;
    private boolean keepAuctionDialogOpen = false;
    private boolean isBlacklistedAppPresent = false;
    private StringBuilder blacklistedAppNames;
    private boolean forceScreenOnByFragment = false;
    private boolean shouldTargetAcceptanceSoundPlay = false;

    private List<String> currentRingingCalls = new ArrayList<>();

    private PredifinedTargetsFragment predifinedTargetsFragment;


    private TextView tvSumTotal;
    private MapFragment driverInfoMapFragment;
}
