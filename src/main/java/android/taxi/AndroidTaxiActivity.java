package android.taxi;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.taxi.adapter.ZoneSignupAdapter;
import android.taxi.adverts.Advertisement;
import android.taxi.database.DataManager;
import android.taxi.dialog.AddressSignupDialog;
import android.taxi.dialog.AuctionDetailDialog;
import android.taxi.dialog.AuctionDialog;
import android.taxi.dialog.AuctionListDialog;
import android.taxi.dialog.BreakdownDialog;
import android.taxi.dialog.CabOrderDialog;
import android.taxi.dialog.CallHistoryArrayAdapter;
import android.taxi.dialog.CancelCustomerDialog;
import android.taxi.dialog.CancelCustomerReasonDialog;
import android.taxi.dialog.ChangeDriverCategoriesDialog;
import android.taxi.dialog.ChooseLogoutEndShiftDialog;
import android.taxi.dialog.ConfirmPaymentDialog;
import android.taxi.dialog.ContactListArrayAdapter;
import android.taxi.dialog.CustomerHandledDialog;
import android.taxi.dialog.DriverArrayAdapter;
import android.taxi.dialog.DriverDispatchTypesDialog;
import android.taxi.dialog.EndPauseDialog;
import android.taxi.dialog.EndRideDialog;
import android.taxi.dialog.EndShiftDialog;
import android.taxi.dialog.FiscalUnlockDialog;
import android.taxi.dialog.IAuctionDialog;
import android.taxi.dialog.IPayDialog;
import android.taxi.dialog.InterventionDialog;
import android.taxi.dialog.InvoiceDialog;
import android.taxi.dialog.JobAcceptDialog;
import android.taxi.dialog.JobDeleteDialog;
import android.taxi.dialog.LastOrdersArrayAdapter;
import android.taxi.dialog.LastOrdersDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.LogoutDialog;
import android.taxi.dialog.MasterDialog;
import android.taxi.dialog.NoCustomerDialog;
import android.taxi.dialog.PaymentReminderDialog;
import android.taxi.dialog.SMSToCallCenterDialog;
import android.taxi.dialog.SOSClearDialog;
import android.taxi.dialog.SettingsDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.dialog.StreetPickupMultipleCustomersDialog;
import android.taxi.dialog.TargetCanceledDialog;
import android.taxi.dialog.TargetDetailDialog;
import android.taxi.dialog.TaxiBlokRideIdDialog;
import android.taxi.dialog.TaxiDialog;
import android.taxi.dialog.TaxiDialog.TaxiDialogType;
import android.taxi.dialog.TripArrayAdapter;
import android.taxi.dialog.WebHelpDialog;
import android.taxi.dialog.ZoneArrayAdapter;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.FiscalRegisterService;
import android.taxi.fiscal.Invoice;
import android.taxi.meterinterface.HALEConnection;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.meterinterface.protocol.HaleMCT06Protocol;
import android.taxi.meterinterface.protocol.ITaksiIPrintProtocol;
import android.taxi.model.AddressSuggestion;
import android.taxi.model.Auction;
import android.taxi.model.AuctionAcceptanceInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.BlacklistedApp;
import android.taxi.model.ContactInfo;
import android.taxi.model.FuelType;
import android.taxi.model.LastOrder;
import android.taxi.model.Model;
import android.taxi.model.Model.DriverState;
import android.taxi.model.SmsMessage;
import android.taxi.model.SoftwareTaximeter;
import android.taxi.model.ZoneStatus;
import android.taxi.net.DownloadString;
import android.taxi.net.DownloadVersionUpgrade;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.permission.PermissionManager;
import android.taxi.preferences.IMessageAction;
import android.taxi.preferences.MessageAction;
import android.taxi.protocol.DriverCommunicationProtocol;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.protocol.DriverCommunicationProtocolMessage.DCPMDriverMapDataRequest;
import android.taxi.readytowash.Ready2Wash;
import android.taxi.service.NetCabService;
import android.taxi.service.VoiceCommandService;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.request.DispatchTypes;
import android.taxi.service.webservice.request.GetBlacklistedApps;
import android.taxi.service.webservice.request.GetDriverCategories;
import android.taxi.service.webservice.request.ShiftReportDriverExistsOnVehicle;
import android.taxi.service.webservice.request.ShiftReportDriverFinish;
import android.taxi.service.webservice.request.ShiftReportDriverStart;
import android.taxi.taxilibrary.Stand;
import android.taxi.taxilibrary.StandUnitOrder;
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
import android.taxi.util.AudioPlayer;
import android.taxi.util.CrashReporting;
import android.taxi.util.LogbackConfigurator;
import android.taxi.util.NetCabSettings;
import android.taxi.util.WifiAccessPointmanager;
import android.taxi.util.settings.SettingsFactory;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import java.io.File;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Main activity for all interaction and communication (with user or server).</b>
 * <p>
 * One activity implements every dialog, fragment and service listener, so each callback from those
 * parts arrives on this object.
 * updateUI switches the visible fragment, dialogs and menu items according to
 * Model.getDriverState().
 * <p>
 * MessageReceived turns server text into model state, dialogs and UI updates. Driver actions are
 * sent to the server as $-prefixed, *-terminated messages, and the looping new-target sound is
 * played from here.
 * <p>
 * It talks to a bound service by sending Message objects to mService. Every outgoing message
 * carries mMessenger as replyTo so that answers come back to IncomingHandler.
 * <p>
 * The fare dialog code is shared by single rides
 * (idTarget null) and by rides with several customers per vehicle (idTarget set).
 */
@SuppressWarnings("deprecation")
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
    // Delay in milliseconds after which the user counts as inactive and the UI is refreshed. Every
    // reschedule removes the pending callback first, so only one timer is ever queued.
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

    // Static, so it keeps its value across activity instances. When true, the fare dialog skips
    // preselecting the target's payment method. It is reset only when the fare dialog is closed
    // from its own buttons.
    public static boolean streetPickup = false;
    private SettingsDialog settingsDialog = null;
    public static String PREFS_NAME = "AndroidTaxiPref";
    public static PowerManager.WakeLock fullWakeLock;
    public static PowerManager.WakeLock partialWakeLock;
    // Every DialogFragment show in this class is guarded by this flag. show() commits a fragment
    // transaction, and committing after the activity state has been saved throws
    // IllegalStateException.
    public static boolean canCommitFragments = true;

    private static PopupWindow helpPopupWindow;
    // This is static, so the showing check in showAbout also sees a popup created by an earlier
    // instance of the activity.
    private static PopupWindow infoPopupWindow;
    // This is static and is read again from preferences on every setUpUi() call.
    private static boolean largeButtonsEnabled = true;

    // ######################################################
    // instance variables
    // ######################################################

    // This holds the dialog on screen, or null. Each dialog's cancel or dismiss listener sets it
    // back to null.
    private TaxiDialog currentShowingDialog = null;
    // Holds several dialogs, while currentShowingDialog points at a single one.
    private ArrayList<TaxiDialog> showingDialogs = new ArrayList<TaxiDialog>();
    private int voipStatusThis = 0;

	// Messenger for sending to the bound service.
	Messenger mService = null;
    // Replies from the service arrive here through IncomingHandler. The same Messenger is passed
    // to the SMS dialog.
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    final Messenger mVoiceMessenger = new Messenger(new IncomingVoiceHandler());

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


    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = new Messenger(service);

            try
            {
                // The replyTo messenger lets the service answer into IncomingHandler.
                Message msg = Message.obtain(null, NetCabService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;

                mService.send(msg);
            }
            catch (RemoteException ignored) {}

            // Each send has its own try, so a RemoteException on one send does not skip the later
            // ones.
            try
            {
                mService.send(Message.obtain(null, NetCabService.MSG_GET_STATUS_ICONS));
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
            try
            {
                Message msg = Message.obtain(null, NetCabService.MSG_CALL_IN_PROGRESS);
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
	// Audio
	private SoundPool soundPool;
    private int soundID;
    private int soundID2;

    TextView error;
    String customer;

    LinearLayout voucher_layout;
    EditText etVoucher;
    ImageButton remove_voucher;
    // Number of voucher entries added with the add button. It is reset to 0 each time the voucher
    // section is opened, and confirm reads entries with ids 100 + 1 up to 100 + vouchers.
    int vouchers = 0;
    // Set by the TextWatcher in onTextChanged and acted on in afterTextChanged, because the
    // Editable may only be changed in afterTextChanged.
    boolean deleteText = false;
    // Read once, when onCreate has loaded the settings. A later change to the setting only shows
    // here if this field is assigned again.
    boolean userPayingWithIPayRs;
    // Time in milliseconds when the trip fare popup was shown. Taps on its confirm area are
    // ignored until getTripFareDelay has passed since then.
    long tripFarePopupDisplayedAt = 0;

    ChangeDriverCategoriesDialog driverCategoriesDialog;
    DriverDispatchTypesDialog driverDispatchTypesDialog;

    TaxiDialog standSignUpDialog;
    TaxiDialog zoneSignUpDialog;

    // Number used to remove call-log entries when request 102 returns.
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

    // Progress of an app update download. In updateUI only Downloading has an effect: it brings up
    // the download popup in the driving state.
    public enum UpdateState {
        Current, Downloading, Ready;
    }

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
	// Audio Service
	private Messenger mServiceMessenger;
	// Indicates whether the Data Service is bound or not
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
	// Last orders are requested with this type until the dialog chooses another.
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
    private List<ZoneStatus> zoneList;    // The driver's zone list
    private RecyclerView zoneSignupListView;
    DriverArrayAdapter driverArray = null;
    LinearLayout llAlarmsClear = null;

    private int msgStandId;
    private String msgStandName;
    private int standId = 0;
    private boolean registeredToStand = false;
    private boolean standDismissed = false;
    // Read only in the driving state, where it switches to the advertisement screen if adverts are
    // enabled.
    private boolean userInactive = false;

    // Marks the user as inactive and refreshes the UI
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

    // Holds the job shown by the last pending, driving-to-target or driving update and is never
    // cleared here. When the job list is empty, those branches keep showing the job from an
    // earlier call.
    private Target target = null;
    private String unitZone = "";
    private String queuePosition = "";

    // When true, the no-customer button on the driving-to-target screen is disabled for a delay
    // taken from the job or from the settings.
    private boolean settings_noCustomerTimer = false;

    private Resources.Theme theme = null;
    private DrawerLayout mDrawerLayout;
    private ActionBar actionBar;

    private AlertDialog onCancelCustomerDialog;
    private AlertDialog timeEstimationDialog;
    private AlertDialog targetAcceptDialog;
    private AlertDialog interventionDialog;
    private AlertDialog auctionAcceptDialog;

	// Static, so dialogs and alerts everywhere use the theme last stored here.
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

    private boolean taxiFarePopupDisplayed = false;  //used in onTaxiFare procedure to prevent showing the Taxi Fare dialog again if it is already on screen

    private boolean tripFarePopupDisplayed = false; //used in onTaxiFare procedure to prevent showing the Trip Fare dialog again if it is already on screen
    // Whether the auction list may be reopened after a target was refused
    private boolean keepAuctionDialogOpen = false;
    // set when blacklisted apps are installed on the device
    private boolean isBlacklistedAppPresent = false;
    private StringBuilder blacklistedAppNames;
    private boolean forceScreenOnByFragment = false;
    private boolean shouldTargetAcceptanceSoundPlay = false;

    private List<String> currentRingingCalls = new ArrayList<>();

    private PredifinedTargetsFragment predifinedTargetsFragment;


    private TextView tvSumTotal;
    private MapFragment driverInfoMapFragment;

	private int zoneEstimationTimeSelected = 5;
	TaxiDialog auctionDialog = null;
	AuctionDetailDialog auctionDetailDialog = null;

            boolean auctionDisplayType = false; //false: available fragment, true: auction list

	// Sets the speech language to the current locale once the engine is ready
	private TextToSpeech.OnInitListener ttsListener = status ->
	{
		if(status == TextToSpeech.SUCCESS)
		{
			int result = 0;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				result = tts.setLanguage(getResources().getConfiguration().getLocales().get(0));
			}
			// Below Android N setLanguage is never called, so result stays 0. That matches neither
			// failure code, so the engine keeps its default language and the success branch logs.
			if(result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED)
			{
				Log.d("TTS", "Can speak");
			} else
			{
				Log.e("TTS", "This Language is not supported");
			}
		} else
		{
			Log.e("TTS", "Initilization Failed!");
		}
	};

	@Override
	public void showStandInfoDialog()
	{
		log.info("showStandInfoDialog");
		showStandInfo();
	}

	@Override
	public void showTargetInformation(Target target)
	{
		log.info("showTargetInformation " + target.getIdTargetInt());
		// A reference is kept so that onInterventionSelected can dismiss this dialog.
		currentShowingDialog = new TargetDetailDialog(this, selectedTheme, target,this);
	}

	@Override
	public void onInterventionSelected(int idRequestReason)
	{
		log.info("onInterventionSelected " + idRequestReason);
		// Only a target detail dialog is closed. Any other dialog held in currentShowingDialog
		// stays open.
		if(currentShowingDialog != null && currentShowingDialog.dialogType == TaxiDialog.TaxiDialogType.TargetDetail)
		{
			currentShowingDialog.dismiss();
			currentShowingDialog = null;
		}
		// show InterventionDialog here
		new InterventionDialog(this, selectedTheme, getAndroidId(), target, idRequestReason, request ->
		{
			// The preference defaults to false, so without the setting the request is sent at once
			// with no confirmation.
			if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("intervention_request_confirm_dialog_enabled", false))
			{
				sendMessageToServer(request.ToJsonString());
			} else
			{
				// Ask the driver to confirm the request first
				Target requestTarget = request.Target;
				// With no target or a blank address the message stays empty, and the dialog shows
				// only the title and buttons.
				String address = requestTarget != null ? requestTarget.getAddress() : "";
				StringBuilder message = new StringBuilder();
				if(address != null && address.length() > 0)
				{
					// The address is wrapped in an h3 tag because the message is rendered through
					// Html.fromHtml.
					message.append(String.format(Locale.UK, getResources().getString(R.string.acceptInterventionDialogMessage), "<h3>" + address + "</h3>"));
				}
				new AlertDialog.Builder(this, selectedTheme)
						.setTitle(R.string.btnInterventionText)
						.setMessage(Html.fromHtml(message.toString()))
						.setPositiveButton(R.string.btnAccept, (dialog, which) -> sendMessageToServer(request.ToJsonString()))
						.setNegativeButton(R.string.btnCancel, (dialog, which) -> {})
						.create()
						.show();
			}
		});
	}

	@Override
	public void setKeepAuctionDialogOpen(boolean value)
	{
		keepAuctionDialogOpen = value;
	}

	@Override
	public void onCancelCustomerInReservationSelected(String SingleReservationId)
	{
		showOnCancelCustomerReasonDialog(SingleReservationId);
	}



	void doBindService()
	{
		if(isMyServiceRunning())
		{
			Log.d("AndroidTaxiActivity", "service was running, refreshing location monitoring");
		}
		else
		{
			// The service is started explicitly as well as bound, so it keeps running after
			// unbind. A service that is only bound stops when its last client unbinds.
			Intent locationService = new Intent(AndroidTaxiActivity.this, NetCabService.class);
			locationService.setAction(NetCabService.START_FOREGROUND_ACTION);
			startService(locationService);
		}
		bindService(new Intent(this, NetCabService.class), mConnection, Context.BIND_AUTO_CREATE);
		// This is set right after the bind request, before the connection callback arrives, so
		// doUnbindService will unbind even if mService is still null.
		mIsBound = true;
	}


	@Override
	public void onFiscalUnlockPositiveClick(DialogFragment dialog, String password)
	{
		// The password must match exactly, case included. The static flag is set before the
		// invoice dialog opens so that the dialog can see it.
		if(password.compareTo(Model.fiscalUnlockPassword) != 0)
		{
			Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.loginFailed), Toast.LENGTH_LONG).show();
		} else
		{
			Model.invoiceDialogOpenedWithPassword = true;
			openInvoiceDialog(null, true);
		}
	}

	void doUnbindService()
	{
		if(mIsBound)
		{
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if(mService != null)
			{
				try
				{
					// The service is sent message 2 with our messenger as replyTo. It goes out
					// before unbindService, while the binder is still usable.
					Message msg = Message.obtain(null, NetCabService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);

				} catch(RemoteException e)
				{
					// There is nothing special we need to do if the service has crashed.
				}
			}
			// Detach existing connection.
			unbindService(mConnection);
			// Clearing the flag makes a second call skip unbindService, which throws if the
			// connection is no longer bound.
			mIsBound = false;
		}
		if(mServiceMessenger != null)
		{
			try
			{
				// The voice service gets message 4 with the voice messenger. Setting
				// mServiceMessenger to null afterwards keeps later calls from unbinding it twice.
				Message msg = Message.obtain(null, 4);
				msg.replyTo = mVoiceMessenger;
				mServiceMessenger.send(msg);
			} catch(RemoteException e)
			{

			}
			unbindService(mServiceConnection);
			mServiceMessenger = null;
		}
	}

	/**
	 * @param sPickup the streetPickup to set
	 */
	public static void setStreetPickup(boolean sPickup)
	{
		streetPickup = sPickup;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme and font scale are applied before super.onCreate so they are in place before
		// any view or restored fragment inflates.
		setTheme();
		adjustFontScale(false);
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		log.debug("AndroidTaxiActivity onCreate()");

		try {
			new PermissionManager(this);
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage(),ex);
		}

		Model.initialize(this);
		SettingsFactory.getInstance(this);
		userPayingWithIPayRs = NetCabSettings.getEnableIPayRs();
		LogbackConfigurator.setup(NetCabSettings.getLoggingfolder());
		SmsMessage.initialize(this);

		CrashReporting crashReporting = new CrashReporting(this);
		crashReporting.initCrashReporting(getApplication(), getAndroidId());

		// This is static and is reset on every create. The settings dialog below is shown only
		// while it is true.
		canCommitFragments = true;

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// -1 leaves the window to the system brightness preference instead of a fixed value.
		lp.screenBrightness = -1f;
		getWindow().setAttributes(lp);

		// Main Activity must be root; a launcher start on top of an existing task finishes this activity.
		if(!isTaskRoot())
		{
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if(intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& intentAction != null
					&& intentAction.equals(Intent.ACTION_MAIN))
			{
				log.info("Main Activity is not the root.  Finishing Main Activity instead of launching.");
				finish();
				return;
			}
		}
		// Use the larger of the target acceptance timer and the advertisement timeout
		ADVERTISEMENT_TIMEOUT = NetCabSettings.getTargetAcceptanceTimer() < NetCabSettings.getAdvertisementTimeout() ? NetCabSettings.getAdvertisementTimeout() : NetCabSettings.getTargetAcceptanceTimer();
		setUpAudio();
		int screenOrientation = NetCabSettings.getAllowedScreenOrientation();
		// Any value not listed falls back to sensor landscape, the same as case 6.
		switch(screenOrientation)
		{
			case 4:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case 6:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case 7:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
		}

		settings_noCustomerTimer = NetCabSettings.getEnableNoCustomerButtonDelay();

		if(isMyServiceRunning())
		{
			Log.d("AndroidTaxiActivity", "service was running, refreshing location monitoring");
		}
		else
		{
			Intent locationService = new Intent(AndroidTaxiActivity.this, NetCabService.class);
			locationService.setAction(NetCabService.START_FOREGROUND_ACTION);
			startService(locationService);
		}

		dataManager = new DataManager(getApplicationContext());
		mpNotification = MediaPlayer.create(this, R.raw.ptt_release);
		mpNotification.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The player loops on the music stream, so once started it plays until it is stopped.
		mpNotification.setLooping(true);

		setUpUi();
		setUpFragments();
		setUpUiAfterFragmentInitialization();

		if(NetCabSettings.getCheckForIncompatibleApps())
		{
			startCheckingForBlacklistedApps();
		}


		// Start this activity in an unavailable state.
		Model.setDriverState(Model.DriverState.Unavailable);

		settingsDialog = null;
		uState = UpdateState.Current;

		unitId = "";
		Model.setUnitId(unitId);
		setUpWakeLock();
		startCheckingForUpdates();
		createWakeLocks();
		// The dialog appears only when the notification setting is on, the access point is off and
		// fragments can still be committed.
		if(NetCabSettings.getEnableAccessPointDisabledNotification() && !WifiAccessPointmanager.isWifiAPEnabled(this) && canCommitFragments)
		{
			settingsDialog = new SettingsDialog();
			settingsDialog.wSetting = 6;
			settingsDialog.show(getSupportFragmentManager(), "SettingsDialogFragment");
		}
		tts = new TextToSpeech(this, ttsListener);

		FirebaseApp.initializeApp(this);
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(task -> {
					if (!task.isSuccessful()) {
						Log.w("FirebaseMessaging", "getInstanceId failed", task.getException());
						return;
					}

					Log.d("FirebaseMessaging", task.getResult().getToken());
				});
		// The topic name is the company id written as a decimal string.
		FirebaseMessaging.getInstance().subscribeToTopic(String.valueOf(NetCabSettings.getCompanyId()))
				.addOnCompleteListener(task -> {
					String msg = "Subscribed to topic " + NetCabSettings.getCompanyId();
					if (!task.isSuccessful()) {
						msg = "Subscribe failed!";
					}
					Log.d("FirebaseMessaging", msg);
				});
	}

	public void startCheckingForBlacklistedApps()
	{
		Handler startHandler = new Handler();
		// The first check runs after 1 s. Each run then reposts the same Runnable on the same
		// handler, so checks repeat every 30 s, until this activity is destroyed.
		startHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isDestroyed()) return;
				final Handler checkHandler = startHandler;
				checkBlacklistedApps();
				checkHandler.postDelayed(this, 30000);
			}
		}, 1000);
	}

	public void checkBlacklistedApps()
	{
		try
		{
			// The names are rebuilt from scratch on each check. isBlacklistedAppPresent changes
			// only when the reply is a GetBlacklistedApps. On an error or any other reply it keeps
			// its previous value.
			blacklistedAppNames = new StringBuilder();
			GetBlacklistedApps request = new GetBlacklistedApps();

			new SendMessageTask((message, error) ->
			{
				if(message instanceof GetBlacklistedApps)
				{
					GetBlacklistedApps response = (GetBlacklistedApps) message;
					// A null or empty list from the server clears the flag, even if apps were
					// found on an earlier check.
					if(response.BlacklistedApps != null && !response.BlacklistedApps.isEmpty())
					{
						for(BlacklistedApp app : (List<BlacklistedApp>) response.BlacklistedApps)
						{
							try
							{
								// Apps that are installed but disabled are skipped. Apps that are
								// not installed throw NameNotFoundException and are only logged.
								// Names are comma-joined, so two hits give "A, B".
								if (getPackageManager().getApplicationInfo(app.blacklistedAppIdentifier, 0).enabled)
								{
									if (blacklistedAppNames.length() >= 1)
									{
										blacklistedAppNames.append(", ");
									}
									blacklistedAppNames.append((String) getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(app.blacklistedAppIdentifier, PackageManager.GET_META_DATA)));
								}
							} catch (PackageManager.NameNotFoundException e)
							{
								Log.d("AndroidTaxiActivity", app.blacklistedAppIdentifier + " is not installed");
							}
						}
						isBlacklistedAppPresent = blacklistedAppNames.length() > 0;
					} else
					{
						isBlacklistedAppPresent = false;
					}
				}
			}, this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		}
		catch(Exception ex)
		{
			Log.d("AndroidTaxiActivity", "Checking for blacklisted apps failed");
		}
	}

	private void setUpAudio()
	{
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (NetCabSettings.getCompanyId() == 180)
		{
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		}

		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (NetCabSettings.getForceSoundToMax() && audioManager != null)
		{
			// From Android M on, stream volumes are forced only when notification policy access is
			// granted. Without it every stream keeps its current level.
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()))
			{
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0); // Voice call
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0); // Media
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0); // Alarm
				audioManager.setStreamVolume(AudioManager.STREAM_DTMF, audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF), 0); // Dtmf
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0); // Notification
				audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0); // Ring
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0); // Sound effects
			}

			try
			{
				// The Model volume is set to the music stream maximum even when the streams above
				// were not changed.
				Model.setVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

				volume = Model.getVolume();
				log.debug("Volume is set to " + String.valueOf(volume));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// This runs in every case, so volume always reflects the Model value, whether or not it
		// was just forced.
		volume = Model.getVolume();
		log.debug("Volume is set to " + String.valueOf(volume));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
					.build();
			// At most 10 sounds can play at the same time. The pre-Lollipop constructor below uses
			// the same limit on the music stream.
			soundPool = new SoundPool.Builder()
					.setMaxStreams(10)
					.setAudioAttributes(attributes)
					.build();
		} else
		{
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		}
		// The first completed load of any sample sets loaded, and its status is ignored. Later
		// loads cannot set it back to false.
		soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> loaded = true);

		// Load the sound
		if(NetCabSettings.getCompanyId() == 350)
		{
			soundID = soundPool.load(this, R.raw.walkie, 1);
		} else
		{
			soundID = soundPool.load(this, R.raw.ptt_release, 1);
			soundID2 = soundPool.load(this, R.raw.target_second_1, 1);
		}
	}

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
            AdvertisementFragment.setAndroidId(getAndroidId());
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
            // A cancel (back key, touch outside or the close button) stops the repeated refresh and
            // drops the view references. Later responses then have no closed dialog's views to
            // write into.
            d.setOnCancelListener(dialog -> {

                shouldLastOrdersRefresh = false;
                lastOrdersListView = null;
                lastOrdersProgressBar = null;
                currentShowingDialog = null;
                updateLastOrdersHandler.removeCallbacks(updateLastOrdersRunnable);

            });

            View btnClose = d.findViewById(R.id.btnClose);

            btnClose.setOnClickListener(v -> d.cancel());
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


    private void refreshActionBar() {
        // In mobile dispatch without a predefined target list, the system action bar is replaced
        // by the top and bottom fragments.
        if (NetCabSettings.getMobileDispatch() && !NetCabSettings.getEnablePredifinedTargetList()) {
            // Mobile dispatch activated, remove top action bar
            actionBar.hide();
            if (fragmentActionBarTop != null) {
                // The top fragment is added only once the driver is logged in and available.
                if (Model.getDriverState() != Model.DriverState.LoggedOut && Model.getDriverState() != Model.DriverState.Unavailable) {
                    // If not logged out or unavailable, display the top action bar fragment
                    if (!fragmentActionBarTop.isVisible()) {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
                        ft.replace(R.id.fragment_action_bar_top, fragmentActionBarTop);
                        // Each replacement goes on the back stack, so back navigation can pop it.
                        ft.addToBackStack(null);
                        try {
                            // commitAllowingStateLoss lets this run after state has been saved. An
                            // IllegalStateException is logged and the bars stay as they were.
                            ft.commitAllowingStateLoss();
                        } catch (IllegalStateException e) {
                            Log.e("AndroidTaxiActivity", e.toString());
                        }
                    } else {
                        fragmentActionBarTop.setMasterId(Model.getMasterId());
                        fragmentActionBarTop.setDriverListButtonTitle(Model.getUnitId(), Model.getSystemActiveUnits());
                        if (Model.getUnitState() == Model.UnitState.Dispatching) {
                            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                            // While dispatching, the top frame is hidden only in landscape. In
                            // portrait its visibility is left unchanged.
                            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                actionBarTopFrame.setVisibility(View.GONE);
                            }
                        } else {
                            actionBarTopFrame.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    actionBarTopFrame.setVisibility(View.VISIBLE); // do not hide
                }
            }
            // Anyway add the new bottom menu
            if (fragmentActionBarBottom != null && !fragmentActionBarBottom.isVisible()) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
                ft.replace(R.id.fragment_action_bar_bottom, fragmentActionBarBottom);
                ft.addToBackStack(null);
                try {
                    ft.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    Log.e("AndroidTaxiActivity", e.toString());
                }
            }
        } else {
            // Mobile dispatch deactivated or predefined target list enabled, using only the top action bar
            if (NetCabSettings.getEnablePredifinedTargetList()) {
                // With a predefined target list, both the system bar and the top frame hide while
                // an advertisement is visible. The bottom frame is always hidden.
                if (adFragment.isVisible()) {
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                    }
                    actionBarTopFrame.setVisibility(View.GONE);
                } else {
                    if (!actionBar.isShowing()) {
                        actionBar.show();
                    }
                    actionBarTopFrame.setVisibility(View.VISIBLE);
                }
                actionBarBottomFrame.setVisibility(View.GONE);
            } else {
                // If the frames are not bound, nothing changes.
                if (actionBarTopFrame != null && actionBarBottomFrame != null) {
                    actionBarTopFrame.setVisibility(View.GONE);
                    actionBarBottomFrame.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.info("App version check: requestCode " + requestCode + " resultCode " + resultCode);
        // QR code scan result
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                sendMessageToServer("$QR" + getAndroidId() + "||" + contents + "*");
            } else if (resultCode == RESULT_CANCELED) {
                onQrManualInputSelected();
            }
        }
        // call log
        else if (requestCode == 101) {

        }
        // call log final result: remove the called number from the call log
        else if (requestCode == 102) {
            // The matching call-log entries are deleted one second after the result, and only if
            // the call-log permission is held.
            new Handler().postDelayed(() -> {
                        String where = "NUMBER=?";
                        String[] args = new String[] { String.valueOf(calledPhoneNumber) };
                        if(PermissionManager.checkCallLogPermission())
	                        getApplicationContext().getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, args);
                }, 1000);
        }

        else if (requestCode == 103) {
            // Compare before storing so the activity is recreated only when the preference
            // changed. The static field keeps the new value across recreate().
            if (largeButtonsEnabled != (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_large_buttons", true))) {
                recreate();
            }

            largeButtonsEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_large_buttons", true);
        }
        else if (requestCode == 9717) {
            Intent service = new Intent(this, VoiceCommandService.class);
            startService(service);
            mBindFlag = 8;
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(manager!=null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // The service is matched by fully qualified class name. A null ActivityManager
                // reports not running.
                if (NetCabService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Restarts the inactivity timer and opens the map, navigating to the current job when possible
     */
    public void changeMapButtonIcon() {
        // Each map request restarts the inactivity countdown, so userInactive is only set after
        // 7000 ms without one.
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        if (Model.getMyJobsCount() != 0) {
            // The first of the driver's own jobs becomes the map target. With no jobs the
            // previously stored target is kept.
            target = Model.getMyJobsAtPosition(0);
        }
        // && binds tighter than ||, so the target null check guards only TargetPending. In
        // DrivingToTarget and Driving a null target throws inside the try and ends up at the plain
        // map below.
        if (Model.getDriverState() == Model.DriverState.DrivingToTarget
                || Model.getDriverState() == Model.DriverState.Driving
                || Model.getDriverState() == Model.DriverState.TargetPending && target != null) {
            try {
                double latitude;
                double longitude;
                // In TargetPending both coordinates stay 0.0, so the URL is built from the
                // destination text instead.
                if (Model.getDriverState() == Model.DriverState.DrivingToTarget) {
                    latitude = target.getLatitude();
                    longitude = target.getLongitude();
                } else {
                    latitude = 0.0;
                    longitude = 0.0;
                }
                if (Model.getDriverState() == Model.DriverState.Driving) {
                    latitude = target.getDestinationLatitude();
                    longitude = target.getDestinationLongitude();
                }
                // Spaces are encoded by hand, e.g. "Main Street 5" becomes "Main%20Street%205". No
                // other characters are escaped.
                String destination = target.getDestination().replace(" ", "%20");
                Uri uri;
                // Both coordinates must be non-zero, so a point exactly on the equator or prime
                // meridian falls back to the text address.
                if (latitude != 0.0 && longitude != 0.0) {
                    uri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + latitude + "," + longitude);
                } else if (destination != null && destination.length() > 1) {
                    uri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + destination);
                } else {
                    uri = Uri.parse("http://maps.google.com/maps");
                }
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            } catch (NullPointerException e) {
                // no usable target, fall back to the plain map
            }
        }
        Uri uri = Uri.parse("http://maps.google.com/maps");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Request the activated taxi fuel prices
     */
    public void requestFuelPrices() {
        sendMessageToServer("$FP*");
    }


    public void requestZoneInformation() {
        sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMZoneInfoRequest(getAndroidId()).ToJsonString());
    }

    public void requestDestinationTariff() {
        sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMDestinationTariffRequest(getAndroidId()).ToJsonString());

    }

    /**
     * Request the activated taxi stand information
     */
    public void requestStandInformation() {
        // Decimal points are stripped, not scaled: lon 14.5 and lat 46.05 are sent as
        // "$RS145||4605*". The digit count follows Java's double formatting, so precision varies
        // per value.
        sendMessageToServer("$RS" + String.valueOf(NetCabService.getLastLon()).replaceAll("\\.", "") + "||" + String.valueOf(NetCabService.getLastLat()).replaceAll("\\.", "") + "*");
    }

    public void requestLastOrders() {
        // Company 815 uses the named request with the current type, e.g.
        // "$REQUEST_ORDERS|ONLY_MINE*". All others send "$RO*".
        if (NetCabSettings.getCompanyId() != 815) {
            sendMessageToServer("$RO*");
        } else {
            sendMessageToServer("$REQUEST_ORDERS|" + lastOrdersRequestType + "*");
        }
    }

    public void requestCallHistory() {
        sendMessageToServer("$BZ" + getAndroidId() + "*");
    }

    public void requestTripInformation() {
        sendMessageToServer("$TS" + getAndroidId() + "*");
    }

    public void requestContatcList() {
        sendMessageToServer("$BV" + getAndroidId() + "*");
    }

    /**
     * This method displays alert which asks if driver wants to register to Stand
     * The registration is sent to the server when the driver clicks the accept button
     *
     * @param wait true when the unit is already registered or the dialog was dismissed for this stand,
     *             in which case no new dialog is shown
     */
    @Override
    public void showStandRegisterPopup(boolean wait) {

        // Simple registration only records the stand name. It shows no dialog and sends nothing to
        // the server.
        if (NetCabSettings.getSimpleStandRegistration()) {
            unitStand = msgStandName;
            return;
        }

        // If standId is 0, if ($RS command)
        if (msgStandId == 0) {  // no stand
            standId = msgStandId;
            if (standSignUpDialog != null && standSignUpDialog.isShowing()) {
                standSignUpDialog.dismiss();
            }
            clearStandName();
            return;
        } else {
            // Already registered and wait set: the new stand is adopted silently, without asking
            // the driver.
            if (registeredToStand && wait) {
                // automatic registration
                standId = msgStandId;
                unitStand = msgStandName;
                if (standSignUpDialog != null && standSignUpDialog.isShowing()) {
                    standSignUpDialog.dismiss();
                }
                setStandName(unitStand);
                return;
            }
        }
        clearStandName();

        // dialog for the current stand is already shown (repeat message)
        if (standSignUpDialog != null && standSignUpDialog.isShowing() &&
                standId == this.msgStandId) {
            return;
        }
        // driver has dismissed the dialog for this stand
        if (standSignUpDialog != null && standId == this.msgStandId && standDismissed) {
            if (wait) {
                if (standSignUpDialog.isShowing()) {
                    standSignUpDialog.dismiss();
                }
                return;
            }
        }

        // we are on wrong stand, dismiss
        if (standSignUpDialog != null && standSignUpDialog.isShowing() && standId != this.msgStandId) {
            standSignUpDialog.dismiss();
        }
		
        // Stand state is updated before the dialog is built. A repeat message for the same stand
        // then hits the early returns above instead of stacking dialogs.
        standId = msgStandId;
        unitStand = msgStandName;
        // The dismissed flag belongs to one stand and is cleared whenever a dialog for a new stand
        // is created.
        standDismissed = false;

        standSignUpDialog = new TaxiDialog(this, selectedTheme, R.layout.dialog_register_to_stand, true, 
				TaxiDialog.TaxiDialogType.StandSignUpDialog);
        TextView textView = (TextView) standSignUpDialog.findViewById(R.id.tvPopupZoneName);
        Button cancelButton = (Button) standSignUpDialog.findViewById(R.id.btnDismiss);
        Button registerButton = (Button) standSignUpDialog.findViewById(R.id.btnAccept);

        textView.setText(msgStandName);

        standSignUpDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        cancelButton.setOnClickListener(v -> {
            standDismissed = true;
            standSignUpDialog.dismiss();
            clearStandName();
        });

        registerButton.setOnClickListener(v -> {
            // Registration is sent as "$ST<androidId>||<standId>*", using msgStandId as it is when
            // the button is clicked.
            sendMessageToServer("$ST" + getAndroidId() + "||" + msgStandId + "*");
            setStandName(unitStand);
            standSignUpDialog.dismiss();
        });
    }

    /**
     * Request registration to the taxi stand last reported by the server
     */
    @Override
    public void registerToCurrentStand() {
        // Local stand state is updated at once, without waiting for a server reply.
        sendMessageToServer("$ST" + getAndroidId() + "||" + msgStandId + "*");
        standId = msgStandId;
        unitStand = msgStandName;
        setStandName(unitStand);
    }


    public void showMessageDialog(String msg, boolean override) {
        // Messages arrive as "body||sentTime[||n]". For "Hello||noon" the dialog shows "Hello"
        // with "noon" in the sent-time row. Without "||" the time row stays hidden.
        String[] parts = msg.split("\\|\\|");
        if (parts.length > 1) msg = parts[0];
        Display display = getWindowManager().getDefaultDisplay();
        // The dialog takes 80% of each display dimension, e.g. 1080x1920 becomes 864x1536. The
        // size is applied after show() so the window layout takes it.
        int width = (int) (display.getWidth() * .8);
        int height = (int) (display.getHeight() * .8);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, selectedTheme);
        // The unread counter is refreshed even when the popup preference suppresses the dialog.
        // The override argument forces the popup regardless of that preference.
        refreshMessagesDisplayCount();
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("display_new_message_popup", true) || override) {

            View dialogView = getLayoutInflater().inflate(R.layout.message_layout, null);

            TextView messageDialogTextView = (TextView) dialogView.findViewById(R.id.tvMessageDialogBody);
            messageDialogTextView.setText(msg);

            if (parts.length > 2) {
                Integer.parseInt(parts[2]);
            }
            LinearLayout dateTimePanel = (LinearLayout) dialogView.findViewById(R.id.llMessageSentDateTime);
            TextView messageDialogSentDateTimeTextView = (TextView) dialogView.findViewById(R.id.tvMessageDialogSentDateTime);
            dateTimePanel.setVisibility(View.GONE);
            if (parts.length > 1) {
                messageDialogSentDateTimeTextView.setText(parts[1]);
                dateTimePanel.setVisibility(View.VISIBLE);
            }

            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getWindow().setLayout(width, height);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            dialog.setOnDismissListener(dialogInterface -> {
                        // Dismissing marks every message as read, not only the one shown.
                        SmsMessage.markAllMessagesAsRead();
                        refreshMessagesDisplayCount();
                    }
            );

            Button okButton = (Button) dialogView.findViewById(R.id.btnClose);
            okButton.setOnClickListener(v -> dialog.dismiss());

            ProgressBar displayProgressBar = dialog.findViewById(R.id.pbarDisplayTime);
            if (NetCabSettings.getEnableMessagingAutoCloseAfterDelay()) {
                if (displayProgressBar != null) {
                    displayProgressBar.setVisibility(View.VISIBLE);
                    displayProgressBar.setProgress(0);
                    displayProgressBar.setIndeterminate(false);
                    // Delay is in seconds. With 5 s the bar max is 5000 and the thread advances it
                    // in 100 ms steps, 50 updates in all.
                    displayProgressBar.setMax(NetCabSettings.getMessagingAutoCloseDelay() * 1000);
                    Thread t = new Thread(() -> {
                        int i = 0;
                        while (i < NetCabSettings.getMessagingAutoCloseDelay() * 1000) {
                            try {
                                Thread.sleep(100);
                                i += 100;
                                displayProgressBar.setProgress(i);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    t.start();
                } 
                // The auto-close is scheduled even when the layout has no progress bar.
                new Handler().postDelayed(() -> dialog.dismiss(), NetCabSettings.getMessagingAutoCloseDelay() * 1000);
            } else {
                if (displayProgressBar != null) {
                    displayProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }


    public void createNotification(String message) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent launchIntent = new Intent(this, AndroidTaxiActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // SINGLE_TOP with CLEAR_TOP brings back the existing activity instead of stacking a new
        // one. FLAG_UPDATE_CURRENT lets the latest intent replace the pending one.
        PendingIntent intent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NetCabService.CHANNEL_ID)
                .setSmallIcon(this.getApplicationInfo().icon)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("New system message")
                .setContentIntent(intent)
                .setTicker(getResources().getString(R.string.app_name))
                .setAutoCancel(true);
        if (message != null) {
            builder.setContentText(message);
        } else {
            builder.setContentText("Notification");
        }
        Notification notification = builder.build();
        // A fixed tag and id of 2 make each new system message replace the previous notification
        // rather than add another.
        notificationManager.notify(getResources().getString(R.string.app_name), 2, notification);
    }

    /**
     * Displays the status messages of the payment terminals
     *
     * @param terminalMessage terminal messages separated by ';'
     */
    public void showFiscalMessageDialog(String terminalMessage) {
        // A null input shows nothing. Entries equal to the text "null" are skipped, so "A;null;B"
        // yields two dialogs. An empty string still yields one entry.
        if (terminalMessage == null) return;
        // One PaymentReminderDialog is created per non-"null" entry.
        String[] terminalMessages = terminalMessage.split(";");
        for (String message : terminalMessages) {
            if(!message.equals("null"))
                new PaymentReminderDialog(this, selectedTheme, message);
        }
    }


    public void showZoneInformationDialogWithList(List<ZoneStatus> zoneStatusList) {
        ZoneArrayAdapter zoneArrayAdapter;
        // The short-list setting changes only the last adapter argument. Everything else is the
        // same.
        if(NetCabSettings.getUseShortZoneInfoList()) {
            zoneArrayAdapter = new ZoneArrayAdapter(this, R.layout.zone_information_list_item, zoneStatusList, 4);
        } else {
            zoneArrayAdapter = new ZoneArrayAdapter(this, R.layout.zone_information_list_item, zoneStatusList, 3);
        }
        if(zoneInformationProgressBar!=null) {
            zoneInformationProgressBar.setVisibility(View.GONE);
        }

        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        // 0.05 and 0.1 are the column and row delays, as fractions of the fade-in duration, so
        // cells appear in a staggered sweep.
        GridLayoutAnimationController layoutAnimationController = new GridLayoutAnimationController(animation, .05f, .1f);
        // Views may not be bound yet. In that case the list is dropped.
        if(zoneInformationGridView!=null){
            zoneInformationGridView.setLayoutAnimation(layoutAnimationController);
            zoneInformationGridView.setAdapter(zoneArrayAdapter);
        }
    }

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
		double totalFare = 0;
		String str[] = jsonString.split("\\|\\|");

		// Splitting an empty response yields one empty string, so this is the "no trips" case. The
		// grid is left as it was and the total shows 0.
		if (str[0].length() > 0) {
			for (String item : str) {

				String str2[] = item.split("&&");
				oList.add(str2);

				try {
					Log.d("AndroidTaxiActivity", str2[1]);
					// A decimal comma is turned into a dot before parsing.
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
		tvTotalFare.setText(String.format(Locale.UK, "%.2f", totalFare));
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
            android.os.Message msg = android.os.Message.obtain(null, NetCabService.MSG_SET_IMR_SOS_STATE, 1, 0);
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
              android.os.Message msg = android.os.Message.obtain(null, NetCabService.MSG_SET_IMR_STATE, 1, 0);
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
              android.os.Message msg = android.os.Message.obtain(null, NetCabService.MSG_SET_IMR_STATE, 0, 0);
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

    @Override
    public void panicButtonAction(int state) {
        switch (state) {
            case 0:
                sendMessageToServer("$BA" + getAndroidId() + "*");
                sendMessageToServer("$SO" + getAndroidId() + "*");
                if (mService != null) {
                    try {
                        Message msg = Message.obtain(null, NetCabService.MSG_SET_IMR_SOS_STATE, 1, 0);
                        msg.replyTo = mMessenger;
                        mService.send(msg);
                    } catch (RemoteException e) {
                        // Service has crashed, nothing to be done
                    }
                }
                break;
            case 1:
                if (AndroidTaxiActivity.canCommitFragments) {
                    SOSClearDialog sosClearFragment = new SOSClearDialog();
                    sosClearFragment.show(getSupportFragmentManager(), "SOSClearFragment");
                }
                break;
        }
    }

    @Override
    public void pttButtonAction(boolean pushed) {


        if (mService != null) {
            try {
                if (pushed) {
                    Message msg = Message.obtain(null, NetCabService.MSG_SET_IMR_PTT_STATE, 1, 0);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } else {
                    Message msg = Message.obtain(null, NetCabService.MSG_SET_IMR_PTT_STATE, 0, 0);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
            } catch (RemoteException e) {
                // Service has crashed, nothing to be done
            }

        }
    }


    /**
     * reads the installed version codes of this app and, with IMR enabled, of the IMR service
     */
    public void getVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
            log.info("getVersion() versionCode =" + versionCode);

            if (NetCabSettings.getEnableImr()) {
                PackageInfo pInfo2 = getPackageManager().getPackageInfo("de.vontis.vontis", 0);
                versionCodeService = pInfo2.versionCode;
                log.info("getVersion() versionCodeService =" + versionCodeService);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * runs the DownWorker
     */
    public void getVersionFromServer() {
        DownloadString downWorker = new DownloadString(serverVersionHandler);
        downWorker.execute(new String[]{"http://" + NetCabSettings.getUpdateHost() + "/version.txt"});
    }

    public void getServiceVersionFromServer() {
        if (NetCabSettings.getEnableImr()) {
            DownloadString downWorker = new DownloadString(serverVersionServiceHandler);
            downWorker.execute(new String[]{"http://" + NetCabSettings.getUpdateHost() + "/version-imr.txt"});
        }
    }


    @Override
    public void onBackPressed() {
        if (this.auctionDialog != null && this.auctionDialog.isShowing()) {
            auctionDialog.cancel();
            if (NetCabSettings.getReopenAuctionDialogOnTargetRefused()) {
                setKeepAuctionDialogOpen(false);
            }
        }
        if (this.dialog != null && this.dialog.isShowing() && taxiFarePopupDisplayed) {
            this.dialog.dismiss();
        }
    }


    /**
     * Returns the device id: the IMEI left-padded with zeros to 16 digits,
     * or the Android id if that is configured or no IMEI is available
     *
     * @return this phone's device id
     */
    public String getAndroidId() {
        String imei = null;
        if (NetCabSettings.getDeviceIdType() == 0) {
            TelephonyManager m = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (PermissionManager.checkPhonePermission()) {
                if (m != null) {
                    imei = m.getDeviceId();
                }
            }
        } else {
            imei = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (imei == null) {
            imei = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            String prefix = "";
            for (int i = 0; i < 16 - imei.length(); i++) {
                prefix += "0";
            }
            imei = prefix + imei;
        }
        Model.imei = imei;
        return imei;
    }

    public void sendRequestJobs() {
        DriverCommunicationProtocolMessage m = new DriverCommunicationProtocolMessage("", "");
        String msg = m.new DCPMRequestJobs(getAndroidId()).jsonToSend();
        sendMessageToServer(msg);
    }

    public void sendRequestSMSList() {
        DriverCommunicationProtocolMessage m = new DriverCommunicationProtocolMessage("", "");
        String msg = m.new DCPMRequestSMSList(getAndroidId()).jsonToSend();
        sendMessageToServer(msg);
    }


    public void sendMessageToServer(String string) {
        try {
            mService.send(Message.obtain(null, NetCabService.MSG_SEND_MESSAGE, 0, 0, string));
        } catch (NullPointerException e) {
            Log.e("AndroidTaxiActivity", "Activity not yet attached to service");
            e.printStackTrace();
        } catch (RemoteException e) {
            // Service has crashed, nothing to be done
        }
    }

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
				Message msg2Service = Message.obtain(null, NetCabService.MSG_SIP_LOGOUT);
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
							Message msg2Service = Message.obtain(null, NetCabService.MSG_SEND_START_PAUSE);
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
								if (auctionDialog != null)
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

    @Override
    public void onDownloadStart() {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

        uState=UpdateState.Downloading;

        LayoutInflater inflater = (LayoutInflater) getSystemService(androidx.appcompat.app.AppCompatActivity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_update_downloading, null);

        updateDownloadingPopupWindow = new PopupWindow(
                layout,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        pbPopupUpdateDownloading=(ProgressBar)layout.findViewById(R.id.pbPopupUpdateDownloading);
        pbPopupUpdateDownloading.setIndeterminate(false);
        pbPopupUpdateDownloading.setProgress(0);
        if (updateDownloadingPopupWindow==null){
            Log.e("AndroidTaxiActivity", "null1");
        }
        if(isFinishing()){
            Log.e("AndroidTaxiActivity", "null3");
        }


        View llDownloadingBackground = layout.findViewById(R.id.llDownloadingBackground);
        llDownloadingBackground.setBackgroundColor(getResources().getColor((selectedTheme==0) ? R.color.white : R.color.dark_gray));

        View container=(View)findViewById(R.id.base_container);
        container.post(() -> {
            runOnUiThread(() -> {
                try{
                    PopupWindowCompat.setOverlapAnchor(updateDownloadingPopupWindow, true);
                    PopupWindowCompat.showAsDropDown(updateDownloadingPopupWindow, layout, 0, 0, 1);
                }
                catch(Exception e){
                    Log.e("AndroidTaxiActivity", e.getStackTrace().toString());
                }
            });
        });
    }

    @Override
    public void onDownloadComplete(String appName, int version) {
        uState=UpdateState.Ready;
        if(updateDownloadingPopupWindow!=null){
            if(updateDownloadingPopupWindow.isShowing()){
                try{
                    updateDownloadingPopupWindow.dismiss();
                }
                catch(IllegalArgumentException iae){
                    log.info(iae.getMessage());
                }
                catch(Exception e){
                    log.info(e.getMessage());
                }
            }
        }
        updateDownloadingPopupWindow=null;
        pbPopupUpdateDownloading=null;
        this.newVersionInstall(appName, version);
    }

    @Override
    public void onDownloadProgressUpdate(int progress) {
        pbPopupUpdateDownloading.setProgress(progress);
    }

    @Override
    public void onDownloadFail() {
        uState=UpdateState.Current;
        try {
            if (updateDownloadingPopupWindow != null) {
                if (updateDownloadingPopupWindow.isShowing()) {
                    updateDownloadingPopupWindow.dismiss();
                }
            }
        } catch (IllegalStateException e) {
            Log.e("AndroidTaxiActivity", e.toString());
        }  catch (IllegalArgumentException e) {
            Log.e("AndroidTaxiActivity", e.toString());
        }
    }


    private void newVersionInstall(String appName, int version){
        final File file = new File(Environment.getExternalStorageDirectory(), appName+"_"+version+".apk");
        if(file.exists()) {
            if (Build.VERSION.SDK_INT >= 24) {
                Uri apkUri = FileProvider.getUriForFile(AndroidTaxiActivity.this, "android.taxi.fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
            else{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        else{
            uState=UpdateState.Current;
        }

    }

    public boolean isNetworkAvailable()
    {
        ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = mgr.getActiveNetworkInfo();
        return ni!=null && ni.isConnected();
    }


    public void onQrResponseReceived(String companyName) {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

        Dialog dialog=new Dialog(this, R.style.Theme_Dialog_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_qr);
        ((TextView)dialog.findViewById(R.id.tvQrCompany)).setText(companyName);

        LinearLayout llAccept=(LinearLayout)dialog.findViewById(R.id.llQrAccept);
        LinearLayout llDeny=(LinearLayout)dialog.findViewById(R.id.llQrDeny);
        LinearLayout llScanAgain=(LinearLayout)dialog.findViewById(R.id.llQrScanAgain);
        LinearLayout llEnterByHand=(LinearLayout)dialog.findViewById(R.id.llQrEnterByHand);

        dialog.setCancelable(false);
        dialog.show();

        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if(keyCode== KeyEvent.KEYCODE_BACK) {
                sendMessageToServer("$QR0*");
                dialog1.dismiss();
            }
            return true;
        });

        llAccept.setOnClickListener(view -> {
            sendMessageToServer("$QR1*");
            dialog.dismiss();
        });

        llDeny.setOnClickListener(view -> {
            sendMessageToServer("$QR0*");
            dialog.dismiss();
        });

        llScanAgain.setOnClickListener(view -> {
            dialog.dismiss();
            drivingFragment.startQrScan();
        });

        llEnterByHand.setOnClickListener(view -> {
            dialog.dismiss();
            onQrManualInputSelected();
        });
    }

    public void onQrManualInputSelected() {
        Dialog dialog=new Dialog(this, R.style.Theme_Dialog_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.popup_qr_by_hand);

        LinearLayout llDeny=(LinearLayout)dialog.findViewById(R.id.llQrDeny);
        LinearLayout llSend=(LinearLayout)dialog.findViewById(R.id.llQrSend);
        EditText etEnterManual=(EditText)dialog.findViewById(R.id.etEnterManual);

        dialog.show();

        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if(keyCode== KeyEvent.KEYCODE_BACK) {
                sendMessageToServer("$QR0*");
                dialog1.dismiss();
            }
            return true;
        });

        llDeny.setOnClickListener(view -> {
            sendMessageToServer("$QR0*");
            dialog.dismiss();
        });

        llSend.setOnClickListener(view -> {
            String manualInput=etEnterManual.getText().toString();
            dialog.dismiss();
            sendMessageToServer("$QR"+getAndroidId()+"||"+manualInput+"*");
        });
    }

    private void addVoucher() {
        inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        error.setVisibility(View.GONE);
        if (etVoucher.getText().toString().compareTo("") == 0) {
            error.setVisibility(View.VISIBLE);
        } else {

            childLayout = inflater.inflate(R.layout.voucher_item, null);
            voucher_layout.addView(childLayout, 0);
            vouchers++;
            // text view ids are 100 + voucher number, remove button ids are 300 + voucher number
            TextView voucherNumber = (TextView) dialog.findViewById(R.id.voucherText);
            voucherNumber.setId(vouchers + 100);

            voucherNumber.setText(etVoucher.getText().toString());
            etVoucher.setText("");
            float voucherPrice = 4.60f;
            if (target != null) {
                voucherPrice = target.getVoucherPrice();
            }
            etEnterTaxiFare.setText("" + ((float) Math.round((float) voucherPrice * (float) vouchers * (float) 100) / (float) 100));
            remove_voucher = (ImageButton) dialog.findViewById(R.id.remove_voucher);
            remove_voucher.setId(vouchers + 300);
            remove_voucher.setOnClickListener(v1 -> {
                removeVoucher(v1.getId());
            });
        }
    }

    private void removeVoucher(int id) {
        voucher_layout.removeViewAt(vouchers - id + 300);

        for (int i = 1; i <= vouchers; i++) {
            if (i > (id - 300)) {
                TextView voucherNumber = (TextView) dialog.findViewById(i + 100);
                voucherNumber.setId(i + 100 - 1);
                remove_voucher = (ImageButton) dialog.findViewById(i + 300);
                remove_voucher.setId(i + 300 - 1);
            }
        }
        vouchers--;
        float voucherPrice = 4.60f;
        if (target != null) {
            voucherPrice = target.getVoucherPrice();
        }
        etEnterTaxiFare.setText("" + ((float) Math.round((float) voucherPrice * (float) vouchers * (float) 100) / (float) 100));

    }

    @Override
    public void onMultipleCustomersNoCustomer(Target target) {
        showNoCustomerDialog(Integer.parseInt(target.getIdTarget()));
    }

    @Override
    public void onMultipleCustomersStartRide(Target target) {
        DriverCommunicationProtocolMessage dcpm = new DriverCommunicationProtocolMessage();
        DriverCommunicationProtocolMessage.DCPMMultipleCustomersStartRideRequest startRideRequest = dcpm.new DCPMMultipleCustomersStartRideRequest(getAndroidId());
        startRideRequest.IdTarget = Integer.parseInt(target.getIdTarget());
        sendMessageToServer(startRideRequest.ToJsonString());
        try {
            mService.send(Message.obtain(null, NetCabService.MSG_MULTIPLE_CUSTOMER_RIDE_START));
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }

    @Override
    public void onMultipleCustomersEndRide(Target target) {
        this.target=target;
        onTaxiFare(target.getIdTarget());
    }

    @Override
    public void onMultipleCustomerChangeDestination(Target target) {
        onAddressSignupSelected(target);
        DriverCommunicationProtocolMessage dcpm = new DriverCommunicationProtocolMessage();
        DriverCommunicationProtocolMessage.DCPMMultipleCustomersChangeDestinationRequest changeDestinationRequest = dcpm.new DCPMMultipleCustomersChangeDestinationRequest(getAndroidId());
        changeDestinationRequest.IdTarget = Integer.parseInt(target.getIdTarget());
        sendMessageToServer(changeDestinationRequest.ToJsonString());
    }

    @Override
    public void onMultipleCustomerNavigation(Target target) {
        String destinationAddress;
        if (target != null) {
            if (target.getStatus() == 1
                    || target.getStatus() == 2
                    || target.getStatus() == 3) {
                try {
                    double destinationLatitude = 0, destinationLongitude = 0;
                    if (target.getStatus() == 2) {
                        destinationLatitude = target.getLatitude();
                        destinationLongitude = target.getLongitude();
                    }
                    if (target.getStatus() == 3) {
                        destinationLatitude = target.getDestinationLatitude();
                        destinationLongitude = target.getDestinationLongitude();
                    }
                    destinationAddress = target.getDestination().replace(" ", "%20");

                    Uri mapUri = null;
                    // coordinates take precedence over the destination text
                    if (destinationLatitude > 0 && destinationLongitude > 0) {
                        mapUri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + destinationLatitude + "," + destinationLongitude);
                    } else {
                        if (destinationAddress == null || destinationAddress.length() <= 1) {
                            mapUri = Uri.parse("http://maps.google.com/maps");
                        } else {
                            mapUri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + destinationAddress);
                        }
                    }
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                    startActivity(mapIntent);
                } catch (NullPointerException e) {
                    Uri mapUri = Uri.parse("http://maps.google.com/maps");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                    startActivity(mapIntent);
                }
            } else {
                Uri mapUri = Uri.parse("http://maps.google.com/maps");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                startActivity(mapIntent);
            }
        } else {
            Uri mapUri = Uri.parse("http://maps.google.com/maps");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
            startActivity(mapIntent);
        }
    }
    @Override
    public void onCallCustomer(Intent jcIntent, String phoneNumber) {
        calledPhoneNumber=phoneNumber;
        startActivityForResult(jcIntent, 102);
    }

    public void onTaxiFare() {
        onTaxiFare(null);

        NetCabService.setTaxiFareDialogOpened(true);
    }

    // Show the dialog where the taxi fare is shown
    public void onTaxiFare(String idTarget) {

        // The first match wins: the iPay dialog, then the invoice dialog, then the editable fare
        // dialog, then the read-only trip fare display. The iPay route needs a client id above 0
        // and an e-mail containing '@'.
        if (userPayingWithIPayRs && target != null && target.getIdClient() > 0 &&
                !target.getCustomerEmail().equals("") && target.getCustomerEmail().contains("@")) {
            Log.d("AndroidTaxiActivity", "Starting iPay dialog for target ID:" + target.getIdTarget());

            currentShowingDialog = new IPayDialog(this, selectedTheme, target, (i, s) -> {
                try {
                    Log.d("AndroidTaxiActivity", "Sending taxi fare from iPay dialog for target ID:" + target.getIdTarget() +
                            ", payment method:" + i + ", taxi fare:" + s);

                    // Fare reaches the service through the same message code and argument order as
                    // the fare dialog's single-ride path: payment method in arg1, fare in arg2.
                    mService.send(Message.obtain(null, NetCabService.MSG_SET_FARE_AND_PAYMETHOD, i, formatTaxiFare(s)));
                } catch (RemoteException e) {
                    //ignore
                }
            });
            currentShowingDialog.show();

            // Returning here keeps the fare dialogs below from opening on top of the iPay dialog.
            return;
        }

        // Invoice dialog only when fiscal register and manual meter switching are on, the meter
        // status is not automated, and the product list has at least one item.
        if (NetCabSettings.getEnableFiscalRegister() && Model.getFiscalRegister() != null && Model.getProductList() != null && Model.getProductList().size() > 0 && NetCabSettings.getEnableTaximeterManualSwitch() && !TaxiMeterInterface.taximeterStatusAutomatized) {
            openInvoiceDialog(null, true);
        } else if (NetCabSettings.getEnableTaxiFareReport()) {
            // When data entry while driving is allowed, the dialog can be cancelled and may be
            // created again while one is showing. Otherwise a second call returns while the first
            // is on screen, before the field that its buttons dismiss is pointed at a new dialog.
            if (!NetCabSettings.getDataWhenDriving() && taxiFarePopupDisplayed) {
                return;
            }
            dialog = new Dialog(this, selectedTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_taxi_fare);

            if (NetCabSettings.getDataWhenDriving()) {
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
            }

            taxiFarePopupDisplayed = true;

            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // Opening the dialog counts as activity. The inactivity timer is restarted so it fires
            // ADVERTISEMENT_TIMEOUT from now.
            userInactive = false;
            trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
            trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
            etEnterTaxiFare = dialog.findViewById(R.id.etTaxiFareAmount);
            // Some companies get a prefilled fare. Locale.UK forces '.' as the decimal separator
            // whatever the device locale, for example 12.5 becomes "12.50". Company 808
            // recalculates the software meter fare before reading it.
            if (NetCabSettings.getCompanyId() == 640) {
                etEnterTaxiFare.setText("");
                etEnterTaxiFare.append("20");
            } else if (NetCabSettings.getCompanyId() == 740 || NetCabSettings.getCompanyId() == 801) {
                etEnterTaxiFare.setText("");
                etEnterTaxiFare.append(String.format(Locale.UK, "%.2f", SoftwareTaximeter.GetFare()));
            } else if (NetCabSettings.getCompanyId() == 808 ) {
                etEnterTaxiFare.setText("");
                SoftwareTaximeter.recalculateFare();
                etEnterTaxiFare.append(String.format(Locale.UK, "%.2f", SoftwareTaximeter.GetFare()));
            }

            // Without price editing the field is not focusable, so the requestFocus at the end of
            // this branch fails and the keyboard is not forced open.
            if (!NetCabSettings.getEnablePriceEditing()) {
                etEnterTaxiFare.setFocusable(false);
            } else {
                etEnterTaxiFare.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        AndroidTaxiActivity.this.deleteText = false;
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // count == 1 means one character was inserted. If the text then begins
                        // with '0', the whole field is cleared, so a value can never start with
                        // zero. For example, typing "5" into "0" gives "05", which is cleared to
                        // "".
                        if (count == 1 && s.charAt(0) == '0') {
                            AndroidTaxiActivity.this.deleteText = true;
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (AndroidTaxiActivity.this.deleteText) {
                            // Clearing fires the watcher again with count 0, so deleteText goes
                            // back to false and this does not loop.
                            s.clear();
                        }
                    }
                });
            }

            Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
            RadioGroup rG = dialog.findViewById(R.id.popup_taxi_fare_radioGroup);
            RadioButton rB0 = dialog.findViewById(R.id.popup_taxi_fare0);
            RadioButton rB1 = dialog.findViewById(R.id.popup_taxi_fare1);
            RadioButton rB2 = dialog.findViewById(R.id.popup_taxi_fare2);
            RadioButton rB3 = dialog.findViewById(R.id.popup_taxi_fare3);
            RadioButton rB4 = dialog.findViewById(R.id.popup_taxi_fare4);
            RadioButton rB5 = dialog.findViewById(R.id.popup_taxi_fare5);
            // Company 815 hides the typed amount and leaves only three enlarged payment buttons:
            // rB1, rB2 and rB5.
            if (NetCabSettings.getCompanyId() == 815) {
                etEnterTaxiFare.setVisibility(View.GONE);
                dialog.findViewById(R.id.tvTaxiFareCurrency).setVisibility(View.GONE);
                rB1.setTextSize(120f);
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);
                rB1.setLayoutParams(params);

                rB2.setTextSize(120f);
                RadioGroup.LayoutParams params2 = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);
                rB2.setLayoutParams(params2);

                rB5.setTextSize(120f);
                RadioGroup.LayoutParams params5 = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);
                rB5.setLayoutParams(params5);

                rB0.setVisibility(View.GONE);
                rB3.setVisibility(View.GONE);
                rB4.setVisibility(View.GONE);
            }
            if (NetCabSettings.getCompanyId() == 670) {
                rB2.setVisibility(View.GONE);
                rB3.setVisibility(View.GONE);
            }

            // Choosing the voucher option shows the voucher entry. The fare stays editable only
            // when the target has no voucher price (NaN or 0); with a null target the fare field
            // is locked.
            rB4.setOnCheckedChangeListener((buttonView, isChecked) -> {
                LinearLayout voucherLayoutMainPopupFare = dialog.findViewById(R.id.voucher_layout_main_fare);

                if (isChecked) {
                    if (target != null && (Float.isNaN(target.getVoucherPrice()) || target.getVoucherPrice() == 0)) {
                        etEnterTaxiFare.setFocusable(true);
                    } else {
                        etEnterTaxiFare.setFocusable(false);
                    }
                    voucherLayoutMainPopupFare.setVisibility(View.VISIBLE);
                    voucher_layout = dialog.findViewById(R.id.voucher_layout);
                    error = dialog.findViewById(R.id.tvVoucherError);
                    vouchers = 0;
                    etVoucher = dialog.findViewById(R.id.voucher);
                    etVoucher.requestFocus();
                    ImageButton addButton = dialog.findViewById(R.id.add_voucher);
                    addButton.setOnClickListener(v -> addVoucher());
                } else {
                    voucherLayoutMainPopupFare.setVisibility(View.GONE);
                }
            });

            // This setting locks the order-form and voucher buttons (rB0, rB4) before any
            // preselection is made.
            if (NetCabSettings.getDisableVoucherAndOrderFormSelection()) {
                rB0.setClickable(false);
                rB4.setClickable(false);
            } else {
                rB0.setClickable(true);
                rB4.setClickable(true);
            }

            rB1.setClickable(true);
            rB2.setClickable(true);
            rB3.setClickable(true);
            // Default selection, kept when the payment method is 0, the ride is a street pickup,
            // or the method matches none of the cases below.
            rB1.setChecked(true);
            int paymentMethod;

            if (target != null) {
                streetPickup = target.getManualPickup();
            }

            // Payment method n preselects radio button n - 1, for example method 3 checks rB2.
            // With no target the method defaults to 1 (rB0).
            if (target == null) {
                paymentMethod = 1;
            } else {
                paymentMethod = target.getTypeOfPaymentNumber();
            }

            LinearLayout voucherLayoutMainPopupFare2 = dialog.findViewById(R.id.voucher_layout_main_fare);
            voucherLayoutMainPopupFare2.setVisibility(View.GONE);

            if (paymentMethod != 0 && !streetPickup) {
                if (paymentMethod == 1) {
                    rB0 = dialog.findViewById(R.id.popup_taxi_fare0);
                    rB0.setChecked(true);
                    // With selection locked, a preselected method 1 leaves rB0 checked and rB1 to
                    // rB4 unclickable. rB5 stays clickable.
                    if (NetCabSettings.getDisableVoucherAndOrderFormSelection()) {
                        rB1.setClickable(false);
                        rB2.setClickable(false);
                        rB3.setClickable(false);
                        rB4.setClickable(false);
                    }
                }

                if (paymentMethod == 2)
                    rB1.setChecked(true);

                if (paymentMethod == 3)
                    rB2.setChecked(true);

                if (paymentMethod == 4)
                    rB3.setChecked(true);

                // Company 815 hides rB4, so method 5 is not preselected there. This repeats the
                // rB4 listener's setup, because the listener may not fire when the group state
                // changes during setup.
                if (paymentMethod == 5 && NetCabSettings.getCompanyId() != 815) {
                    rB4.setChecked(true);
                    if (NetCabSettings.getDisableVoucherAndOrderFormSelection()) {
                        rB0.setClickable(false);
                        rB1.setClickable(false);
                        rB2.setClickable(false);
                        rB3.setClickable(false);
                        rB4.setClickable(false);
                    }
                    LinearLayout voucherLayoutMainPopupFare = dialog.findViewById(R.id.voucher_layout_main_fare);

                    if (target != null && (Float.isNaN(target.getVoucherPrice()) || target.getVoucherPrice() == 0)) {
                        etEnterTaxiFare.setFocusable(true);
                    } else {
                        etEnterTaxiFare.setFocusable(false);
                    }

                    voucherLayoutMainPopupFare.setVisibility(View.VISIBLE);
                    voucher_layout = dialog.findViewById(R.id.voucher_layout);
                    error = dialog.findViewById(R.id.tvVoucherError);
                    vouchers = 0;
                    etVoucher = dialog.findViewById(R.id.voucher);
                    etVoucher.requestFocus();
                    ImageButton addButton = dialog.findViewById(R.id.add_voucher);
                    addButton.setOnClickListener(v -> addVoucher());
                }

                if (paymentMethod == 6)
                    rB5.setChecked(true);
            }

            btnConfirm.setOnClickListener(v -> {
                // The fare is handled as hundredths of the currency unit: the minimum check uses
                // fare / 100, and the trip record keeps the cents.
                int fare = formatTaxiFare(etEnterTaxiFare.getText().toString().trim());
                int paymentMethod1;
                int checkedRadioButtonId = rG.getCheckedRadioButtonId();
                // The inverse of the preselection mapping: rB0..rB5 give methods 1..6, and no
                // selection gives -1.
                switch (checkedRadioButtonId) {
                    case R.id.popup_taxi_fare0:
                        paymentMethod1 = 1;
                        break;
                    case R.id.popup_taxi_fare1:
                        paymentMethod1 = 2;
                        break;
                    case R.id.popup_taxi_fare2:
                        paymentMethod1 = 3;
                        break;
                    case R.id.popup_taxi_fare3:
                        paymentMethod1 = 4;
                        break;
                    case R.id.popup_taxi_fare4:
                        paymentMethod1 = 5;
                        break;
                    case R.id.popup_taxi_fare5:
                        paymentMethod1 = 6;
                        break;
                    default:
                        paymentMethod1 = -1;
                }
                if (fare > 0) {
                    // Minimum fare of 20 whole units applies only to multi-customer rides. Integer
                    // division means 1999 gives 19 and is rejected, while 2000 is accepted.
                    if (idTarget != null && NetCabSettings.getEnableMultipleCustomerPerVehicle() && fare / 100 < 20) { //minimum fare
                        Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.lowest_allowed_fare_format), 20, NetCabSettings.getCurrency()), Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        if (paymentMethod1 != 5) {
                            // Single ride: fare and method go to the service. Multi-customer ride:
                            // message 46 is sent and an end-ride request carrying the trip record
                            // goes to the server. idTarget must be a decimal integer string for
                            // Integer.valueOf.
                            if (idTarget == null) {
                                mService.send(Message.obtain(null, NetCabService.MSG_SET_FARE_AND_PAYMETHOD, paymentMethod1, fare));
                            } else {
                                mService.send(Message.obtain(null, NetCabService.MSG_MULTIPLE_CUSTOMER_RIDE_END));
                                TripRecord tripRecord = new TripRecord();
                                tripRecord.setExtraFare(tripRecord.getFare());
                                tripRecord.setFare("" + ((double) fare / 100));
                                tripRecord.setPaymentMethod("" + paymentMethod1);
                                tripRecord.setIdTarget(idTarget);
                                tripRecord.setHiredDistance(String.valueOf(SoftwareTaximeter.getDistanceTravelled()));
                                addLog("MSG_SET_FARE_AND_PAYMETHOD, sendTripRecordToServer");
                                DriverCommunicationProtocolMessage.DCPMMultipleCustomersEndRideRequest dcpm = new DriverCommunicationProtocolMessage().new DCPMMultipleCustomersEndRideRequest(getAndroidId());
                                dcpm.TripRecord = tripRecord;
                                dcpm.IdTarget = Integer.valueOf(idTarget);
                                sendMessageToServer(dcpm.ToJsonString());
                            }
                        } else {
                            // Voucher codes are joined with "&&" and the trailing separator is
                            // dropped. For example "A" and "B" give "A&&B&&", which becomes
                            // "A&&B". With no added vouchers, the text of the fare field is used
                            // as the coupon.
                            String coupon = "";
                            if (vouchers > 0) {
                                for (int i = 1; i <= vouchers; i++) {
                                    TextView tv = dialog.findViewById(100 + i);
                                    if (tv != null)
                                        coupon += tv.getText().toString() + "&&";
                                }
                            } else {
                                TextView tv = dialog.findViewById(R.id.etTaxiFareAmount);
                                if (tv != null) {
                                    coupon = tv.getText().toString() + "&&";
                                }
                            }
                            String showCoupon = coupon.substring(0, coupon.length() - 2);
                            if(idTarget == null) {
                                mService.send(Message.obtain(null, NetCabService.MSG_SET_FARE_AND_PAYMETHOD, paymentMethod1, fare, showCoupon));
                            } else {
                                mService.send(Message.obtain(null, NetCabService.MSG_MULTIPLE_CUSTOMER_RIDE_END));
                                TripRecord tripRecord = new TripRecord();
                                tripRecord.setExtraFare(tripRecord.getFare());
                                tripRecord.setCoupon("" + showCoupon);
                                tripRecord.setFare("" + ((double) fare / 100));
                                tripRecord.setPaymentMethod("" + paymentMethod1);
                                tripRecord.setIdTarget(idTarget);
                                tripRecord.setHiredDistance(String.valueOf(SoftwareTaximeter.getDistanceTravelled()));
                                addLog("MSG_SET_FARE_AND_PAYMETHOD, sendTripRecordToServer");
                                DriverCommunicationProtocolMessage.DCPMMultipleCustomersEndRideRequest dcpm = new DriverCommunicationProtocolMessage().new DCPMMultipleCustomersEndRideRequest(getAndroidId());
                                dcpm.TripRecord = tripRecord;
                                dcpm.IdTarget = Integer.valueOf(idTarget);
                                sendMessageToServer(dcpm.ToJsonString());
                            }
                        }
                        // Card payment (method 3) with Moneta enabled launches the external POS
                        // app by package name; company 815 reads that name from the
                        // "pos_preference" preference. If the package has no launch intent,
                        // nothing is started.
                        if (NetCabSettings.getEnableMoneta()) {
                            if (paymentMethod1 == 3) {
                                PackageManager packageManager = getPackageManager();
                                String mposString = "com.hsl.moneta";
                                if (NetCabSettings.getCompanyId() == 815) {
                                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                                    mposString = p.getString("pos_preference", "droidmentor.bnv_with_viewpager");
                                }
                                try {
                                    Intent i = packageManager.getLaunchIntentForPackage(mposString);
                                    if (i != null) {
                                        startActivity(i);
                                        if (NetCabSettings.getStayInBackgroundIfMposOpened()) {
                                            NetCabService.mPosAppIsOpened = true;
                                        }
                                    }
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    NetCabService.mPosAppIsOpened = false;
                                }
                            }
                        }

                    } catch (NullPointerException e) {
                        // mService is null until the activity is bound to the service. The catch
                        // also ends the rest of this try block, including the POS launch.
                        Log.e("AndroidTaxiActivity", "Activity not yet attached to service");
                        e.printStackTrace();
                    } catch (RemoteException e) {
                        //ignore
                    }
                    // Sent only for single-customer rides while still driving to the target.
                    if (Model.getDriverState() == Model.DriverState.DrivingToTarget && !NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                        sendMessageToServer("$H" + getAndroidId() + "*");
                    }


                    // Show confirm payment dialog
                    if (NetCabSettings.getEnablePaymentFinishedConfirmationDialog()) {
                        ConfirmPaymentDialog confirmPaymentDialog = new ConfirmPaymentDialog();
                        confirmPaymentDialog.setStyle(selectedTheme, R.style.Theme_AppCompat_DayNight_Dialog);
                        confirmPaymentDialog.setDialogToClose(dialog);
                        confirmPaymentDialog.show(getSupportFragmentManager(), "ConfirmPaymentDialog");
                    } else {
                        dialog.dismiss();
                        taxiFarePopupDisplayed = false;
                        streetPickup = false;

                        // Manual meter switching, or connection mode 2, requires the meter to be
                        // set back to ForHireManual by the app.
                        if (NetCabSettings.getEnableTaximeterManualSwitch() || NetCabSettings.getConnectionMode() == 2) {
                            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
                        }
                    }
                } else {
                    // zero fare: payment methods 1, 3, 5 and 6 have their own handling
                    if (paymentMethod1 == 1 || paymentMethod1 == 3 || paymentMethod1 == 5 || paymentMethod1 == 6) {
                        if (paymentMethod1 == 3) {
                            if (NetCabSettings.getCompanyId() == 815){
                                PackageManager packageManager = getPackageManager();
                                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                                String mposString = p.getString("pos_preference", "droidmentor.bnv_with_viewpager");
                                try {
                                    Intent i = packageManager.getLaunchIntentForPackage(mposString);
                                    if (i != null) {
                                        startActivity(i);
                                        if (NetCabSettings.getStayInBackgroundIfMposOpened()) {
                                            NetCabService.mPosAppIsOpened = true;
                                        }
                                    }
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    NetCabService.mPosAppIsOpened = false;
                                }
                                // Here the confirmation dialog is skipped while the meter reports
                                // a payment in progress.
                                if (NetCabSettings.getEnablePaymentFinishedConfirmationDialog()
                                        && TaxiMeterInterface.getMeterStatus() != SetMeterStatus.MeterStatus.PaymentInProgress) {
                                    ConfirmPaymentDialog confirmPaymentDialog = new ConfirmPaymentDialog();
                                    confirmPaymentDialog.setStyle(selectedTheme, R.style.Theme_AppCompat_DayNight_Dialog);
                                    confirmPaymentDialog.setDialogToClose(dialog);
                                    confirmPaymentDialog.show(getSupportFragmentManager(), "ConfirmPaymentDialog");
                                }
                            }
                        }
                        if (paymentMethod1 == 6 && target != null) {
                            // Dispatch type 0 asks for a ride id for the first job in the list
                            // instead of closing the dialog.
                            if (target.getDispatchType() != 0) {
                                // When the taximeter drives this dialog, the ride has to be ended
                                // on the meter while a payment is in progress during Driving.
                                if (NetCabSettings.getOpenTaxiFareDialogFromTaximeter() &&
                                        !NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal() &&
                                        TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.PaymentInProgress &&
                                        Model.getDriverState() == Model.DriverState.Driving) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.use_taximeter_to_end_ride), Toast.LENGTH_SHORT).show();
                                } else {
                                    if (Model.getDriverState() == Model.DriverState.DrivingToTarget && !NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                                        sendMessageToServer("$H" + getAndroidId() + "*");
                                    }
                                    dialog.dismiss();
                                    taxiFarePopupDisplayed = false;
                                    streetPickup = false;
                                    // Set to true immediately, unlike the opening path, so the UI
                                    // counts as inactive right after close. The timer is still
                                    // restarted.
                                    userInactive = true;
                                    trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
                                    trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

                                    if (NetCabSettings.getEnableTaximeterManualSwitch() || NetCabSettings.getConnectionMode() == 2) {
                                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
                                    }
                                }
                            } else { // dispatch type 0: ride id dialog
                                new TaxiBlokRideIdDialog(this, selectedTheme,
                                        R.layout.dialog_taxi_blok_ride_id, true,
                                        this, Model.getMyJobsAtPosition(0).getIdTarget());
                            }
                        }
                    } else if (NetCabSettings.getOpenTaxiFareDialogFromTaximeter() &&
                            !NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal() &&
                            TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.PaymentInProgress &&
                            Model.getDriverState() == Model.DriverState.Driving) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.use_taximeter_to_end_ride), Toast.LENGTH_SHORT).show();
                    } else {
                        if (Model.getDriverState() == Model.DriverState.DrivingToTarget && !NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                            sendMessageToServer("$H" + getAndroidId() + "*");
                        }
                        dialog.dismiss();
                        taxiFarePopupDisplayed = false;
                        streetPickup = false;
                        userInactive = true;
                        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
                        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

                        if (NetCabSettings.getEnableTaximeterManualSwitch() || NetCabSettings.getConnectionMode() == 2) {
                            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
                        }
                    }
                }
            });

            dialog.show();

            // Covers every way the dialog closes, including dismissal by the confirmation dialog
            // and outside taps when the dialog is cancellable.
            dialog.setOnDismissListener(dialog1 -> {
                taxiFarePopupDisplayed = false;
                userInactive = true;

                trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
                trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
                hideKeyboard(this);
            });
            if (NetCabSettings.getRequestFocusOnEnterTaxiFare()) {
                if (etEnterTaxiFare.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // Forces the soft keyboard because focus alone does not open it on every
                        // device.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                    }
                }
            }
        } else if (NetCabSettings.getEnableTripFareDisplay()) {
            // display total fare, discount and final fare
            TaxiMeterInterface.log("tripFarePopupDisplayed:" + tripFarePopupDisplayed);
            // Only one trip fare popup at a time. It cannot be cancelled, so only the confirm area
            // or the dismiss listener clears this flag.
            if (tripFarePopupDisplayed) {
                return;
            }
            dialog = new Dialog(this, R.style.Theme_Dialog_Light);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_trip_fare);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            userInactive = false;
            trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
            trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
            etEnterTaxiFare = dialog.findViewById(R.id.etTaxiFareAmount);

            LinearLayout llTripFareConfirm = dialog.findViewById(R.id.llTripFareConfirm);
            int discount = NetCabSettings.getTripFareDiscount();

            String totalValue = TripRecord.totalFare;
            String finalValue = TripRecord.finalFare;

            TaxiMeterInterface.log("totalValue:" + totalValue);
            TaxiMeterInterface.log("finalValue:" + finalValue);
            // If the final fare is null or the text "null", nothing is shown and the flag stays
            // false, so the next call tries again.
            if (finalValue != null && !"null".equals(finalValue)) {
                try {
                    // Both values are shown with two decimals. If parsing fails, the raw strings
                    // are shown, although finalValue may already have been formatted.
                    float fl = Float.parseFloat(finalValue);
                    finalValue = String.format(Locale.UK, "%.2f", fl);
                    fl = Float.parseFloat(totalValue);
                    totalValue = String.format(Locale.UK, "%.2f", fl);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                TextView tvTotal = dialog.findViewById(R.id.totalPrice);
                tvTotal.setText(String.format("%s %s", totalValue, NetCabSettings.getCurrency()));
                TextView tvDiscount = dialog.findViewById(R.id.discount);
                // For example, a discount of 10 is shown as "-10%".
                tvDiscount.setText(String.format("-%s%%", String.valueOf(discount)));
                TextView tvFinal = dialog.findViewById(R.id.finalPrice);
                tvFinal.setText(String.format("%s %s", finalValue, NetCabSettings.getCurrency()));

                // With no discount, only the final price is shown. Otherwise the total is struck
                // through above it.
                if (discount == 0) {
                    LinearLayout llDiscount = dialog.findViewById(R.id.lldiscount);
                    LinearLayout llTotal = dialog.findViewById(R.id.lltotalPrice);
                    llDiscount.setVisibility(View.GONE);
                    llTotal.setVisibility(View.GONE);
                } else {
                    tvTotal.setPaintFlags(tvTotal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }

                llTripFareConfirm.setOnClickListener(view -> {
                    // Taps are ignored until the delay has passed. For example, with a delay of
                    // 3000 ms a tap 2 s after showing does nothing.
                    if (tripFarePopupDisplayedAt + NetCabSettings.getTripFareDelay() > System.currentTimeMillis()) {
                        return;
                    }
                    dialog.dismiss();
                    tripFarePopupDisplayed = false;

                    userInactive = true;
                    trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
                    trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
                });

                tripFarePopupDisplayed = true;
                tripFarePopupDisplayedAt = System.currentTimeMillis();
                dialog.show();

                dialog.setOnDismissListener(dialog1 -> {
                    tripFarePopupDisplayed = false;
                    userInactive = true;

                    trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
                    trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
                });
            } else {
                TaxiMeterInterface.log("on return popup, finalValue=" + finalValue);
            }
        }

    }

    private int formatTaxiFare(String fare){
        boolean hasComma;
        boolean hasDot;

        hasComma = fare.contains(",");
        hasDot = fare.contains(".");

        int moltiplicator = 100;
        if (hasComma) {
            if ((fare.length() - 2) == fare.indexOf(",")) {// xx,x
                moltiplicator = 10;
            }
            if ((fare.length() - 3) == fare.indexOf(",")) {// xxx,xx
                moltiplicator = 1;
            }
        }
        if (hasDot) {
            if ((fare.length() - 2) == fare.indexOf(".")) {// xx.x
                moltiplicator = 10;
            }
            if ((fare.length() - 3) == fare.indexOf(".")) {// xxx.xx
                moltiplicator = 1;
            }
        }
        int taxiFare = -1;
        String fareStr = fare.replace(",", "");
        fareStr = fareStr.replace(".", "");
        try{
            taxiFare = Integer.parseInt(fareStr)*moltiplicator;
        }catch (Exception e){
        }
        return taxiFare;
    }

    //Close the Keyboard
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    public void onFuelRefillSelected(){
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        fuelRefillDialog = new TaxiDialog(this, selectedTheme,R.layout.popup_fuel_refill, true, TaxiDialog.TaxiDialogType.FuelRefill);
        currentShowingDialog = fuelRefillDialog;
        fuelRefillDialog.findViewById(R.id.btnConfirm).setOnClickListener( view -> {

            Spinner spFuelType = fuelRefillDialog.findViewById(R.id.spFuelType);
            FuelType selectedFuelType = fuelRefillTypesAdapter.getItem(spFuelType.getSelectedItemPosition());
            double amount = 0;
            double totalDistance = 0;
            try {
                EditText etAmount = fuelRefillDialog.findViewById(R.id.etAmount);
                amount = Double.parseDouble(etAmount.getText().toString());
                EditText etTotalDistance = fuelRefillDialog.findViewById(R.id.etTotalDistance);
                totalDistance = Double.parseDouble(etTotalDistance.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (amount > 0 && totalDistance > 0) {
                JSONObject jFuelRefill;
                jFuelRefill = new JSONObject();
                try {
                    jFuelRefill.put("imei", getAndroidId());
                    jFuelRefill.put("msg", "FuelRefill");
                    jFuelRefill.put("fuel_type", selectedFuelType.idFuelType);
                    jFuelRefill.put("fuel_amount", amount);
                    jFuelRefill.put("total_distance", totalDistance);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                sendMessageToServer("$J" + jFuelRefill.toString() + "*");
                if (fuelRefillDialog != null) {
                    fuelRefillDialog.dismiss();
                }
                currentShowingDialog = null;
            }
        });
        fuelRefillDialog.findViewById(R.id.btnCancel).setOnClickListener( view -> fuelRefillDialog.cancel() );
        fuelRefillDialog.findViewById(R.id.btnClose).setOnClickListener( view -> fuelRefillDialog.cancel() );
        EditText etAmount = fuelRefillDialog.findViewById(R.id.etAmount);
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshFuelRefillDisplay();
            }
        });
        refillFuelTypesSpinner();

        fuelRefillDialog.setOnCancelListener((dialog) -> {
            fuelRefillDialog = null;
        });
    }

    private void refillFuelTypesSpinner() {
        if (fuelRefillDialog != null) {
            Spinner spFuelType = fuelRefillDialog.findViewById(R.id.spFuelType);
            fuelRefillTypesAdapter = new FuelType.FuelTypeArrayAdapter(getApplicationContext(),
                    android.R.layout.simple_spinner_item, Model.getFuelTypes());
            fuelRefillTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spFuelType.setAdapter(fuelRefillTypesAdapter);
            spFuelType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    refreshFuelRefillDisplay();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    @Override
    public void onFuelTypesRefresh() {
        runOnUiThread(this::refillFuelTypesSpinner);
    }

    private void refreshFuelRefillDisplay() {
        Spinner spFuelType = fuelRefillDialog.findViewById(R.id.spFuelType);
        FuelType selectedFuelType = fuelRefillTypesAdapter.getItem(spFuelType.getSelectedItemPosition());

        double amount = 0;
        double finalValue = 0;
        try {
            EditText etAmount = fuelRefillDialog.findViewById(R.id.etAmount);
            amount = Double.parseDouble(etAmount.getText().toString());
        } catch (Exception e) {

        }
        TextView tvPrice = fuelRefillDialog.findViewById(R.id.tvPrice);
        TextView tvValue = fuelRefillDialog.findViewById(R.id.tvValue);
        tvPrice.setText(String.format(Locale.UK,  "%.2f", selectedFuelType.price));
        finalValue = amount * selectedFuelType.price ;
        tvValue.setText(String.format(Locale.UK, "%.2f", finalValue));
    }
    @Override
    public void onTimeEstimationSelected(){
        //Open a dialog to ask for time estimation
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        LayoutInflater inflater = getLayoutInflater();
        View tv = inflater.inflate(R.layout.dialog_time_estimation, null);
        AlertDialog.Builder estimationDialogBuilder = new AlertDialog.Builder(AndroidTaxiActivity.this, selectedTheme);
        estimationDialogBuilder.setView(tv);
        tv.findViewById(R.id.btnEstimation1).setOnClickListener( (v) -> {
            setEstimatedArrivalTime(3);
            timeEstimationDialog.cancel();
        });
        tv.findViewById(R.id.btnEstimation2).setOnClickListener( (v) -> {
            setEstimatedArrivalTime(5);
            timeEstimationDialog.cancel();
        });
        tv.findViewById(R.id.btnEstimation3).setOnClickListener( (v) -> {
            setEstimatedArrivalTime(9);
            timeEstimationDialog.cancel();
        });
        timeEstimationDialog = estimationDialogBuilder.create();
        if (NetCabSettings.getForceTimeEstimation()) {
            timeEstimationDialog.setCancelable(false);
        }
        timeEstimationDialog.show();
    }
    @Override
    public void onZoneSignupSelected(){
        zoneEstimationTimeSelected = 5;
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        zoneList = Model.ZoneInfoList;
        if(zoneList==null){
            requestZoneInformation();
            return;
        }
        requestZoneInformation();
        if (zoneList.size() <= 0)
            return;
        openZoneSignupDialog();
    }

    private void openZoneSignupDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View promptView = inflater.inflate(R.layout.zone_signup_list, null);

        zoneSignupListView = promptView.findViewById(R.id.lvZoneSignupList);
        Button btnAccept = promptView.findViewById(R.id.btnZoneSignupAccept);
        zoneSignUpDialog = new TaxiDialog(AndroidTaxiActivity.this, selectedTheme, R.layout.zone_signup_list, true, TaxiDialog.TaxiDialogType.ZoneSignup);
        zoneSignUpDialog.setContentView(promptView);
        ZoneSignupAdapter adapter = new ZoneSignupAdapter(zoneList, (estimationTime) -> {
            zoneEstimationTimeSelected = estimationTime;
        });
        zoneSignupListView.setLayoutManager(new LinearLayoutManager(zoneSignupListView.getContext()));
        zoneSignupListView.setAdapter(adapter);

        Model.releaseAnnouncedZone = false;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(zoneSignUpDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        zoneSignUpDialog.show();
        zoneSignUpDialog.getWindow().setAttributes(lp);

        if (NetCabSettings.getForceZoneAnnounce()) {
            zoneSignUpDialog.setCancelable(false);
        }

        btnAccept.setOnClickListener((view) -> {
            if((zoneList.size()>0)&&(!Model.releaseAnnouncedZone)) {
                DriverCommunicationProtocolMessage msg = new DriverCommunicationProtocolMessage();
                DriverCommunicationProtocolMessage.DCPMZoneDestinationRequest zoneDestination = msg.new DCPMZoneDestinationRequest(getAndroidId());
                zoneDestination.IdZone = zoneList.get(counter).getId();
                zoneDestination.targetId = target != null ? target.getIdTarget() : "0";
                sendMessageToServer(zoneDestination.ToJsonString());
            }
            if (NetCabSettings.getExtendZoneAnnounceWithEstimatedTime() && zoneEstimationTimeSelected>0) {
                setEstimatedArrivalTime(zoneEstimationTimeSelected);
            }
            if(zoneSignUpDialog!=null)
                zoneSignUpDialog.dismiss();
        });
    }

    public void onAddressSignupSelected(Target target) {
        //Open a dialog to ask for a target
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        Display display = getWindowManager().getDefaultDisplay();
        AddressSignupDialog addressDialog = new AddressSignupDialog(
                AndroidTaxiActivity.this, selectedTheme, true, mService, mMessenger, target, 0);
        currentShowingDialog = addressDialog;
        addressDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        int width = (int) (display.getWidth() * 0.8); //Display width * 80%
        int height = (int) (display.getHeight() * 0.6); //Display height * 60%
        lp.width = width;
        lp.height = height;
        lp.dimAmount = 0.7f;
        addressDialog.getWindow().setAttributes(lp);
        addressDialog.setOnCancelListener((dialog) -> {
            currentShowingDialog = null;
        });
    }

    @Override
    public void onAddressSignupSelected(int type) {
        //Open a dialog to ask for a target
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        Display display = getWindowManager().getDefaultDisplay();
        AddressSignupDialog addressDialog = new AddressSignupDialog(
                AndroidTaxiActivity.this, selectedTheme, true, mService, mMessenger, type);
        currentShowingDialog = addressDialog;
        addressDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        int width = (int) (display.getWidth() * 0.8); //Display width * 80%
        int height = (int) (display.getHeight() * 0.6); //Display height * 60%
        lp.width = width;
        lp.height = height;
        lp.dimAmount = 0.7f;
        addressDialog.getWindow().setAttributes(lp);
        addressDialog.setOnCancelListener((dialog) -> {
            currentShowingDialog = null;
        });
    }

    @Override
    public void onAddressSignupSelected() {
        //Open a dialog to ask for a target
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        Display display = getWindowManager().getDefaultDisplay();
        AddressSignupDialog addressDialog = new AddressSignupDialog(
                AndroidTaxiActivity.this, selectedTheme, true, mService, mMessenger, 0);
        currentShowingDialog = addressDialog;
        addressDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        int width = (int) (display.getWidth() * 0.8); //Display width * 80%
        int height = (int) (display.getHeight() * 0.6); //Display height * 60%
        lp.width = width;
        lp.height = height;
        lp.dimAmount = 0.7f;
        addressDialog.getWindow().setAttributes(lp);
        addressDialog.setOnCancelListener((dialog) -> {
            currentShowingDialog = null;
        });
    }

    public void setEstimatedArrivalTime(int minutes) {
        Log.d("AndroidTaxiActivity", "Sending time +" + minutes);
        sendMessageToServer("$TA" + getAndroidId() + "||" + minutes + "*");
    }

    @Override
    public void setEstimatedDelayTime(int minutes) {
        sendMessageToServer("$TD" + getAndroidId() + "||" + minutes + "*");
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("estimatedDelayTime", minutes);
        editor.apply();
    }

    @Override
    public void setEstimatedPickupTime(int minutes) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("estimatedPickupTime", minutes);
        editor.apply();
        if (NetCabSettings.getCompanyId() == 110 ||
                NetCabSettings.getCompanyId() == 111 ||
                NetCabSettings.getCompanyId() == 120 ||
                NetCabSettings.getCompanyId() == 121) {
            return;
        }
        sendMessageToServer("$TP" + getAndroidId() + "||" + minutes + "*");
        sendRequestJobs();
    }

    private void updateApp(String packageName, int packageVersion) {
        //get current version
        PackageInfo pInfo = null;
        int currentVersion = 0;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (currentVersion < packageVersion || !packageName.contains("AndroidTaxi")) {
            Log.d("AndroidTaxiActivity", "Updating " + packageName + " to version " + packageVersion);
            File apkFile = new File(Environment.getExternalStorageDirectory(), packageName + "_" + packageVersion + ".apk");
            if (uState == UpdateState.Current) {
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                //Clean up older files...
                try {
                    File sdcard = new File(Environment.getExternalStorageDirectory().getPath());
                    File[] fl = sdcard.listFiles();
                    for (File f : fl) {
                        if (f.isFile() && f.getName().startsWith(packageName)) {
                            int version = Integer.parseInt(f.getName().substring(f.getName().lastIndexOf("_") + 1, f.getName().lastIndexOf(".")));
                            if (version < packageVersion) {
                                f.delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                downloadTask = new DownloadVersionUpgrade(this, this, packageName, packageVersion);
                downloadTask.execute("http://" + NetCabSettings.getUpdateHost() + "/" + packageName + "_" + packageVersion + ".apk", packageName + "_" + packageVersion + ".apk");
            } else if (uState == UpdateState.Ready) {
                newVersionInstall(packageName, packageVersion);
            } else if (uState == UpdateState.Downloading) {
                if (packageName.compareTo("IMRService")==0) {
                    getServiceVersionFromServer();
                }
            }
        } else {
            Log.d("AndroidTaxiActivity", "Skipping update from version " + currentVersion + " to version " + packageVersion);
        }
    }

    @Override
    public void onGPSLogoutSelected() {
        onLogoutSelected();
    }

    public static int getAppTheme() {
        return selectedTheme;
    }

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
    @Override
    public void requestMasterSelected() {
        if (canCommitFragments) {
            new MasterDialog().show(getSupportFragmentManager(), "MasterDialogFragment");
        }
    }

    @Override
    public void onOrderNewCab() {
        if (canCommitFragments) {
            new CabOrderDialog().show(getSupportFragmentManager(), "CabOrderDialog");
        }
    }

    @Override
    public void onEndRide() {
        if (canCommitFragments) {
            new EndRideDialog().show(getSupportFragmentManager(), "StartEndRideDialog");
        }
    }

    @Override
    public void onStartPause() {
        if (canCommitFragments) {
            StartPauseDialog taxiDialog = new StartPauseDialog();
            taxiDialog.setArguments(this, selectedTheme);
            // With multiple pause states, the single confirm dialog is replaced by a full-screen
            // popup. Each of its four buttons passes its own reason, 1 to 4, to
            // onStartPausePositiveClick(int).
            if (! NetCabSettings.getEnableMultiplePauseStates()) {
                taxiDialog.show(getSupportFragmentManager(), "StartPauseDialog");
            } else {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View viewPopup = layoutInflater.inflate(R.layout.dialog_pause_multiple_options, null);

                final PopupWindow popup = new PopupWindow(viewPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                popup.setAnimationStyle(R.style.popupAnimationTop);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    popup.setElevation(20f);
                }

                viewPopup.findViewById(R.id.btnPauseReason1).setOnClickListener(v -> {
                    popup.dismiss();
                    onStartPausePositiveClick(1);
                });
                viewPopup.findViewById(R.id.btnPauseReason2).setOnClickListener(v -> {
                    popup.dismiss();
                    onStartPausePositiveClick(2);
                });
                viewPopup.findViewById(R.id.btnPauseReason3).setOnClickListener(v -> {
                    popup.dismiss();
                    onStartPausePositiveClick(3);
                });
                viewPopup.findViewById(R.id.btnPauseReason4).setOnClickListener(v -> {
                    popup.dismiss();
                    onStartPausePositiveClick(4);
                });

                viewPopup.findViewById(R.id.btnClose).setOnClickListener(v -> popup.dismiss());
                // Theme 0 uses a white background. Any other theme uses dark gray.
                viewPopup.findViewById(R.id.rlPause).setBackgroundColor(getResources().getColor(selectedTheme == 0 ? R.color.white : R.color.dark_gray));
                PopupWindowCompat.setOverlapAnchor(popup , true);
                // The popup is anchored to its own root view with overlap enabled, so it opens
                // over the screen instead of below an anchor.
                PopupWindowCompat.showAsDropDown(popup , viewPopup, 0, 0, Gravity.CENTER_HORIZONTAL);
            }
        }
    }

    @Override
    public void onEndPause() {
        if (canCommitFragments) {
            new EndPauseDialog().show(getSupportFragmentManager(), "EndPauseDialog");
        }
    }

    @Override
    public void onCabOrderPositiveClick(DialogFragment dialogFragment) {
        try {
            Message message = Message.obtain(null, NetCabService.MSG_SEND_CAB_ORDER);
            message.replyTo = mMessenger;
            mService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEndRideDialogPositiveClick(DialogFragment dialogFragment) {
        // With fare reporting enabled, the meter change is left to onTaxiFare. Without it, the
        // meter is switched to ForHireManual right away.
        if (NetCabSettings.getEnableTaxiFareReport()) {
            onTaxiFare();
        } else {
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
        }
    }

    @Override
    public void onStartPausePositiveClick(DialogFragment dialogFragment) {
        // When pause requests are disabled, the pause goes straight to the service. Otherwise only
        // a request is sent to the server and no pause state is entered here. The toast confirms
        // only that the request was sent.
        if (! NetCabSettings.getEnableRequestPause()) {
            try {
                Message message = Message.obtain(null, NetCabService.MSG_SEND_START_PAUSE);
                message.replyTo = mMessenger;
                mService.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            DriverCommunicationProtocolMessage dcpm = new DriverCommunicationProtocolMessage();
            DriverCommunicationProtocolMessage.DCPMPauseRequest dcpmPauseRequest = dcpm.new DCPMPauseRequest(getAndroidId());
            sendMessageToServer(dcpmPauseRequest.ToJsonString());
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.unit_request_pause_sent), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStartPausePositiveClick(int reason) {
        try {
            // The chosen reason is recorded before sending, so it stays set even if send throws.
            // The reason also travels as the message's obj.
            Model.LastDriverRequestedState = reason;
            Message message = Message.obtain(null, NetCabService.MSG_SEND_START_PAUSE, reason);
            message.replyTo = mMessenger;
            mService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEndPausePositiveClick(DialogFragment dialogFragment) {
        try {
            Message message = Message.obtain(null, NetCabService.MSG_SEND_END_PAUSE);
            message.replyTo = mMessenger;
            mService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // Sends the same "$BA" request that showDriverInfo sends when it opens, then refreshes the
    // list. The clear-alarms row is shown only when this unit is not in Slave state.
    @Override
    public void onAlarmReceived() {
        sendMessageToServer("$BA" + getAndroidId() + "*");
        if (driverArray != null) {
            driverArray.notifyDataSetChanged();
        }
        if (null != llAlarmsClear && Model.getUnitState() != Model.UnitState.Slave) {
            llAlarmsClear.setVisibility(View.VISIBLE);
        }
        // panicState(1) is the on state and panicState(2) is the off state, matching onPanicOn and
        // onPanicOff.
        fragmentActionBarTop.panicState(1);
    }

    @Override
    public void onAlarmHandled() {
        if (driverArray != null) {
            driverArray.notifyDataSetChanged();
        }
        if (null != llAlarmsClear) {
            llAlarmsClear.setVisibility(View.GONE);
        }
        fragmentActionBarTop.panicState(2);
        // Only this sender checks mService for null. The other senders call mService.send
        // directly.
        if (null != mService) {
            try {
                Message message = Message.obtain(null, NetCabService.MSG_SET_IMR_SOS_STATE_END);
                message.replyTo = mMessenger;
                mService.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPanicOn() {
        fragmentActionBarTop.panicState(1);
    }

    @Override
    public void onPanicOff() {
        fragmentActionBarTop.panicState(2);
    }

    @Override
    public void onSendLogFailed() {
        sendLogRequestFailed();
    }

    // Same "$...*" framing as the other server messages, with the alarm id between the prefix and
    // the terminator.
    @Override
    public void setAlarmHandled(int driverReqAlarmId) {
        sendMessageToServer("$BE" + driverReqAlarmId + "*");
    }

    @Override
    public void showDriverInfo() {
        // Remove any pending run before posting, so only one inactivity countdown is ever queued
        // and it restarts from 7 s.
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

        // The grid, progress bar and text view are kept in fields so later replies can fill this
        // dialog. The cancel listener clears them again.
        final TaxiDialog taxiDialog = new TaxiDialog(this, selectedTheme, R.layout.driver_information_list, true, TaxiDialog.TaxiDialogType.DriverList);
        currentShowingDialog = taxiDialog;

        driverInformationGridView = (GridView) taxiDialog.findViewById(R.id.gvDriverInfo);
        driverInformationProgressBar = (ProgressBar) taxiDialog.findViewById(R.id.pbDriverInformationInProgress);

        llAlarmsClear = (LinearLayout) taxiDialog.findViewById(R.id.llAlarmsClear);
        tvDriverActive = (TextView) taxiDialog.findViewById(R.id.tvDriverActive);
        tvDriverActive.setVisibility(View.GONE);
        taxiDialog.setCanceledOnTouchOutside(true);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 3 columns in portrait, 6 in landscape.
            driverInformationGridView.setNumColumns(3);
        } else {
            driverInformationGridView.setNumColumns(6);
        }
        // This runs only on cancel, meaning back or a touch outside. dismiss() from the close
        // button does not fire an OnCancelListener.
        taxiDialog.setOnCancelListener(dialog -> {
            driverInformationGridView = null;
            driverInformationProgressBar = null;
            tvDriverActive = null;
            currentShowingDialog = null;
        });
        taxiDialog.findViewById(R.id.btnAlarmsClear).setOnClickListener(v -> sendMessageToServer("$BE" + unitId + "*"));
        taxiDialog.findViewById(R.id.btnClose).setOnClickListener(v -> taxiDialog.dismiss());
        // The clear-alarms row stays hidden until onAlarmReceived makes it visible.
        llAlarmsClear.setVisibility(View.GONE);

        // The request is sent only after the views and listeners are wired, so a reply finds them
        // ready.
        sendMessageToServer("$BA" + getAndroidId() + "*");
    }

    private void showTripInfo() {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

        final TaxiDialog taxiDialog = new TaxiDialog(this, selectedTheme, R.layout.trip_information_list, true, TaxiDialog.TaxiDialogType.TripInfo);
        currentShowingDialog = taxiDialog;

        tripInformationGridView = (GridView) taxiDialog.findViewById(R.id.gvTripInfo);
        tripInformationProgressBar = (ProgressBar) taxiDialog.findViewById(R.id.pbTripInformationInProgress);
        tvTotalFare = (TextView) taxiDialog.findViewById(R.id.tvTotalFare);
        tvTotalFare.setVisibility(View.GONE);
        tvTotalFareCurrency = (TextView) taxiDialog.findViewById(R.id.tvTotalFareCurrency);
        tvTotalFareCurrency.setVisibility(View.GONE);

        // The end-shift row starts hidden. Its click handler is attached anyway, so it works once
        // the row is made visible.
        LinearLayout llEndShiftButton = (LinearLayout) taxiDialog.findViewById(R.id.llEndShiftButton);
        llEndShiftButton.setVisibility(View.GONE);
        // With the distance dialog enabled, the entered text follows "||". For example, input 123
        // gives "$SS<androidId>||123*". Without it, the message is "$SS<androidId>*". In both
        // cases the info dialog is then cancelled, which fires its cancel listener.
        taxiDialog.findViewById(R.id.btnEndShift).setOnClickListener(v -> {
            if (NetCabSettings.getEnableEndShiftDialogDistance()) {
                EndShiftDialog endShiftDialog = new EndShiftDialog();
                endShiftDialog.setListener(input -> {
                    sendMessageToServer("$SS" + getAndroidId() + "||" + input + "*");
                    taxiDialog.cancel();
                    currentShowingDialog = null;
                });
                endShiftDialog.show(getSupportFragmentManager(), "EndShiftDialog");
            } else {
                sendMessageToServer("$SS" + getAndroidId() + "*");
                taxiDialog.cancel();
                currentShowingDialog = null;
            }

        });
        taxiDialog.setCanceledOnTouchOutside(true);
        // Only the grid and progress bar are cleared here. The total-fare views keep their
        // references.
        taxiDialog.setOnCancelListener(dialog -> {
            tripInformationGridView = null;
            tripInformationProgressBar = null;
        });
        taxiDialog.findViewById(R.id.btnClose).setOnClickListener(v -> taxiDialog.dismiss());
        requestTripInformation();
    }
    private void showStandInfo() {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

        final TaxiDialog taxiDialog = new TaxiDialog(this, selectedTheme, R.layout.stand_information_list, true, TaxiDialog.TaxiDialogType.StandInfo);
        currentShowingDialog = taxiDialog;

        standInformationGridView = taxiDialog.findViewById(R.id.gvStandInfo);
        // The grid starts visible and the logged-units overview hidden, so each opening starts
        // from the list view.
        standInformationGridView.setVisibility(View.VISIBLE);

        rlStandLoggedUnitsOverview = taxiDialog.findViewById(R.id.standLoggedUnitsOverview);
        rlStandLoggedUnitsOverview.setVisibility(View.GONE);

        standInformationProgressBar = taxiDialog.findViewById(R.id.pbStandInformationInProgress);
        taxiDialog.setCanceledOnTouchOutside(true);
        // Cancelling also stops the periodic stand refresh by removing updateStandsRunnable, and
        // drops the overview, so a logged-units reply that comes later is only logged.
        taxiDialog.setOnCancelListener(dialog -> {
            standInformationGridView = null;
            standInformationProgressBar = null;
            rlStandLoggedUnitsOverview = null;
            currentShowingDialog = null;
            updateStandsHandler.removeCallbacks(updateStandsRunnable);
        });
        // The close button cancels, so the cancel listener's cleanup runs for it too.
        taxiDialog.findViewById(R.id.btnClose).setOnClickListener(v -> taxiDialog.cancel());
        requestStandInformation();
        addOpenDialog(taxiDialog);
    }

    private void showZoneInfo() {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        final TaxiDialog taxiDialog = new TaxiDialog(this, selectedTheme, R.layout.zone_information_list, true, TaxiDialog.TaxiDialogType.ZoneInfo);
        currentShowingDialog = taxiDialog;
        zoneInformationGridView = (GridView) taxiDialog.findViewById(R.id.gvZoneInfo);
        zoneInformationProgressBar = (ProgressBar) taxiDialog.findViewById(R.id.pbZoneInformationInProgress);
        taxiDialog.setCanceledOnTouchOutside(true);
        taxiDialog.setOnCancelListener(dialog -> {
            zoneInformationGridView = null;
            zoneInformationProgressBar = null;
            currentShowingDialog = null;
        });
        taxiDialog.findViewById(R.id.btnClose).setOnClickListener(v -> taxiDialog.dismiss());
        requestZoneInformation();
    }

    private void showMapInfo() {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

        // The map fragment is replaced in only when it is not already visible, so a repeated tap
        // does not re-add it.
        if (!driverInfoMapFragment.isVisible()) {
            replaceFragment(driverInfoMapFragment);
        }
    }

    private void showAbout() {
        // A new popup is built only when none exists or the last one is closed, so repeated taps
        // do not stack popups.
        if (null == infoPopupWindow || (! infoPopupWindow.isShowing() ) ) {

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.popup_info, null);
            infoPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            popupView.findViewById(R.id.btnClose).setOnClickListener(v -> infoPopupWindow.dismiss());
            infoPopupWindow.setAnimationStyle(R.style.popupAnimationTop);
            infoPopupWindow.setClippingEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                infoPopupWindow.setElevation(20f);
            }

            TextView aboutDialogVersion = popupView.findViewById(R.id.aboutDialogVersion);
            TextView aboutDialogOs = popupView.findViewById(R.id.aboutDialogOs);
            TextView aboutDialogDensity = popupView.findViewById(R.id.aboutDialogDensity);
            TextView aboutManufacturer = popupView.findViewById(R.id.aboutManufacturer);
            TextView aboutCompany = popupView.findViewById(R.id.tvAboutCompany);

            aboutCompany.setText(getAndroidId());

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String versionNumber = pInfo.versionName;
                // Shows the update host from just after its first '/'. For example, "host/path"
                // shows "path". With no '/', indexOf returns -1, so substring(0) shows the whole
                // value.
                aboutDialogVersion.setText(String.format(Locale.UK, "%s;%s", versionNumber, NetCabSettings.getUpdateHost().substring(NetCabSettings.getUpdateHost().indexOf('/') + 1)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // If the package lookup fails, a string resource takes the place of the version
                // name. The host part is the same.
                aboutDialogVersion.setText(String.format(Locale.UK, "%s;%s", getResources().getString(R.string.txvVersion), NetCabSettings.getUpdateHost().substring(NetCabSettings.getUpdateHost().indexOf('/') + 1)));
            }

            // Android's baseline density is 160 dpi, so density 2.0 gives 320.
            int dpi = (int)(getResources().getDisplayMetrics().density * 160);
            DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
            // Pixels divided by density gives dp. For example, 1080 px at density 2.0 is 540 dp.
            float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
            float dpWidth  = displayMetrics.widthPixels / displayMetrics.density;
            aboutDialogOs.setText(Build.VERSION.RELEASE);
            aboutDialogDensity.setText(String.format(Locale.UK, "%s; %ddp-%s;\n%s; %s", getDeviceResolution(), dpi, getDeviceDensity(), String.valueOf(dpWidth), String.valueOf(dpHeight)));

            //display/manufacturer popup data
            aboutManufacturer.setText(getDeviceName());
            String displayData = getDeviceResolution() + "; " + dpi + "dp-" + getDeviceDensity();
            Log.d("AndroidTaxiActivity","Display:"+displayData);

            // A tap anywhere on the popup background closes it, as well as the close button.
            popupView.findViewById(R.id.rlPopupInfo).setOnClickListener(v -> infoPopupWindow.dismiss());
            popupView.findViewById(R.id.rlPopupInfo).setBackgroundColor(getResources().getColor(selectedTheme == 0 ? R.color.white : R.color.dark_gray));
            PopupWindowCompat.setOverlapAnchor(infoPopupWindow , true);
            // The popup is anchored to its own view with overlap, so it appears at top-start over
            // the content.
            PopupWindowCompat.showAsDropDown(infoPopupWindow , popupView, 0, 0, Gravity.TOP | Gravity.START);
        }
    }

    // statusInt bit flags: bit 0 battery, bit 1 connection, bit 2 GPS, bits 3-5 taximeter state
    public void updateStatusIcons(int statusInt, int imrInt, Object obj) {
        if (menuStatusBattery != null) {
            switch (statusInt & 1) {
                case 1:
                    menuStatusBattery.setIcon(R.drawable.ic_battery_full_black_24dp);
                    break;
                default:
                    menuStatusBattery.setIcon(R.drawable.ic_battery_alert_black_24dp);
                    break;
            }
        }
        if (menuStatusConnection != null) {
            switch (statusInt & 2) {
                case 2:
                    menuStatusConnection.setIcon(R.drawable.ic_signal_cellular_4_bar_black_24dp);
                    menuStatusConnection.setTitle(R.string.connectionConnected);
                    // updateUI runs only when the connection flag actually flips, so repeated
                    // status reports with the same bits do not redraw the screen.
                    if (!connectionActive) {
                        connectionActive = true;
                        updateUI();
                    }
                    break;
                default:
                    menuStatusConnection.setIcon(R.drawable.ic_signal_cellular_connected_no_internet_0_bar_black_24dp);
                    menuStatusConnection.setTitle(R.string.connectionNoConnection);
                    if (connectionActive) {
                        connectionActive = false;
                        updateUI();
                    }
                    break;
            }
        }
        if (menuStatusGps != null) {
            switch (statusInt & 4) {
                case 4:
                    menuStatusGps.setIcon(R.drawable.ic_gps_fixed_black_24dp);
                    menuStatusGps.setTitle(R.string.connectionConnected);
                    // As with the connection, the UI is refreshed only on a change of GPS fix.
                    if (!gpsFixed) {
                        gpsFixed = true;
                        updateUI();
                    }
                    break;
                default:
                    menuStatusGps.setIcon(R.drawable.ic_gps_off_black_24dp);
                    menuStatusGps.setTitle(R.string.help_dialog_gps_title);
                    if (gpsFixed) {
                        gpsFixed = false;
                        updateUI();
                    }
                    break;
            }
        }
        if (menuStatusTaximeter != null) {
            // Only the exact values 8 and 16 under mask 0x38 pick an icon. For example 13 & 0x38 =
            // 8 shows the meter on, and 23 & 0x38 = 16 shows driving. Any other combination of
            // bits 3-5, such as 24, shows the meter off.
            switch (statusInt & 0x38) {
                case 8:
                    menuStatusTaximeter.setIcon(R.drawable.ic_access_alarm_black_24dp);
                    menuStatusTaximeter.setTitle(R.string.taxiMeterOn);
                    break;
                case 16:
                    menuStatusTaximeter.setIcon(R.drawable.ic_alarm_on_black_24dp);
                    menuStatusTaximeter.setTitle(R.string.taxiMeterDriving);
                    break;
                default:
                    menuStatusTaximeter.setIcon(R.drawable.ic_alarm_off_black_24dp);
                    menuStatusTaximeter.setTitle(R.string.taxiMeterOff);
                    break;
            }
        }
        // The voice status is stored even before the menu items exist, so it is kept when the menu
        // is not built yet.
        voipStatusThis = imrInt;
        // updateImrIcons also uses menuPtt, which this check does not cover. Values of imrInt
        // other than 0-3 leave every icon unchanged.
        if (menuStatusImr != null && fabPttBottom != null) {
            switch (imrInt) {
                case 0:
                    updateImrIcons(R.drawable.ic_mic_off_black_24dp, R.string.connectionNoConnection, R.color.red_color);
                    break;
                case 1:
                    updateImrIcons(R.drawable.ic_mic_none_black_24dp, R.string.connectionConnected, R.color.colorPrimary);
                    // Status 1 clears the PTT check mark and status 3 sets it. Statuses 0 and 2
                    // leave the check mark as it was.
                    menuPtt.setChecked(false);
                    break;
                case 2:
                    updateImrIcons(R.drawable.ic_mic_none_black_24dp, R.string.connectionConnected, R.color.colorPrimary);
                    break;
                case 3:
                    updateImrIcons(R.drawable.ic_mic_black_24dp, R.string.connectionConnected, R.color.green);
                    menuPtt.setChecked(true);
                    break;
            }
        }
        if (fragmentActionBarTop != null && fragmentActionBarTop.isVisible()) {
            // obj must be an Integer here, or the cast throws ClassCastException.
            fragmentActionBarTop.setPttButtonColor(imrInt, (Integer) obj);
        }
    }

    // Requires menuStatusImr, menuPtt and fabPttBottom to be non-null. The same icon is applied to
    // the status item, the PTT item and the floating button so they never disagree.
    private void updateImrIcons(final int iconId, int titleId, final int colorId) {
        menuStatusImr.setIcon(iconId);
        menuStatusImr.setTitle(titleId);
        menuPtt.setIcon(iconId);
        fabPttBottom.setImageResource(iconId);
        ViewCompat.setBackgroundTintList(fabPttBottom, ColorStateList.valueOf(getResources().getColor(colorId)));
    }

    @Override
    public void onAddJobSelected() {
        // A new job starts with an empty dispatcher id, while an edit passes the existing one.
        // Ringing calls are hidden in both cases.
        Model.startDispatchingRoutine("", null, 1);
        hideRingingCalls();
    }

    public void onScheduledJobEdit(String jobIdDispatcher) {
        Model.startDispatchingRoutine(jobIdDispatcher, null, 2);
        hideRingingCalls();
    }

    @Override
    public void onSOSClearPositiveClick(DialogFragment dialog) {
        // Server messages start with "$" and a two-letter code, separate fields with "||" and end
        // with "*".
        sendMessageToServer("$BE" + getAndroidId() + "*");
        Model.panicTrigger(false);
        if (mService != null) {
            try {
                // The service is told only while mService is set. The server message and panic
                // reset above happen regardless. replyTo lets the service answer on mMessenger.
                Message mMsg = Message.obtain(null, NetCabService.MSG_SET_IMR_SOS_STATE_END, 1, 0);
                mMsg.replyTo = mMessenger;
                mService.send(mMsg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void onScheduledJobAccept(String jobId, String jobIdDispatcher, String address) {
        // While canCommitFragments is false the request is dropped, not queued.
        // DialogFragment.show throws IllegalStateException after state has been saved.
        if (canCommitFragments) {
            JobAcceptDialog dialog = new JobAcceptDialog();
            dialog.setJobId(jobId);
            dialog.setJobIdDispatcher(jobIdDispatcher);
            dialog.setJobAddress(address);
            dialog.show(getSupportFragmentManager(), "JobAcceptDialog");
        }
    }

    @Override
    public void onJobAcceptPositiveClick(DialogFragment dialog) {
        String androidId = getAndroidId();
        // The job id and dispatcher id are read back from the dialog that was confirmed, so the
        // dialog must be a JobAcceptDialog.
        sendMessageToServer("$BD"+androidId+"||"+((JobAcceptDialog) dialog).getJobId()+"||"+((JobAcceptDialog) dialog).getJobIdDispatcher()+"*");
    }

    public void onScheduledJobCancelled(String jobIdDispatcher) {
        // Same guard as for job acceptance. A cancellation arriving while fragments cannot be
        // committed shows no dialog.
        if (canCommitFragments) {
            JobDeleteDialog dialog = new JobDeleteDialog();
            dialog.setJobId(jobIdDispatcher);
            dialog.show(getSupportFragmentManager(), "JobDeleteDialog");
        }
    }

    @Override
    public void onJobDeletePositiveClick(DialogFragment dialog) {
        String androidId = getAndroidId();
        sendMessageToServer("$BC"+androidId+"||"+((JobDeleteDialog) dialog).getJobId()+"*");
    }

    @Override
    public void playSosAlert() {
        AudioPlayer audioPlayer = new AudioPlayer();
        audioPlayer.play(this, R.raw.ptt_release);
    }

    @Override
    public void openCallHistroyDialog() {
        // Removing before posting keeps at most one pending inactivity runnable, so opening a
        // dialog pushes the timeout 7000 ms past this moment.
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        TaxiDialog callHistoryDialog = new TaxiDialog(this, selectedTheme, R.layout.popup_call_history_list, true, TaxiDialog.TaxiDialogType.CallHistory);
        this.currentShowingDialog = callHistoryDialog;
        this.callHistoryListView = callHistoryDialog.findViewById(R.id.lvCallHistory);
        this.callHistoryProgressBar = callHistoryDialog.findViewById(R.id.pbCallHistoryInProgress);
        // The parent dialog is passed along so the detail dialog can close it as well.
        this.callHistoryListView.setOnItemClickListener((parent, view, position, id) ->
                this.openContactInfoDetailDialog(((ContactInfo) this.callHistoryListView.getItemAtPosition(position)).getNumber(), ((ContactInfo) this.callHistoryListView.getItemAtPosition(position)).getContactInfo(), callHistoryDialog)
        );
        callHistoryDialog.setCanceledOnTouchOutside(true);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        int width = display.getWidth();
        // The dialog takes 80% of the screen width and the full height minus 50 px. For example,
        // 1080x1920 gives 864x1870.
        layoutParams.width = (int) (width * 0.8);
        layoutParams.height = display.getHeight() - 50;
        layoutParams.dimAmount = 0.7f;
        callHistoryDialog.getWindow().setAttributes(layoutParams);
        // The view fields are cleared when the dialog is cancelled, so they never point at views
        // of a closed dialog.
        callHistoryDialog.setOnCancelListener(dialog -> {
            this.callHistoryListView = null;
            this.callHistoryProgressBar = null;
            dialog.dismiss();
            this.currentShowingDialog = null;
        });
        // The request is sent only after the list and progress bar fields are set, so an incoming
        // result has views to fill.
        this.requestCallHistory();
    }

    @Override
    public void openContactList() {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        TaxiDialog contactListDialog = new TaxiDialog(this, selectedTheme, R.layout.popup_contact_list, true, TaxiDialog.TaxiDialogType.ContactList);
        this.currentShowingDialog = contactListDialog;
        this.contactListGridView = contactListDialog.findViewById(R.id.gvContactList);
        ImageView ivContactListAdd = contactListDialog.findViewById(R.id.ivContactListAdd);
        ivContactListAdd.setOnClickListener(view -> openContactInfoDetailDialog("", "", contactListDialog));
        this.contactListGridView.setOnItemClickListener((parent, view, position, id) ->
                this.openContactInfoDetailDialog(((ContactInfo) this.contactListGridView.getItemAtPosition(position)).getNumber(), ((ContactInfo) this.contactListGridView.getItemAtPosition(position)).getContactInfo(), contactListDialog)
        );
        this.contactListProgressBar = contactListDialog.findViewById(R.id.pbContactList);
        contactListDialog.setCanceledOnTouchOutside(true);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        int width = display.getWidth();
        layoutParams.width = (int) (width * 0.8);
        layoutParams.height = display.getHeight() - 50;
        layoutParams.dimAmount = 0.7f;
        contactListDialog.getWindow().setAttributes(layoutParams);
        contactListDialog.setOnCancelListener(dialog -> {
            this.contactListGridView = null;
            this.contactListProgressBar = null;
            this.currentShowingDialog = null;
        });
        this.requestContatcList();
    }

    public void openContactInfoDetailDialog(String number, String name, TaxiDialog dialog) {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        TaxiDialog contactInfoDialog = new TaxiDialog(this, selectedTheme, R.layout.popup_contact_info_details, true, TaxiDialog.TaxiDialogType.ContactInfo);
        this.currentShowingDialog = contactInfoDialog;
        contactInfoDialog.setCanceledOnTouchOutside(false);
        // An empty number and name mean a new contact, so there is nothing to delete and the
        // delete box is hidden.
        if (number.equals("") && name.equals("")) {
            contactInfoDialog.findViewById(R.id.llPopupContactInfoDeleteBox).setVisibility(View.GONE);
        } else {
            contactInfoDialog.findViewById(R.id.llPopupContactInfoDeleteBox).setVisibility(View.VISIBLE);
        }
        EditText etNumber = contactInfoDialog.findViewById(R.id.etPopupContactInfoNumber);
        etNumber.setText(number);
        EditText etName = contactInfoDialog.findViewById(R.id.etPopupContactInfoName);
        etName.setText(name);
        contactInfoDialog.findViewById(R.id.btnDeny).setOnClickListener(view -> {
            contactInfoDialog.dismiss();
            // dialog may be null. The NullPointerException is caught and only printed, so closing
            // still completes.
            try {
                dialog.dismiss();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            this.currentShowingDialog = null;
        });
        contactInfoDialog.findViewById(R.id.btnSend).setOnClickListener(view -> {
            String sNumber = etNumber.getText().toString();
            // Empty fields are sent as "-" so no "||"-separated field is empty. For example,
            // number "555" with an empty name gives "$BT555||-||1*".
            if (sNumber.length() < 1) sNumber = "-";
            String sName = etName.getText().toString();
            if (sName.length() < 1) sName = "-";
            sendMessageToServer("$BT" + sNumber + "||" + sName + "||1*");
            contactInfoDialog.dismiss();
            try {
                dialog.dismiss();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        });
        contactInfoDialog.findViewById(R.id.btnDelete).setOnClickListener(view -> {
            // Delete sends the number and name the dialog opened with, not the edited text, with
            // trailing flag 2 instead of 1.
            sendMessageToServer("$BT" + number + "||" + name + "||2*");
            contactInfoDialog.dismiss();
            try {
                dialog.dismiss();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        });
        contactInfoDialog.findViewById(R.id.btnCall).setOnClickListener(view -> {
            // The call is placed only with phone permission, but both dialogs close either way.
            if (PermissionManager.checkPhonePermission()) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + number));
                startActivity(callIntent);
            }
            contactInfoDialog.dismiss();
            try {
                dialog.dismiss();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        });
    }

    public void openInvoiceDialog(Invoice invoiceIn, boolean manualForHire) {
        FiscalRegister fr = Model.getFiscalRegister();
        List p = Model.getProductList();
        // The invoice dialog opens only when the fiscal register is enabled, one is present and
        // the product list has at least one entry. Otherwise the trip is closed out directly
        // without an invoice.
        if(NetCabSettings.getEnableFiscalRegister() && fr != null && p != null && p.size() > 0) {
            log.debug("AndroidTaxiActivity","Opening invoice dialog");
            trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
            trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
            // The invoice is tied to the job at position 0 and gets mService and mMessenger so it
            // can talk to the service itself.
            currentShowingDialog = new InvoiceDialog(this, selectedTheme, false, invoiceIn, Model.getMyJobsAtPosition(0), mService, mMessenger, manualForHire);
        } else {
            trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
            trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
            addLog("openInvoiceDialog, sendTripRecordToServer");
            // Both protocols' in-progress flags are cleared before the record is sent. The record
            // is nulled only after sending, so the same record is not sent twice.
            ITaksiIPrintProtocol.tripInvoicingInProgress = false;
            HaleMCT06Protocol.tripInvoicingInProgress = false;
            TaxiMeterInterface.sendTripRecordToServer(NetCabService.currentTaximeterTripRecord);
            NetCabService.currentTaximeterTripRecord = null;
            // The meter switches to manual for-hire only after the trip record has gone out.
            if(manualForHire)
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
        }
    }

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

		Message msg = Message.obtain(null, NetCabService.MSG_IMR_LOGOUT);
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
		Message msg = Message.obtain(null, NetCabService.MSG_SET_IMR_LOGIN_STATE, 1, 0, unitId);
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

		final Message msg = Message.obtain(null, NetCabService.MSG_SIP_LOGOUT);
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

		final Message msg = Message.obtain(null, NetCabService.MSG_SIP_LOGIN);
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

    // withUnitId must not be null; unboxing a null Boolean throws. With the unit id the title is
    // the base text, a space, then the id.
    private void setActionBarTitleWithUnitId(Boolean withUnitId) {
        if (NetCabSettings.getUseCustomActionBarTitleText()) {
            if (withUnitId)
                actionBar.setTitle(String.format("%s %s", getResources().getString(R.string.action_bar_title_text), this.unitId));
            else
                actionBar.setTitle(String.format("%s", getResources().getString(R.string.action_bar_title_text)));
        } else {
            if (withUnitId)
                actionBar.setTitle(String.format("%s %s", getResources().getString(R.string.app_name), this.unitId));
            else
                actionBar.setTitle(String.format("%s", getResources().getString(R.string.app_name)));
        }
    }

    private void setTheme() {
        selectedTheme = PreferenceManager.getDefaultSharedPreferences(this).getInt("selectedTheme", 0);
    }

    private void addOpenDialog(TaxiDialog dialog) {
        this.showingDialogs.add(dialog);
    }

    // Invoice dialogs are never dismissed here. A LastOrders, StandInfo or Auction dialog whose
    // keep setting is on is dismissed only when no target is set or the target has dispatch type
    // 3; otherwise it stays open.
    private void closeOpenDialogs() {
        for (int i = 0; i < showingDialogs.size(); i++) {

            if (this.showingDialogs.get(i).dialogType == TaxiDialog.TaxiDialogType.Invoice) {
                continue;
            }
            if (NetCabSettings.getKeepLastOrdersDialogOpenedOnNewPendingTarget() && showingDialogs.get(i).dialogType == TaxiDialog.TaxiDialogType.LastOrders) {
                if (this.target == null || this.target.getDispatchType() == 3) {
                    this.showingDialogs.get(i).dismiss();
                } else {
                    log.debug("Not closing " + this.showingDialogs.get(i).dialogType + " dialog on new target received");
                }
            } else if (NetCabSettings.getKeepStandInfoDialogOpenedOnNewPendingTarget() && showingDialogs.get(i).dialogType == TaxiDialog.TaxiDialogType.StandInfo) {
                if (this.target == null || this.target.getDispatchType() == 3) {
                    this.showingDialogs.get(i).dismiss();
                } else {
                    log.debug("Not closing " + this.showingDialogs.get(i).dialogType + " dialog on new target received");
                }
            } else if (NetCabSettings.getKeepAuctionDialogOpenedOnNewPendingTarget() && (showingDialogs.get(i).dialogType == TaxiDialog.TaxiDialogType.AuctionDetail || showingDialogs.get(i).dialogType == TaxiDialog.TaxiDialogType.AuctionList)) {
                if (this.target == null || this.target.getDispatchType() == 3) {
                    this.showingDialogs.get(i).dismiss();
                } else {
                    log.debug("Not closing " + this.showingDialogs.get(i).dialogType + " dialog on new target received");
                }
            } else {
                this.showingDialogs.get(i).dismiss();
            }
        }

        // The whole list is cleared, so dialogs left open above (invoices and kept ones) are no
        // longer tracked and a later call will not close them.
        showingDialogs.clear();
    }

    public void reopenAuctionListDialog() {
        // All three must hold: the reopen setting, the keep flag, and no auction list currently
        // showing.
        if (NetCabSettings.getReopenAuctionDialogOnTargetRefused()) {
            if (this.keepAuctionDialogOpen) {
                // Opens a new list only when none exists or the existing one is not showing, so a
                // second auction list is never stacked on a visible one.
                if (this.auctionDialog == null || this.auctionDialog.isShowing() != true) {
                    openAuctionList();
                }
            }
        }
    }

    // Code 1 goes to the voice service; nothing is sent while the messenger is null, and a
    // RemoteException is only printed.
    private void startVoiceDetection() {
        if (mServiceMessenger != null) {
            Message msg = new Message();
            msg.what = 1;

            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    // Code 2 is the counterpart of startVoiceDetection's code 1, with the same null and exception
    // handling.
    private void stopVoiceDetection() {
        if (mServiceMessenger != null) {
            Message msg = new Message();
            msg.what = 2;

            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    private void playSoundNotificationForNewAuction() {
        AudioPlayer ap = new AudioPlayer();
        SharedPreferences sharadPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 is passed on unchanged when the user never set a volume.
        int volume = sharadPreferences.getInt("notifications_new_auction_amount", -1);

        ap.play(this, R.raw.licitation_received, volume);
    }

    @Override
    public void onFinishedUploading() {

    }

    @Override
    public void onConfirmPaymentDialogPositiveClick(Dialog dialog) {
        dialog.dismiss();
        // The popup flag and street pickup are reset before the meter change, as in the fare-popup
        // dismissal path.
        taxiFarePopupDisplayed = false;
        streetPickup = false;

        // Both branches set the same manual for-hire status; either the manual switch setting or
        // connection mode 2 is enough.
        if (NetCabSettings.getEnableTaximeterManualSwitch())
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
        else if (NetCabSettings.getConnectionMode() == 2)
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);

        // The mPOS flag is cleared only when the stay-in-background setting is on.
        if (NetCabSettings.getStayInBackgroundIfMposOpened()) {
            NetCabService.mPosAppIsOpened = false;
        }
    }

    @Override
    public void onCancelCustomerNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onCustomerHandledDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onLoginDialogNegativeClick() {

    }

    @Override
    public void onNoCustomerDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onBreakdownDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onCabOrderNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onFiscalUnlockNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onJobAcceptNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onJobDeleteNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onMasterNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onSOSClearNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onLogoutNegativeClick() {
    }

    public void sendLogRequestFailed() {
    }

    public void sendLogRequestReceived() {
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NetCabService.MSG_UPDATE_UI:
                    updateUI();
                    break;
                case NetCabService.MSG_SET_STATUS_ICONS:
                    updateStatusIcons(msg.arg1, msg.arg2, msg.obj);
                    break;
                case NetCabService.MSG_MESSAGE_RECEIVED:
                    MessageReceived((String) msg.obj);
                    break;
                case NetCabService.MSG_UPDATE_IMR_USERNAME:
                    fragmentActionBarTop.setImrUser((String) msg.obj);
                    break;
                case NetCabService.MSG_CALL_IN_PROGRESS:
                    // Only arg1 values 0 and 1 act; any other value is ignored.
                    switch (msg.arg1) {
                        case 0:
                            hideCallEnd();
                            break;
                        case 1:
                            showCallEnd((String) msg.obj);
                            break;
                    }
                    break;
                case NetCabService.MSG_SHIFT_REPORT_CONFIRMED:
                    showShiftReportConfirmationDialog();
                break;
                case NetCabService.MSG_REQUEST_FARE_AND_PAYMETHOD:
                    // Company 808 ignores this message entirely, before any fare setting is
                    // consulted.
                    if (NetCabSettings.getCompanyId() == 808) break;
                    // && binds tighter than ||, so this reads as trip fare display OR (fare report
                    // AND open-from-taximeter); adding a third setting without parentheses would
                    // change which pairs are grouped.
                    if (NetCabSettings.getEnableTripFareDisplay() || NetCabSettings.getEnableTaxiFareReport() && NetCabSettings.getOpenTaxiFareDialogFromTaximeter()) {
                        // Branch order matters: when the meter returns to ForHire and the
                        // for-hire-signal setting is off, an open fare popup is closed; with that
                        // setting on, the same ForHire status opens the fare dialog instead, and
                        // PaymentInProgress always opens it.
                        if (!NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal() && taxiFarePopupDisplayed && dialog != null && dialog.isShowing() && TaxiMeterInterface.getMeterStatus()
                                == SetMeterStatus.MeterStatus.ForHire) {
                            dialog.dismiss();
                            taxiFarePopupDisplayed = false;
                            streetPickup = false;
                        } else if (NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal() && TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.ForHire) {
                            onTaxiFare();
                        } else if (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.PaymentInProgress) {
                            onTaxiFare();
                        }
                    }
                    break;
                case NetCabService.MSG_INVOICE_GENERATED:
                    // The invoice is read from the "Invoice" key of the message data bundle.
                    Invoice invoice = (Invoice) msg.getData().getParcelable("Invoice");
                    openInvoiceDialog(invoice, false);
                    break;
                case NetCabService.MSG_SHOW_MESSAGE_DIALOG:
                    // The static error text is read when this message is handled, not when it was
                    // sent.
                    showFiscalMessageDialog(FiscalRegisterService.ErrorMessage);
                    break;
                case NetCabService.MSG_UPDATE_IMR:
                    getServiceVersionFromServer();
                    break;
                case NetCabService.MSG_REDRAW_DRIVER_INFO_MAP:
                    if (driverInfoMapFragment != null) {
                        driverInfoMapFragment.redrawMapData((DriverCommunicationProtocolMessage.DCPMDriverMapDataResponse) msg.obj);
                    }
                    break;
                case NetCabService.MSG_REQUEST_PREDEFINED_SMS:
                    sendRequestSMSList();
                    break;
                case NetCabService.MSG_REFILL_DRIVER_CLIENT_SMS: {
                    // The SMS list response is delivered only if the SendSMS dialog is the current
                    // dialog; otherwise it is dropped.
                    if (currentShowingDialog != null && currentShowingDialog.dialogType == TaxiDialog.TaxiDialogType.SendSMS) {
                        // We have a response from the server for a driver -> dispatcher SMS list response
                        DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse smsListResponse =
                                (DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse) msg.obj;
                        ((SMSToCallCenterDialog) currentShowingDialog).onDriverClientMessageListResponse(smsListResponse);
                    }
                    break;
                }
                case NetCabService.MSG_REFILL_STAND_LOGGED_UNITS: {
                    DriverCommunicationProtocolMessage.DCPMStandLoggedUnitsResponse response = (DriverCommunicationProtocolMessage.DCPMStandLoggedUnitsResponse) msg.obj;
                    Log.d("AndroidTaxiActivity", "StandShowLoggedUnits units: " + response.units.toString());

                    // Without the overview layout the response is only logged.
                    if (rlStandLoggedUnitsOverview != null) {
                        rlStandLoggedUnitsOverview.setVisibility(View.VISIBLE);
                        standInformationGridView.setVisibility(View.GONE);

                        ViewGroup layoutLeft = rlStandLoggedUnitsOverview.findViewById(R.id.llStandOverviewDataLeft);
                        ViewGroup layoutRight = rlStandLoggedUnitsOverview.findViewById(R.id.llStandOverviewDataRight);
                        // Both columns are emptied first so a repeated response replaces the list
                        // rather than appending to it.
                        layoutLeft.removeAllViews();
                        layoutRight.removeAllViews();

                        int index = 0;
                        // This loop variable shadows the unitId field; the field is not touched
                        // here.
                        for (String unitId : response.units) {
                            LinearLayout ll = new LinearLayout(AndroidTaxiActivity.this);
                            ll.setOrientation(LinearLayout.HORIZONTAL);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);

                            ll.setLayoutParams(layoutParams);
                            TextView tvUnitId = new TextView(AndroidTaxiActivity.this);
                            // Locale.UK keeps the row number in ASCII digits whatever the device
                            // locale.
                            tvUnitId.setText(String.format(Locale.UK, "%d.) %s", ++index, unitId));
                            // getDimension returns pixels and setTextSize(float) takes sp, so
                            // dividing by scaledDensity converts. The int cast applies only to the
                            // pixel value, so fractional pixels are dropped before the division.
                            tvUnitId.setTextSize((int) AndroidTaxiActivity.this.getResources().getDimension(R.dimen.textsize34) / getResources().getDisplayMetrics().scaledDensity);

                            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    5.0f);

                            tvUnitId.setLayoutParams(textViewParams);
                            tvUnitId.setGravity(Gravity.START);
                            tvUnitId.setTypeface(Typeface.MONOSPACE);
                            ll.addView(tvUnitId);

                            // Alternate unit number on the left / right column
                            if (index % 2 != 0) {
                                layoutLeft.addView(ll);
                            } else {
                                layoutRight.addView(ll);
                            }
                        }

                        Button btnClose = rlStandLoggedUnitsOverview.findViewById(R.id.btnClose);
                        // Closing swaps back to the stand grid that was hidden when the overview
                        // was shown.
                        btnClose.setOnClickListener(view -> {
                            rlStandLoggedUnitsOverview.setVisibility(View.GONE);
                            standInformationGridView.setVisibility(View.VISIBLE);
                        });
                    }
                    break;
                }
                case NetCabService.MSG_STREET_PICKUP_RESPONSE:
                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
                    break;
                case NetCabService.MSG_LOGOUT_RESPONSE:
                    // Message body is "$X", the Android id, then "*".
                    sendMessageToServer("$X" + getAndroidId() + "*");
                    break;
                case NetCabService.MSG_MULTIPLE_CUSTOMER_RIDE_END:
                    // Messages 46 to 49 all trigger the same refresh, and only while the
                    // multiple-customers fragment is visible.
                    if (drivingMultipleCustomersFragment != null && drivingMultipleCustomersFragment.isVisible()) {
                        drivingMultipleCustomersFragment.refreshView();
                    }
                    break;
                case NetCabService.MSG_STREET_PICKUP_MULTIPLE_CUSTOMER: {
                    if (drivingMultipleCustomersFragment != null && drivingMultipleCustomersFragment.isVisible()) {
                        drivingMultipleCustomersFragment.refreshView();
                    }
                    break;
                }
                case NetCabService.MSG_MULTIPLE_CUSTOMER_NO_CUSTOMER: {
                    if (drivingMultipleCustomersFragment != null && drivingMultipleCustomersFragment.isVisible()) {
                        drivingMultipleCustomersFragment.refreshView();
                    }
                    break;
                }
                case NetCabService.MSG_MULTIPLE_CUSTOMER_RIDE_START: {
                    if (drivingMultipleCustomersFragment != null && drivingMultipleCustomersFragment.isVisible()) {
                        drivingMultipleCustomersFragment.refreshView();
                    }
                    break;
                }
                // Consumed here with no action so it does not fall through to the default handler.
                case NetCabService.MSG_DESTINATION_TARIFF_RESPONSE:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
