package android.taxi.service;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.TaxiIVoIPClientInterface;
import android.taxi.fiscal.FURS;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.FiscalRegisterService;
import android.taxi.fiscal.Invoice;
import android.taxi.fiscal.InvoiceItem;
import android.taxi.fiscal.InvoiceTaxItem;
import android.taxi.fiscal.OfflineFiscalHandler;
import android.taxi.fiscal.Product;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.meterinterface.protocol.BaseProtocol;
import android.taxi.meterinterface.protocol.HaleMCT06Protocol;
import android.taxi.meterinterface.protocol.ITaksiIPrintProtocol;
import android.taxi.model.AddressSuggestion;
import android.taxi.model.Model;
import android.taxi.model.SmsMessage;
import android.taxi.model.SoftwareTaximeter;
import android.taxi.net.TCPConnection;
import android.taxi.permission.PermissionManager;
import android.taxi.printing.PrintService;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.util.AudioPlayer;
import android.taxi.util.CrashReporting;
import android.taxi.util.FusedLocationTracker;
import android.taxi.util.NetCabSettings;
import android.taxi.util.PhoneCallListener;
import android.taxi.util.WifiAccessPointmanager;
import android.taxi.util.settings.SettingsFactory;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import at.hale.toolkit.Printer;

import com.galdavex.ivoip.client.IVoIPClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

@SuppressLint("HandlerLeak")
public class NetCabService extends Service implements TaxiMeterInterface.TaxiMeterInterfaceCallback, LocationMonitoring.LocationMonitoringListener, DreamCatcher.DreamCatcherCallback, Model.ModelInterfaceService {

    public static boolean mPosAppIsOpened = false;

    public static String usernameSos = "";
    private static final String TAG = "NetCabService";
    private static final String TAG_PING = "NetCabService ping";
    public static final Logger log = getClassLogger(NetCabService.class);

    public static final int MSG_UPDATE_UI = 0;
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SEND_MESSAGE = 3;
    public static final int MSG_SET_STATUS_ICONS = 4;
    public static final int MSG_MESSAGE_RECEIVED = 5;
    public static final int MSG_SET_IMR_STATE = 7;
    public static final int MSG_GET_STATUS_ICONS = 8;
    public static final int MSG_SET_IMR_SOS_STATE = 9;
    public static final int MSG_SET_IMR_LOGIN_STATE = 10;
    public static final int MSG_SET_IMR_PTT_STATE = 11;
    public static final int MSG_SET_IMR_SOS_STATE_END = 12;
    public static final int MSG_SEND_CAB_ORDER = 13;
    public static final int MSG_UPDATE_IMR_USERNAME = 14;
    public static final int MSG_CALL_IN_PROGRESS = 15;
    public static final int MSG_SHIFT_REPORT_CONFIRMED = 16;
    public static final int MSG_SEND_START_PAUSE = 17;
    public static final int MSG_SEND_END_PAUSE = 18;
    public static final int MSG_SEND_ADDRESS_SIGNUP = 19;
    public static final int MSG_REQUEST_FARE_AND_PAYMETHOD = 20;
    public static final int MSG_SET_FARE_AND_PAYMETHOD = 21;
    public static final int MSG_INVOICING_PRINT = 22;
    public static final int MSG_REQUEST_FISCAL_REGISTER = 23;
    public static final int MSG_INVOICE_GENERATED = 24;
    public static final int MSG_DAILY_STATISTICS_PRINT = 25;
    public static final int MSG_DAILY_STATISTICS_TAXIMETER_REQUEST = 26;
    public static final int MSG_INVOICING_FINISH = 27;
    public static final int MSG_ORDER_FORM_PRINT = 28;
    public static final int MSG_SHOW_MESSAGE_DIALOG = 29;
    public static final int MSG_SEND_SMS_TO_CALL_CENTER = 30;
    public static final int MSG_TEST_PRINT = 31;
    public static final int MSG_WAKE_SCREEN = 32;
    public static final int MSG_SIP_LOGOUT = 33;
    public static final int MSG_IMR_LOGOUT = 34;
    public static final int MSG_SIP_LOGIN = 35;
    public static final int MSG_UPDATE_IMR = 36;
    public static final int MSG_REDRAW_DRIVER_INFO_MAP = 37;
    public static final int MSG_REQUEST_PREDEFINED_SMS = 38;
    public static final int MSG_REQUEST_CLIENT_SMS_LIST = 39;
    public static final int MSG_REFILL_DRIVER_CLIENT_SMS = 40;
    public static final int MSG_SEND_SMS_TO_CLIENT = 41;
    public static final int MSG_REQUEST_STAND_LOGGED_UNITS = 42;
    public static final int MSG_REFILL_STAND_LOGGED_UNITS = 43;
    public static final int MSG_STREET_PICKUP_RESPONSE = 44;
    public static final int MSG_LOGOUT_RESPONSE = 45;
    public static final int MSG_MULTIPLE_CUSTOMER_RIDE_END = 46;
    public static final int MSG_STREET_PICKUP_MULTIPLE_CUSTOMER = 47;
    public static final int MSG_MULTIPLE_CUSTOMER_NO_CUSTOMER = 48;
    public static final int MSG_MULTIPLE_CUSTOMER_RIDE_START = 49;
    public static final int MSG_MULTIPLE_CUSTOMER_SET_DESTINATION = 50;
    public static final int MSG_SET_ZONE_DESTINATION_REQUEST = 51;
    public static final int MSG_DESTINATION_TARIFF_RESPONSE = 52;
    public static final int MSG_INTERVENTION_RESPONSE = 53;

    public static String START_FOREGROUND_ACTION = ".action.start_foreground";
    public static String MAIN_FOREGROUND_ACTION = ".action.main";
    public static String STOP_FOREGROUND_ACTION = ".action.stop_foreground";
    public static String CHANNEL_ID = ".channel_id.taxi";

    public IVoIPClient iVoIPClient;
    public final Handler iVoIPHandler = new Handler();
    String PREFS_NAME = AndroidTaxiActivity.PREFS_NAME;

    static SharedPreferences settings;
    private TripRecord tripToSend = null;
    private LocationMonitoring lMonitoring;
    private boolean reconnecting;
    private Timer mTimerPinger;
    private TaxiIVoIPClientInterface iVoIPCallback;
    public static double speed = 0;
    public static double lat = 0;
    public static double lon = 0;
    public static int locProvider = 0;
    public static float bearing = -1;
    public static double altitude = 0;
    public static boolean bound = false;
    public static Date lastGPSupdate = new Date(System.currentTimeMillis());

    private static TCPConnection conn;
    private static Thread thConn;
    public static TripRecord currentTaximeterTripRecord;
    public static PrintService printService;
    private static OfflineFiscalHandler offlineFiscalHandler;

    private Thread thMonitor;
    private Handler hndReconnect;
    private HandlerThread handlerThread;

    private CallStateReceiver callStateReceiver;
    private PhoneCallListener mPhoneListener;

    public static boolean manualTaximeter = true;

    private INgnConfigurationService mConfigurationService;
    private INgnSipService mSipService;

    private NgnEngine mEngine;

    private String SIP_DOMAIN = "fritz.box";
    private String SIP_USERNAME = "621";
    private String SIP_PASSWORD = "SIP_PASSWORD_PLACEHOLDER";
    private String SIP_SERVER_HOST = "192.168.1.1";

    private static final int SIP_SERVER_PORT = 5060;

    private int callInProgress = 0;

    private SoftwareTaximeter mSoftwareTaximeter;

    public static boolean taxiFareDialogOpened = false;

    private BroadcastReceiver mSipRegistrationBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            Log.d(TAG, action);
            /* Registration Event
             */
            if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
                NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args == null) {
                    Log.d(TAG_SIP, "Invalid event arguments");
                    return;
                }
                switch (args.getEventType()) {
                    case REGISTRATION_NOK:
                        Log.d(TAG_SIP, "Failed to register");
                        break;
                    case UNREGISTRATION_OK:
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> Toast.makeText(getApplicationContext(),
                                "SIP not registered.",
                                Toast.LENGTH_LONG).show());
                        Log.d(TAG_SIP, "You are now unregistered");
                        break;
                    case REGISTRATION_OK:
                        Log.d(TAG_SIP, "You are now registered");
                        Handler mainHandler1 = new Handler(Looper.getMainLooper());
                        mainHandler1.post(() -> Toast.makeText(getApplicationContext(),
                            "SIP user " + SIP_USERNAME + " registered.",
                            Toast.LENGTH_LONG).show());
                        break;
                    case REGISTRATION_INPROGRESS:
                        Log.d(TAG_SIP, "Trying to register");
                        break;
                    case UNREGISTRATION_INPROGRESS:
                        Log.d(TAG_SIP, "Trying to unregister");
                        break;
                    case UNREGISTRATION_NOK:
                        Log.d(TAG_SIP, "Failed to unregister");
                        break;
                }
            }
        }
    };
    private boolean manualTaximeterNow = false;
    private long lastZoneInfoListCheckTime = System.currentTimeMillis();

    /***************************************
     * ADDRESS SUGGESTION
     *****************************************/
    public void sendAddressSignup(AddressSuggestion suggestion) {
        DriverCommunicationProtocolMessage dcp = new DriverCommunicationProtocolMessage();
        DriverCommunicationProtocolMessage.DCPMJobDestination jobDestination = dcp.new DCPMJobDestination(getAndroidId(), suggestion.title, suggestion.latitude, suggestion.longitude);

        String messageToSend = jobDestination.toJSONString();

        sendMessageToServer("$J" + messageToSend + "*", false);
    }

    public void sendAddressSignup(AddressSuggestion suggestion, int idTarget) {
        DriverCommunicationProtocolMessage dcp = new DriverCommunicationProtocolMessage();
        DriverCommunicationProtocolMessage.DCPMMultipleCustomersChangeDestinationRequest jobDestination = dcp.new DCPMMultipleCustomersChangeDestinationRequest(getAndroidId());
        jobDestination.IdTarget = idTarget;
        jobDestination.DestinationAddress = suggestion.title;
        jobDestination.DestinationLat = suggestion.latitude;
        jobDestination.DestinationLon = suggestion.longitude;

        String messageToSend = jobDestination.ToJsonString();

        sendMessageToServer(messageToSend, false);
    }

    private void addLog(String msg) {
        TaxiMeterInterface.log("NetCabService; " + msg);
    }

    private Runnable reconnectionRunnable = new Runnable() {
        public void run() {
            try {
                Log.d(TAG_CONNECTION, "Reconnecting, waiting on thread");

                while (thConn.isAlive()) {}

                Log.d(TAG_CONNECTION, "Reconnecting!");
                ConnectToServer();
            } catch (Exception e) {
                Log.d(TAG_CONNECTION, "Reconnection failed");
                try {
                    writeLogInfo(TAG_CONNECTION + ": " + "Reconnection failed");
                } catch (Exception e2){

                }
            }
        }
    };

    public static Logger getClassLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        SettingsFactory.getInstance(this);

        new CrashReporting(getBaseContext())
                .initCrashReporting(getApplication(), getAndroidId());

        handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();

        hndReconnect = new Handler(handlerThread.getLooper());

        log.info("Service started.");

        Model.initializeServiceConn(this);

        reconnecting = true;
        connectionActive = 0;

        if(NetCabSettings.getEnableImr()) {
            iVoIPCallback = new TaxiIVoIPClientInterface(this);
            iVoIPClient = new IVoIPClient(getApplicationContext(), iVoIPCallback);
            iVoIPClient.bind();
        }

        if(NetCabSettings.getEnableSipClient())
            registerSipBroadcastReceivers();

        if(NetCabSettings.getEnableFiscalRegister() && NetCabSettings.getEnableFiscalOfflineMode())
            offlineFiscalHandler = new OfflineFiscalHandler(getAndroidId(), 300000);

        ConnectToServer();

        mSoftwareTaximeter = new SoftwareTaximeter(log);
        log.debug("SoftwareTaximeter initialized");

        Handler handler = new Handler();
        handler.postDelayed(() -> {
            startLocationUpdating();

            lMonitoring = new LocationMonitoring(this, this.getBaseContext());
            LocationMonitoring.lastLocationSent = new Date(System.currentTimeMillis());
            thMonitor = new Thread(lMonitoring);
            thMonitor.start();
        }, 5000);

        batteryLevel();

        TaxiMeterInterface.initializeAndRun(this);

        if(NetCabSettings.getMobileDispatch()) {
            mPhoneListener = new PhoneCallListener() {

                @SuppressLint("NewApi")
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    NetCabService.this.incomingNumber = incomingNumber;
                    switch (state) {
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            callInProgress = 1;

                            Intent i = new Intent(NetCabService.this, AndroidTaxiActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);

                            try{
                                mClients.get(0).send(Message.obtain(null, MSG_CALL_IN_PROGRESS, callInProgress, 0, incomingNumber));
                            } catch (RemoteException | IndexOutOfBoundsException e) {
                            }

                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            if (incomingNumber != null && !incomingNumber.equals("")) {
                                writeLog(Level.INFO, "onCallStateChanged CALL_STATE_RINGING " + incomingNumber, null);

                            } else {
                                writeLog(Level.INFO, "onCallStateChanged CALL_STATE_RINGING void", null);
                            }
                            break;
                        case TelephonyManager.CALL_STATE_IDLE:
                            writeLog(Level.INFO, "onCallStateChanged CALL_STATE_IDLE", null);

                            callInProgress = 0;

                            try{
                                mClients.get(0).send(Message.obtain(null, MSG_CALL_IN_PROGRESS, callInProgress));
                            } catch (RemoteException | IndexOutOfBoundsException e) {
                            }

                            break;
                        default:
                            writeLog(Level.INFO, "onCallStateChanged default", null);
                            break;
                    }
                }

                @Override
                public void onIncomingCallStarted(String number, Date start) {
                    writeLog(Level.DEBUG, "onIncomingCallStarted Number " + number + " date " + start, null);
                    handleVoiceAction(Model.VOICE_PRIORITY_GSM, true);
                }

                @Override
                public void onOutgoingCallStarted(String number, Date start) {
                    writeLog(Level.DEBUG, "onOutgoingCallStarted Number " + number + " date " + start, null);
                }

                @Override
                public void onIncomingCallEnded(String number, Date start, Date end) {
                    writeLog(Level.DEBUG, "onIncomingCallEnded Number " + number + " date " + start + " end " + end, null);
                    handleVoiceAction(Model.VOICE_PRIORITY_GSM, false);

                    Intent i = new Intent(NetCabService.this, AndroidTaxiActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }

                @Override
                public void onOutgoingCallEnded(String number, Date start, Date end) {
                    writeLog(Level.DEBUG, "onOutgoingCallEnded Number " + number + " date " + start + " end " + end, null);

                    Intent i = new Intent(NetCabService.this, AndroidTaxiActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }

                @Override
                public void onMissedCall(String number, Date start) {
                    writeLog(Level.DEBUG, "onMissedCall Number " + number + " date " + start, null);
                    handleVoiceAction(Model.VOICE_PRIORITY_GSM, false);

                    Intent i = new Intent(NetCabService.this, AndroidTaxiActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            };
            TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            TelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        if(NetCabSettings.getUseCommunicationBuffering())
            DreamCatcher.initializeAndRun(this);

        createWakeLocks();
        mUidRxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
        mUidTxBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        if (mUidRxBytes != TrafficStats.UNSUPPORTED && mUidTxBytes != TrafficStats.UNSUPPORTED) {
            mNetworkUsageHandler.postDelayed(mNetworkUsageRunnable, 1000);
        }
    }

    static LocationManager mlocManager;
    private LocationListener mlocListener;
    private FusedLocationTracker mFusedLocTracker;

    public void startLocationUpdating(){
        log.debug("Should start location updating");
        if(!NetCabSettings.getEnableGoogleLocationServices()) {
            if (mlocListener == null)
                mlocListener = new TaxiLocationListener(this, mSoftwareTaximeter,  this.getBaseContext());

            mlocManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            if (PermissionManager.checkLocationPermission() && mlocManager != null)
                mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
        } else {
            if(mFusedLocTracker == null)
                mFusedLocTracker = new FusedLocationTracker(this, mSoftwareTaximeter, getApplicationContext());

            mFusedLocTracker.getLocation();
        }
    }

    public static double getLastLon() {
        return lon;
    }
    public static double getLastLat() {
        return lat;
    }
    public static double getLastSpeed() {
        return speed;
    }
    public static int getLastProvider() {
        return locProvider;
    }
    public static float getLastBearing() {
        return bearing;
    }
    public static double getLastAltitude() {
        return altitude;
    }

    private Handler mNetworkUsageHandler = new Handler();
    private long mNetworkUsageCheckCycle = 60000;
    private long mUidRxBytes = 0;
    private long mUidTxBytes = 0;

    private final Runnable mNetworkUsageRunnable = new Runnable() {
        @Override
        public void run() {
            long rxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid()) - mUidRxBytes;
            long txBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid()) - mUidTxBytes;
            log.debug("NETWORK" + "\t " +
                    "rxBytes: " + rxBytes / 1024 / 1024 + "MB" + ", txBytes: "
                    + txBytes / 1024 / 1024 + "MB");
            mNetworkUsageHandler.postDelayed(mNetworkUsageRunnable, mNetworkUsageCheckCycle);
        }
    };

    public static final String TAG_SIP = "SIPStack";
    private void startSipEngine() {
        initializeSipEngine();

        Log.d(TAG_SIP, "Username: " + SIP_USERNAME + " IP: " + SIP_SERVER_HOST);

        if(mEngine == null)
            initializeSipEngine();

        if(!mEngine.isStarted()){
            if(mEngine.start())
                Log.d(TAG_SIP, "Engine started :)");
            else
                Log.d(TAG_SIP, "Failed to start the engine :(");

        }

        if(mEngine.isStarted() && !mSipService.isRegistered()) {
            mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, SIP_USERNAME);
            mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU, String.format("sip:%s@%s", SIP_USERNAME, SIP_DOMAIN));
            mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, SIP_PASSWORD);
            mConfigurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, SIP_SERVER_HOST);
            mConfigurationService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, SIP_SERVER_PORT);
            mConfigurationService.putString(NgnConfigurationEntry.NETWORK_REALM, SIP_DOMAIN);
            mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true);
            mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_WIFI, true);

            int newCodecs = 0;
            if (SipStack.isCodecSupported(tdav_codec_id_t.tdav_codec_id_opus)) {
                newCodecs |= tdav_codec_id_t.tdav_codec_id_opus.swigValue();
                Log.d(TAG_SIP, "opus codec available");
            }
            if (SipStack.isCodecSupported(tdav_codec_id_t.tdav_codec_id_speex_nb)){
                newCodecs |= tdav_codec_id_t.tdav_codec_id_speex_nb.swigValue();
                Log.d(TAG_SIP, "speexnb codec available");
            }
            Log.d(TAG_SIP, "set codecs " + newCodecs);
            mConfigurationService.putInt(NgnConfigurationEntry.MEDIA_CODECS, newCodecs);

            mConfigurationService.commit();
            mSipService.register(this);
        }
    }

    private void stopSipEngine() {
        try {
            if(mEngine != null){
                if (mEngine.isStarted()) {
                    if (mSipService.isRegistered())
                        mSipService.unRegister();
                    mEngine.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mEngine = null;
            mConfigurationService = null;
            mSipService = null;
        }
    }

    private void registerSipBroadcastReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        registerReceiver(mSipRegistrationBroadcastRecv, intentFilter);

        IntentFilter intentFilter1 = new IntentFilter();
        callStateReceiver = new CallStateReceiver();
        intentFilter1.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        registerReceiver(callStateReceiver, intentFilter1);
    }

    private void initializeSipEngine(){
        mEngine = NgnEngine.getInstance(getApplicationContext());
        mConfigurationService = mEngine.getConfigurationService();
        mSipService = mEngine.getSipService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(batteryLevelReceiver);
        } catch (RuntimeException e) {
        }

        if(NetCabSettings.getConnectionMode() != 0)
            TaxiMeterInterface.shutdown();

        if(NetCabSettings.getEnableLocalLogging())
            log.info("NetCabService stopped!");

        reconnecting = false;
        new Handler(getApplicationContext().getMainLooper()).removeCallbacks(reconnectionRunnable);

        if(mTimerPinger != null)
            mTimerPinger.cancel();

        LocationManager manager = (LocationManager)getSystemService(LOCATION_SERVICE);
        if(mlocListener != null)
            manager.removeUpdates(mlocListener);

        if (mFusedLocTracker != null)
            mFusedLocTracker.stopUsingGPS();

        mlocListener = null;
        mFusedLocTracker = null;

        if (lMonitoring != null)
            lMonitoring.shouldRun = false;

        if (NetCabService.conn != null) {
            NetCabService.conn.stop();
        }

        if (NetCabService.thConn != null) {
            try {
                NetCabService.thConn.join();
            } catch (InterruptedException e) {
            }
        }

        if(NetCabSettings.getEnableImr()) {
            if (iVoIPClient != null)
                iVoIPClient.setConnected(false);
        }

        if(NetCabSettings.getEnableImr()){
            log.info("Unbinding from ivoip client.");
            try {
                iVoIPClient.unBind();
            } catch (NullPointerException e) {

            }
        }

        try {
            handlerThread.quit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(offlineFiscalHandler != null)
            offlineFiscalHandler.stop();

        mNetworkUsageHandler.removeCallbacks(mNetworkUsageRunnable);

        if (mPhoneListener != null)
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        log.debug("onUnbind()");
        partialWakeLock.acquire(30000);

        bound = false;
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        tryRealeaseWakeLocks();
        log.debug(TAG, "onRebind()");
        bound = true;
        mPosAppIsOpened = false;
    }

    public static final int STATUS_MASK_BATTERY = 0x0001;
    public static final int STATUS_BATTERY_LOW = 0x0;
    public static final int STATUS_BATTERY_HIGH = 0x1;

    public static final int STATUS_MASK_CONNECTIVITY = 0x0002;
    public static final int STATUS_CONNECTIVITY_NOT_CONNECTED = 0x0;
    public static final int STATUS_CONNECTIVITY_CONNECTED = 0x2;

    public static final int STATUS_MASK_GPS = 0x0004;
    public static final int STATUS_GPS_NO_LOCATION = 0x0;
    public static final int STATUS_GPS_LOCATION_FIXED = 0x4;

    public static final int STATUS_MASK_TAXIMETER = 0x0038;
    public static final int STATUS_TAXIMETER_NOT_CONNECTED = 0x0;
    public static final int STATUS_TAXIMETER_FOR_HIRE = 0x8;
    public static final int STATUS_TAXIMETER_HIRED = 0x10;

    private BroadcastReceiver batteryLevelReceiver;

    private int batteryLevel = 0;
    public void batteryLevel() {
        Log.d(TAG, "batteryLevel()");
        try {
            batteryLevelReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if(intent == null) return;
                    if(context == null) return;
                    String action = intent.getAction();
                    if(action == null) return;
                    if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                        if (level >= 0 && scale > 0) {
                            batteryLevel = (level*100) / scale;
                        }
                        Log.d(TAG, "ACTION_BATTERY_CHANGED");
                        updateStatusIcons();
                    }
                }
            };
            IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(batteryLevelReceiver, batteryLevelFilter);
        } catch (Exception e) {
        }
    }

    protected void updateStatusIcons() {

        int status = (batteryLevel > 30 ? STATUS_BATTERY_HIGH : STATUS_BATTERY_LOW) + (connectionActive << 1) + (gpsFixed << 2);
        if (lastReportedMeterStatus.getCustomOrdinal() <= SetMeterStatus.MeterStatus.Hired.getCustomOrdinal())
            status += lastReportedMeterStatus.getCustomOrdinal() << 3;

        int ivoipStatus = 0;
        int sosStatus = 0;

        if(NetCabSettings.getEnableImr()) {
            ivoipStatus = this.ivoipStatus;
            sosStatus = this.sosStatus;
        }

        if (mClients.size() > 0) {

            try {
                Message msg = Message.obtain(null, MSG_SET_STATUS_ICONS, status, ivoipStatus, sosStatus);
                mClients.get(0).send(msg);
            } catch (RemoteException e) {
                mClients.remove(0);
            }
        }

    }

    public static void setTaxiFareDialogOpened(Boolean openedState) {
        taxiFareDialogOpened = openedState;
    }

    private SetMeterStatus.MeterStatus lastReportedMeterStatus = SetMeterStatus.MeterStatus.Disabled;

    @Override
    public void updateTaxiMeterStatus(SetMeterStatus.MeterStatus status) {
        settings = getApplicationContext().getSharedPreferences(PREFS_NAME, 0);

        if(NetCabSettings.getMobileDispatch() && !NetCabSettings.getEnablePredifinedTargetList())
            status = SetMeterStatus.MeterStatus.ForHire;


        if((lastReportedMeterStatus == SetMeterStatus.MeterStatus.Hired || lastReportedMeterStatus == SetMeterStatus.MeterStatus.HiredManual))
        {
            manualTaximeterNow = ((status == SetMeterStatus.MeterStatus.HiredManual) ||
                    (status == SetMeterStatus.MeterStatus.StoppedManual) ||
                    (status == SetMeterStatus.MeterStatus.ForHireManual)) ? true : false;

            manualTaximeter = settings.getBoolean("manualTaximeter", manualTaximeter);

            // Ignore a status of the other taximeter mode while a trip is running
            if (manualTaximeter != manualTaximeterNow) {
                return;
            }

        }

        if( lastReportedMeterStatus.getNumericValue() != status.getNumericValue() ){

            log.debug("Changing taximeter from [" + lastReportedMeterStatus.name() +
                    "] to [" + TaxiMeterInterface.getMeterStatus().name() + "]");

            if(status == SetMeterStatus.MeterStatus.Hired ) {

                if(!NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                    sendMessageToServer("$C" + getAndroidId() + ",M*", false);

                    taxiFareDialogOpened = false;
                }

                if(mSoftwareTaximeter != null) {
                    if (lastReportedMeterStatus == SetMeterStatus.MeterStatus.Stopped) {
                        log.debug("SoftwareTaximeter resumeTrip");
                        mSoftwareTaximeter.resumeTrip();
                    } else {
                        log.debug("SoftwareTaximeter startTrip");
                        mSoftwareTaximeter.startTrip();
                    }
                }
            } else if (status == SetMeterStatus.MeterStatus.ForHire ) {

                if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                    if (!NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal()) {

                        sendMessageToServer("$D" + getAndroidId() + ",M*", false);

                        taxiFareDialogOpened = false;
                    }
                }

                if(NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal()
                        && Model.getDriverState() == Model.DriverState.Driving) {
                    taxiFareDialogOpened = true;
                }

                Model.releaseAnnouncedZone = true;

                if(mSoftwareTaximeter != null) {
                    log.debug("SoftwareTaximeter endTrip");
                    if(NetCabSettings.getSoftwareTaximeterTripReport())
                        tripToSend = mSoftwareTaximeter.endTrip();
                    else
                        tripToSend = mSoftwareTaximeter.getNewTrip();

                    if (!NetCabSettings.getEnableMultipleCustomerPerVehicle() && mClients.size() > 0) {
                        try {
                            if (NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal()) {
                                if (Model.getDriverState() == Model.DriverState.Driving) {
                                    mClients.get(0).send(
                                        Message.obtain(null, MSG_REQUEST_FARE_AND_PAYMETHOD));
                                }
                            } else {
                                mClients.get(0).send(
                                    Message.obtain(null, MSG_REQUEST_FARE_AND_PAYMETHOD));
                            }
                        } catch (RemoteException e) {
                            mClients.remove(0);
                        }
                    }
                }
                Model.currentTarget = null;

            } else if (status == SetMeterStatus.MeterStatus.HiredManual) {

                if(!NetCabSettings.getEnableMultipleCustomerPerVehicle())
                    sendMessageToServer("$C" + getAndroidId() + ",R*", false);

                if(mSoftwareTaximeter != null){
                    if (lastReportedMeterStatus == SetMeterStatus.MeterStatus.StoppedManual) {
                        log.debug("SoftwareTaximeter resumeTrip");
                        mSoftwareTaximeter.resumeTrip();
                    } else {
                        log.debug("SoftwareTaximeter startTrip");
                        mSoftwareTaximeter.startTrip();
                    }
                }

            } else if (status == SetMeterStatus.MeterStatus.StoppedManual) {
                if(mSoftwareTaximeter != null){
                    log.debug("SoftwareTaximeter stopTrip");
                    mSoftwareTaximeter.stopTrip();
                }

            } else if (status == SetMeterStatus.MeterStatus.ForHireManual) {

                if(!NetCabSettings.getEnableMultipleCustomerPerVehicle())
                    sendMessageToServer("$D" + getAndroidId() + ",R*", false);

                Model.releaseAnnouncedZone = true;

                if(mSoftwareTaximeter != null){
                    log.debug("SoftwareTaximeter endTrip");
                    if(NetCabSettings.getDataWhenDriving() || NetCabSettings.getEnableFiscalRegister())
                        tripToSend = mSoftwareTaximeter.getNewTrip();
                    else
                        tripToSend = mSoftwareTaximeter.endTrip();
                    if (!NetCabSettings.getEnableMultipleCustomerPerVehicle() && mClients.size() > 0) {
                        try {
                            if(NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal()) {
                                if(!taxiFareDialogOpened)
                                    mClients.get(0).send(Message.obtain(null, MSG_REQUEST_FARE_AND_PAYMETHOD));
                            } else
                                mClients.get(0).send(Message.obtain(null, MSG_REQUEST_FARE_AND_PAYMETHOD));
                        } catch (RemoteException e) {
                            mClients.remove(0);
                        }
                    }

                }

                Model.currentTarget = null;

                Model.resetTariff();

            } else if(status == SetMeterStatus.MeterStatus.PaymentInProgress){
                if(!taxiFareDialogOpened && mClients.size() > 0) {
                    try {
                        mClients.get(0).send(Message.obtain(null, MSG_REQUEST_FARE_AND_PAYMETHOD));
                    } catch (RemoteException e) {
                        mClients.remove(0);
                    }
                }
            }

            lastReportedMeterStatus = (NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal()
                    && Model.getDriverState() == Model.DriverState.Driving
                    && status == SetMeterStatus.MeterStatus.ForHire
                    && taxiFareDialogOpened)
            ? SetMeterStatus.MeterStatus.PaymentInProgress : status;
            manualTaximeter = (status == SetMeterStatus.MeterStatus.HiredManual)
                    || (status == SetMeterStatus.MeterStatus.StoppedManual)
                    || (status == SetMeterStatus.MeterStatus.ForHireManual) ?  true : false;
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("manualTaximeter", manualTaximeter);
            editor.apply();
            updateStatusIcons();
        }
    }

    @Override
    public void sendTripRecordToServer(String report) {
        sendMessageToServer("$TR" + getAndroidId() + "||"+report, false);
    }

    @Override
    public void sendShiftRecordToServer(String status) {
        sendMessageToServer("$SR" + getAndroidId() + "||"+status, false);
    }

    @Override
    public void tripRecordReceived(TripRecord tripRecord) {

        Invoice invoice = null;

        FiscalRegister fiscalRegister = Model.getFiscalRegister();
        List<Product> products = Model.getProductList();

        if(fiscalRegister != null && products != null && products.size() > 2){

            Product prodStart = Model.getProductList().get(0);
            Product prodKm = Model.getProductList().get(1);
            Product prodHour = Model.getProductList().get(2);

            if( (tripRecord.getTripType() != null) && (tripRecord.getTripType().equals("2")) && (products.size() > 5) ){
                prodStart = Model.getProductList().get(3);
                prodKm = Model.getProductList().get(4);
                prodHour = Model.getProductList().get(5);
            } else if( (tripRecord.getTripType() != null) && (tripRecord.getTripType().equals("3")) && (products.size() > 8) ){
                prodStart = Model.getProductList().get(6);
                prodKm = Model.getProductList().get(7);
                prodHour = Model.getProductList().get(8);
            } else if( (tripRecord.getTripType() != null) && (tripRecord.getTripType().equals("4")) && (products.size() > 11) ){
                prodStart = Model.getProductList().get(9);
                prodKm = Model.getProductList().get(10);
                prodHour = Model.getProductList().get(11);
            } else if( (tripRecord.getTripType() != null) && ((tripRecord.getTripType().equals("Dogovor")) || (Boolean.parseBoolean(tripRecord.getIsFixedPrice()))) ){
                prodStart = prodKm = prodHour = null;
            }

            BigDecimal tempFare = new BigDecimal(tripRecord.getFare());
            BigDecimal tempExtraFare = new BigDecimal(tripRecord.getExtraFare());

            BigDecimal tempFareBase;
            BigDecimal tempDistanceUntilStartFare;

            if((prodStart == null) || (prodKm == null) || (prodHour == null) || (Boolean.parseBoolean(tripRecord.getIsFixedPrice()))){
                tempFareBase = new BigDecimal("0");
                tempDistanceUntilStartFare = new BigDecimal("0");
            } else {
                tempFareBase = prodStart.price;
                tempDistanceUntilStartFare = ( ( tempFare.subtract(tempFareBase) ).setScale(4, RoundingMode.HALF_UP).divide(prodKm.price, RoundingMode.HALF_UP) ).multiply(new BigDecimal("1000"));
            }

            BigDecimal tempHiredDistance = new BigDecimal(tripRecord.getHiredDistance());

            BigDecimal tempKilometerFare;
            BigDecimal tempHourFare;
            BigDecimal tempDestinationDistance;
            BigDecimal tempResidualFare;
            BigDecimal tempHours;


            if( ( tempDistanceUntilStartFare.compareTo(new BigDecimal("0")) > 0 ) && ( tempHiredDistance.compareTo(tempDistanceUntilStartFare) > 0 ) ){
                tempDestinationDistance = tempDistanceUntilStartFare;
                tempKilometerFare = (prodKm.price.multiply(tempDestinationDistance)).divide(new BigDecimal("1000"));
                tempHourFare = new BigDecimal("0");
                tempHours = new BigDecimal("0");
            } else {
                tempDestinationDistance = tempHiredDistance;
                tempKilometerFare = (prodKm != null) ? (prodKm.price.multiply(tempDestinationDistance)).divide(new BigDecimal("1000")) : new BigDecimal("0");
                tempResidualFare = tempFare.subtract(tempKilometerFare).subtract(tempFareBase);
                tempHours = (prodStart != null && prodHour != null) ? tempResidualFare.divide(prodHour.price, 6, RoundingMode.HALF_UP).multiply(new BigDecimal("60")) : new BigDecimal("0");
                tempHourFare = tempResidualFare;
            }

            invoice = new Invoice();
            invoice.invoiceNumber = Integer.parseInt(tripRecord.getTripConsecutiveNo());

            Target job = Model.getMyJobsAtPosition(0);

            BigDecimal taxRate = Model.getFiscalRegister().LegalEntityTaxableEntityTaxRate;
            if(Model.getMyJobsCount() > 0 && job != null && job.getDefaultTaxRate() != null){
                taxRate = job.getDefaultTaxRate();
            }


            if((prodStart == null) || (prodHour == null) || (Boolean.parseBoolean(tripRecord.getIsFixedPrice()))){
                invoice.items.add(new InvoiceItem(4, "Dogovorjena tarifa", new BigDecimal(1), " ", tempFare, " ", tempFare));
            } else {
                invoice.items.add(new InvoiceItem(1, prodStart.productTitle, new BigDecimal(1), " ", prodStart.price, " ", tempFareBase, taxRate));
                invoice.items.add(new InvoiceItem(2, prodKm.productTitle, (tempDestinationDistance.setScale(3, RoundingMode.HALF_UP)).divide(new BigDecimal("1000"), RoundingMode.HALF_UP), " ", prodKm.price, "EUR/km", tempKilometerFare, taxRate));
                invoice.items.add(new InvoiceItem(3, prodHour.productTitle, tempHours, " ", prodHour.price, "EUR/min", tempHourFare, taxRate));
            }

            if (tempExtraFare.compareTo(new BigDecimal("0")) > 0)
                invoice.items.add(new InvoiceItem(5, "Dodatek", new BigDecimal(1), " ", tempExtraFare, " ", tempExtraFare));

            if (fiscalRegister.LegalEntityTaxableEntity) {
                InvoiceTaxItem taxItem = new InvoiceTaxItem();
                taxItem.taxRate = taxRate.toPlainString();
                taxItem.taxableAmount = ((tempFare.setScale(4, RoundingMode.HALF_UP))
                        .divide((taxRate.setScale(4, RoundingMode.HALF_UP))
                                .add(new BigDecimal("100"))
                                .divide(new BigDecimal("100"), RoundingMode.HALF_UP)
                                , RoundingMode.HALF_UP));
                taxItem.taxAmount = (taxItem.taxableAmount)
                        .multiply(taxRate.setScale(4, RoundingMode.HALF_UP)
                                .divide(new BigDecimal("100"), RoundingMode.HALF_UP));

                invoice.taxItems.add(taxItem);
            } else {
                InvoiceTaxItem taxItem = new InvoiceTaxItem();
                taxItem.taxRate = "0";
                taxItem.taxableAmount = tempFare;
                taxItem.taxAmount = new BigDecimal("0");
                invoice.taxItems.add(taxItem);
            }

            if (Model.getMyJobsCount() > 0) {
                if (job != null && job.getTypeOfPaymentNumber() == 5) {
                    invoice.manualInsert = true;
                }
            } else {
                invoice.manualInsert = manualTaximeter;
            }

            invoice.value = tempFare.add(tempExtraFare);
            invoice.amount = tempFare.add(tempExtraFare);
            invoice.issueDateTime = Calendar.getInstance();
        }

        Message msg = Message.obtain(null, MSG_INVOICE_GENERATED);
        Bundle bundle = new Bundle();
        bundle.putParcelable("Invoice", invoice);
        msg.setData(bundle);

        if(mClients.size() > 0){
            try {
                mClients.get(0).send(msg);
            } catch (RemoteException e) {
                mClients.remove(0);
            }
        }
    }

    @Override
    public void shiftRecordReceived(ShiftRecord shiftRecord) {
        printService.PrintShiftReport(getApplicationContext(), shiftRecord);
    }

    public Logger getLogger(){
        return log;
    }


    @Override
    public void writeLogInfo(String message) {
        if(NetCabSettings.getEnableLocalLogging())
            log.info(message);
    }

    private static final String TAG_CONNECTION = "ServerConnection";

    public void ConnectToServer() {

        if (reconnecting) {

            hndReconnect.removeCallbacks(reconnectionRunnable);

            String tempHost = NetCabSettings.getHost();
            String tempPort = NetCabSettings.getPort();

            Log.d(TAG_CONNECTION, "host: " +  tempHost);
            Log.d(TAG_CONNECTION, "port: " + tempPort);

            conn = new TCPConnection(getApplicationContext(), tempHost, Integer.parseInt(tempPort),
                    new TCPConnection.TCPConnectionListener() {
                        @Override
                        public void connectionStateChanged(TCPConnection.ConnectionState s) {
                            if (s == TCPConnection.ConnectionState.Connecting) {
                                writeLogInfo("Connecting state!");
                            } else if (s == TCPConnection.ConnectionState.Connected) {
                                writeLogInfo("Connected state!");
                                if(NetCabSettings.getEnableFiscalRegister() && NetCabSettings.getEnableFiscalOfflineMode()){
                                    writeLogInfo("Sending offline invoices to server");
                                    offlineFiscalHandler.pushOfflineInvoicesToServer(OfflineFiscalHandler.FISCAL_OFFLINE_INVOICE_LIST);
                                    offlineFiscalHandler.pushOfflineInvoicesToServer(OfflineFiscalHandler.FISCAL_OFFLINE_ORDER_FORM_LIST);
                                }

                            } else if (s == TCPConnection.ConnectionState.Disconnected) {
                                writeLogInfo("Disconnected state!");
                            }
                            SetConnected(s);

                            hndReconnect.removeCallbacks(reconnectionRunnable);

                            if (s == TCPConnection.ConnectionState.Disconnected) {
                                hndReconnect.postDelayed(reconnectionRunnable, NetCabSettings.getReconnectionInterval());
                            }
                        }

                        @Override
                        public void messageReceived(String message) {
                            log.debug(">>>srcv " + message);

                            if(NetCabSettings.getUseCommunicationBuffering() && (message.equals("$TR*") || message.equals("$SR*")))
                                DreamCatcher.pop(message, false);

                            Model.messageReceived(message);

                            try {
                                if (mClients.size() > 0) mClients.get(0).send(Message.obtain(null, MSG_MESSAGE_RECEIVED, 0, 0, message));
                            } catch (RemoteException | IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }

                            if(message.contains("$TEST")) {
                                String[] list = message.split("\\*")[0].split("\\|\\|");
                                sendMessageToServer("$TESTCOMPLETE||" + list[1]+"*", false);
                            }

                            if (message.contains("$") && message.contains("AuctionList")) {
                            }

                            if (message.contains("$J") && !(bound)) {

                                Target to = null;
                                if(Model.getMyJobsCount() > 0){
                                    to = Model.getMyJobsAtPosition(0);
                                }

                                if((to != null) && to.getUnitNotifyPending())
                                    wakeScreen(true);
                            }

                            if (message.contains("$M") && message.length() > 3) {

                                String mes = message.substring(2, message.indexOf("*"));


                                mes = mes.replace("#NL", "\n");
                                String[] vals = mes.split("\\|\\|");
                                mes = vals[0];

                                AudioPlayer audioPlayer = new AudioPlayer();
                                audioPlayer.play(getApplicationContext(), R.raw.message_received, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("notifications_new_message_amount", -1));


                                SmsMessage savedMessage = new SmsMessage(mes);
                                if (!savedMessage.saveNewMessage()) {
                                    log.warn("Message could not be saved to storage!");
                                }

                                if (!bound) {
                                    if (!AndroidTaxiActivity.canCommitFragments) {
                                        Model.setMessage(message);
                                    }

                                    wakeScreen(NetCabSettings.getCompanyId() != 370 && !mPosAppIsOpened && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("display_new_message_popup", true));
                                }

                            }

                            if (message.startsWith("$V") && message.length() > 2) {
                                wakeScreen(!bound);

                                if (!AndroidTaxiActivity.canCommitFragments && !bound) {
                                    Model.setMessage(message);
                                }
                            }

                            if (message.startsWith("$Y") && message.length() > 3) {
                                wakeScreen(!bound && NetCabSettings.getCompanyId() != 815);

                                if (!bound && !mPosAppIsOpened) {
                                    if (!AndroidTaxiActivity.canCommitFragments) {
                                        Model.setMessage(message);
                                    }
                                    Model.resetTargetReceivedAtTime();
                                    Model.setTargetReceivedAtTime();

                                    SharedPreferences mSettings = getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
                                    SharedPreferences.Editor editor = mSettings.edit();
                                    editor.putBoolean("saveTimeReceived", true);
                                    editor.apply();
                                }

                                wakeScreen(!bound && !mPosAppIsOpened);

                                updateUI();
                            } else if (message.startsWith("$Y")) {
                                if (!bound && !AndroidTaxiActivity.canCommitFragments) {
                                    Model.setMessage(message);
                                }
                                wakeScreen(!bound);
                            }

                            if (message.startsWith("$N")) {
                                if (!bound && !AndroidTaxiActivity.canCommitFragments) {
                                    Model.setMessage(message);
                                }
                                if (!mPosAppIsOpened)
                                    wakeScreen(!bound);
                            }

                            if (message.startsWith("$RC") && message.length() > 3) {
                                int code = Integer.parseInt(message.substring(3, 4));
                                if (code == 2) {
                                    Model.setMessage(message);
                                    wakeScreen(!bound);
                                }
                            }

                            if (message.startsWith("$LA") && message.length() > 3) {
                                wakeScreen(!bound);
                                if (!bound) {
                                    Model.setMessage(message);

                                    Model.resetTargetReceivedAtTime();
                                    Model.setTargetReceivedAtTime();
                                    SharedPreferences mSettings = getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
                                    SharedPreferences.Editor editor = mSettings.edit();
                                    editor.putBoolean("saveTimeReceived", true);
                                    editor.apply();
                                }

                                updateUI();
                            }

                            if (message.startsWith("$LI") && message.length() > 3) {
                                Model.setMessage(message);

                                wakeScreen(!bound && (NetCabSettings.getCompanyId() != 370) && (NetCabSettings.getCompanyId() != 290) && (NetCabSettings.getCompanyId() != 670) && (NetCabSettings.getCompanyId() != 815) && (NetCabSettings.getCompanyId() != 490) && !mPosAppIsOpened);
                            }

                            // SIP configuration: host|username|password
                            if (NetCabSettings.getEnableSipClient()) {
                                if (message.startsWith("$CF") && message.length() > 4) {
                                    String value = message.substring(3, message.length() - 1);
                                    String[] list = value.split("\\|");
                                    SIP_DOMAIN = SIP_SERVER_HOST = list[0];
                                    SIP_USERNAME = list[1];
                                    SIP_PASSWORD = list[2];
                                    startSipEngine();
                                }
                            }

                            if (Model._allDispatchTimes == null){
                                sendMessageToServer("$CD" + getAndroidId() + "*", false);

                                ArrayList<Integer> dispatchList = new ArrayList<>();
                                for (int i=1; i < 11; i++){
                                    dispatchList.add(i);
                                }
                                Model.setAllDispatchTimes(dispatchList);
                            }

                            if (Model.ZoneInfoList == null || Model.ZoneInfoList.isEmpty()){

                                if((NetCabSettings.getEnableZoneAnnounce() || NetCabSettings.getEnableZoneInfoList()) &&
                                        ((System.currentTimeMillis() - lastZoneInfoListCheckTime) > 60000)) {

                                    DriverCommunicationProtocolMessage dcpm = new DriverCommunicationProtocolMessage();
                                    sendMessageToServer(dcpm.new DCPMZoneInfoRequest(getAndroidId()).ToJsonString(), false);

                                    lastZoneInfoListCheckTime = System.currentTimeMillis();
                                }
                            }

                            if (message.startsWith("$CD") && message.length() > 4) {
                                String value = message.substring(3, message.length() - 1);
                                if(value.compareTo("") != 0) {
                                    String[] vals = value.split(",");
                                    ArrayList<Integer> dispatchList = new ArrayList<>();
                                    for (String val : vals) {
                                        dispatchList.add(Integer.parseInt(val));
                                    }
                                    if(dispatchList.size() < 10){
                                        int lastValue = dispatchList.get(dispatchList.size()-1);
                                        for(int i=lastValue+1;dispatchList.size() < 10;i++){
                                            dispatchList.add(i);
                                        }
                                    }
                                    Model.setAllDispatchTimes(dispatchList);
                                }
                            }

                            if (!Model.StandsRequested){
                                Model.StandsRequested = true;
                                sendMessageToServer("$REQUEST_STANDS*", true);
                            }
                        }
                    });

            thConn = new Thread(conn, TAG_CONNECTION +" Connection");

            thConn.start();

            if(null != mTimerPinger)
                mTimerPinger.cancel();
            mTimerPinger = new Timer();
            mTimerPinger.schedule(new TimerTask() {
                @Override
                public void run() {
                    hndPinger.obtainMessage(1).sendToTarget();
                }
            }, 30000, 30000);
        }
    }


    public Handler hndPinger = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (conn.answerReceived ) {
                conn.answerReceived = false;
            } else {
                if(connectionActive == 1){
                    Log.d(TAG_CONNECTION, "No answer received, disconnect and try to reconnect!");
                    try {
                        writeLogInfo(TAG_CONNECTION + ": " + "No answer received, disconnect and try to reconnect!");
                    } catch (Exception e){
                    }
                    conn.stop();
                    if (thConn != null) {
                        try {
                            thConn.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand()");
        if (intent == null || (intent.getAction() != null && intent.getAction().equals(START_FOREGROUND_ACTION))) {
            Log.i(TAG, "Received Start Foreground Intent ");

            Intent notificationIntent = new Intent(this, AndroidTaxiActivity.class);
            notificationIntent.setAction(MAIN_FOREGROUND_ACTION);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            Intent stopIntent = new Intent(this, NetCabService.class);
            stopIntent.setAction(STOP_FOREGROUND_ACTION);
            PendingIntent pStopSelf = PendingIntent.getService(this, 0, stopIntent, 0);

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

            createNotificationChannel();

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(getResources().getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_content))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .addAction(android.R.drawable.ic_media_pause,
                            getString(R.string.notification_stop_action), pStopSelf)
                    .build();

            startForeground(NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
            startLocationUpdating();
        } else if (intent.getAction() != null && intent.getAction().equals(STOP_FOREGROUND_ACTION)) {
            Log.i(TAG, "Received Stop Foreground Intent");
            stopForeground(true);
            stopSelf();
        }
        // If we get killed, after returning from here, restart

        return Service.START_STICKY;
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = "Location monitoring";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getResources().getString(R.string.app_name), importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        Log.d(TAG, "onBind()");
        startLocationUpdating();
        return mMessenger.getBinder();
    }
    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved "+ rootIntent);
        super.onTaskRemoved(rootIntent);
    }

    public void SetConnected(TCPConnection.ConnectionState state) {

        if (state == TCPConnection.ConnectionState.Connected) {
            if (connectionActive == 0) {
                connectionActive = 1;
                if (gpsFixed == 0) {
                    gpsInactive();
                }

                if (Model.getDriverState() == Model.DriverState.Unavailable) {
                    Model.setDriverState(Model.DriverState.Available);
                    Log.d(TAG, "Available broadcast!");
                }
            }
        } else {
            if(state == TCPConnection.ConnectionState.Disconnected) {
                Log.d(TAG_SIP, "Stopping because of disconnection");
                stopSipEngine();
            }

            connectionActive = 0;

            if (Model.getDriverState() != Model.DriverState.Unavailable) {
                Model.setDriverState(Model.DriverState.Unavailable);
                Log.d(TAG, "Unavailable broadcast!");
            }
            updateStatusIcons();
        }

    }

    @Override
    public void sendMessageToServer(final String msg, final boolean bypassBuffering) {
        new Thread(() -> {
            if(NetCabSettings.getUseCommunicationBuffering() && !bypassBuffering)
                DreamCatcher.push(msg);
            if (connectionActive == 1) {
                writeLogInfo("<<< snd "+msg);
                conn.sendTcp(msg);
            }
        }).start();
    }

    public String getAndroidId() {
        String id = null;

        if(getResources().getInteger(R.integer.device_id_type) == 0){
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if(PermissionManager.checkPhonePermission() && tm != null)
                id = tm.getDeviceId();
        } else {
            id = Settings.Secure.getString(this.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if(id == null) {
            return Settings.Secure.getString(this.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Pad the ID with leading zeros up to 16 characters
        StringBuilder zeros = new StringBuilder();
        for (int i=0; i<(16-id.length()); i++){
            zeros.append("0");
        }

        return zeros + id;
    }

    public static String customFormat(String pattern, double value) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
        df.applyLocalizedPattern(pattern);
        return df.format(value);
    }

    public void sendNewCab() {
        String lonLoc = customFormat("000.000000", getLatLng()[1]);
        String latLoc = customFormat("000.000000", getLatLng()[0]);
        sendMessageToServer("$GV" + getAndroidId() + "," + lonLoc.replace(",", ".") + "," + latLoc.replace(",", ".") + "*", false);
    }

    public void sendStartPause() {
        sendMessageToServer("$J{msg:\"StartPause\",imei:\""+getAndroidId()+"\",reason:\"1\"}*", false);
    }

    public void sendStartPauseWithReason(int callback) {
        sendMessageToServer("$J{msg:\"StartPause\",imei:\""+getAndroidId()+"\",reason:\""+ callback +"\"}*", false);
    }

    public void sendEndPause() {
        sendMessageToServer("$J{msg:\"EndPause\",imei:\""+getAndroidId()+"\"}*", false);
    }

    public double[] getLatLng() {
        double[] ret = {lat, lon};
        return ret;
    }

    public static Location getCurrentLocation() {
        if (lat == 0 || lon == 0) return null;
        Location temp = new Location("Me");
        temp.setLatitude(lon);
        temp.setLongitude(lat);
        temp.setBearing(bearing);
        return temp;
    }

    @Override
    public void sendLocation(double aLat, double aLon, double aSpeed,
                             int aLocProvider, float aBearing, double aAltitude) {
        Log.d(TAG_PING, "$I ping Sending location");

        lat = aLat;
        lon = aLon;
        speed = aSpeed;
        geomagneticField = new GeomagneticField(Double.valueOf(aLat).floatValue(), Double.valueOf(aLon).floatValue(), Double.valueOf(aAltitude).floatValue(), System.currentTimeMillis());

        String lonLoc = customFormat("000.000000", aLat);
        String latLoc = customFormat("000.000000", aLon);
        String spd = customFormat("000.00", aSpeed);

        String message = "$I" + getAndroidId() + "," + latLoc.replace(",", ".") + "N"
                + "," +
                lonLoc.replace(",", ".") + "E";

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        if (lastReportedMeterStatus == SetMeterStatus.MeterStatus.Disabled) {
            message = message + "," + 0 + "," + dateFormat.format(cal.getTime());
        } else if (NetCabSettings.getMobileDispatch()) {
            message = message + "," + 1 + "," + dateFormat.format(cal.getTime());
        } else {
            message = message + "," + lastReportedMeterStatus.getCustomOrdinal() + "," + dateFormat.format(cal.getTime());
        }
        message = message + "," + spd.replace(",", ".") + "," + aBearing + "," + TaxiMeterInterface.getCurrentTariff() + "," + aAltitude + "*";

        if (NetCabSettings.getMobileDispatch())
            message = message + "$BS*";

        if(NetCabSettings.getEnableLocationUpdate())
            sendMessageToServer(message, false);
        else
            sendMessageToServer("$BS*", false);

        LocationMonitoring.lastLocationSent = new Date(System.currentTimeMillis());
        if (gpsFixed == 0) {
            gpsFixed = 1;
        }

        if(!NetCabSettings.getEnableLocationUpdate())
            gpsFixed = 1;

        updateStatusIcons();
    }

    public static void initializePrintingService(int protocolPrinter, BaseProtocol.BaseProtocolInterface bpi, BluetoothDevice device, Printer mPrinter) {
        if (protocolPrinter == 0) {
            printService = new PrintService();
            printService.InitializePrintService(PrintService.PrinterType.ITaksiIPrint, bpi, null, null);
        } else if (protocolPrinter == 1) {
            printService = new PrintService();
            printService.InitializePrintService(PrintService.PrinterType.MPT58, null, device, null);
        } else if (protocolPrinter == 2) {
            printService = new PrintService();
            printService.InitializePrintService(PrintService.PrinterType.HaleMCT06, null, null, mPrinter);
        }  else if (protocolPrinter == 3) {
            printService = new PrintService();
            printService.InitializePrintService(PrintService.PrinterType.BlueToothPrinter, null, device, null);
        }
    }

    public static void setBluetoothProtocolCallback(int protocolPrinter, BaseProtocol.BaseProtocolInterface bpi) {
    }

    @Override
    public void gpsInactive() {

        if(mSoftwareTaximeter != null) {
            log.debug("SoftwareTaximeter gpsInactive");
            mSoftwareTaximeter.gpsInactive(System.currentTimeMillis());
        }

        Log.d(TAG_PING, "$P ping gpsInactive");

        String message = "";

        if (lastReportedMeterStatus == SetMeterStatus.MeterStatus.Disabled)
            message = "$P" + getAndroidId() + "," + 0 + "," + TaxiMeterInterface.getCurrentTariff();
        else if (NetCabSettings.getMobileDispatch())
            message = "$P" + getAndroidId() + "," + 1 + "," + TaxiMeterInterface.getCurrentTariff();
        else
            message = "$P" + getAndroidId() + "," + lastReportedMeterStatus.getCustomOrdinal() + "," + TaxiMeterInterface.getCurrentTariff();

        message = message + "*";

        if (NetCabSettings.getMobileDispatch())
            message = message + "$BS*";

        sendMessageToServer(message, false);

        if (gpsFixed == 1) {
            gpsFixed = 0;
        }

        if(!NetCabSettings.getEnableLocationUpdate())
            gpsFixed = 1;

        updateStatusIcons();
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    updateStatusIcons();
                    startLocationUpdating();
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_SEND_MESSAGE:
                    String ms = (String) msg.obj;
                    sendMessageToServer(ms, msg.arg1 == 1);
                    break;
                case MSG_GET_STATUS_ICONS:
                    updateStatusIcons();
                    break;
                case MSG_SET_IMR_SOS_STATE:
                    if(NetCabSettings.getEnableImr())
                        handleVoiceAction(Model.VOICE_PRIORITY_SOS, true);
                    break;
                case MSG_SET_IMR_LOGIN_STATE:
                    if(NetCabSettings.getEnableImr()) {
                        if (Model.imrMuted) return;
                        int imrPort = 0;

                        try {
                            imrPort = NetCabSettings.getImrPort();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (msg.arg1 == 1 && !NetCabSettings.getImrHost().equals("") &&
                                imrPort > 0) {

                            if (!iVoIPClient.bServiceBound) {
                                if (mClients.size() > 0) {
                                    try {
                                        mClients.get(0).send(Message.obtain(null, MSG_UPDATE_IMR));
                                    } catch (RemoteException e) {
                                        mClients.remove(0);
                                    }
                                }
                            }

                            iVoIPClient.setConnected(false);

                            iVoIPClient.setConnectionData(NetCabSettings.getImrHost(),
                                    NetCabSettings.getImrPort(),
                                    (String) msg.obj,
                                    NetCabSettings.getImrPass());

                            iVoIPClient.setConnected(true);

                        } else {
                            iVoIPClient.setConnected(false);
                        }
                    }
                    break;
                case MSG_SET_IMR_STATE:
                    handleVoiceAction(Model.VOICE_PRIORITY_IMR, msg.arg1 == 1);
                    break;
                case MSG_SET_IMR_PTT_STATE:
                    if(NetCabSettings.getEnableImr())
                        handleVoiceAction(Model.VOICE_PRIORITY_IMR, msg.arg1 == 1);
                    break;
                case MSG_SET_IMR_SOS_STATE_END:
                    if(NetCabSettings.getEnableImr()) {
                        if(Model.isVoiceFlag(Model.VOICE_PRIORITY_SOS))
                            handleVoiceAction(Model.VOICE_PRIORITY_SOS, false);
                    }
                    break;
                case MSG_SEND_CAB_ORDER:
                    sendNewCab();
                    break;
                case MSG_CALL_IN_PROGRESS:
                    try {
                        mClients.get(0).send(Message.obtain(null, MSG_CALL_IN_PROGRESS, callInProgress, 0, incomingNumber));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (IndexOutOfBoundsException e){

                    }
                    break;
                case MSG_SEND_START_PAUSE:

                    if(!NetCabSettings.getEnableMultiplePauseStates()) {
                        sendStartPause();
                    } else {
                        sendStartPauseWithReason((Integer) msg.obj);
                    }

                    break;
                case MSG_SEND_END_PAUSE:
                    sendEndPause();
                    break;
                case MSG_SEND_ADDRESS_SIGNUP:
                    Bundle data = msg.getData();

                    AddressSuggestion tmpAddress = data.getParcelable("AddressSuggestion");

                    sendAddressSignup(tmpAddress);
                    updateUI();
                    break;
                case MSG_SET_FARE_AND_PAYMETHOD:
                    if(tripToSend != null) {
                        tripToSend.setExtraFare(tripToSend.getFare());

                        // Payment method 5 carries a coupon code in msg.obj
                        if (msg.arg1 == 5) {
                            String voucher = (String) msg.obj;
                            tripToSend.setCoupon(""+voucher);
                            tripToSend.setFare(""+(msg.arg2/100f));
                        } else {
                            tripToSend.setFare("" + (msg.arg2 / 100f));
                        }

                        tripToSend.setPaymentMethod("" + msg.arg1);

                        tripToSend.setIdTarget(Model.getMyJobsAtPosition(0) != null ? Model.getMyJobsAtPosition(0).getIdTarget() : "0");

                        addLog("MSG_SET_FARE_AND_PAYMETHOD, sendTripRecordToServer");
                        TaxiMeterInterface.sendTripRecordToServer(tripToSend);

                        tripToSend = null;
                    } else {
                        Log.e(TAG, "Failed to send trip report, fare: " + msg.arg2 + " payment method: " + msg.arg1);
                    }
                    break;
                //BLUETOOTH PRINTER
                case MSG_INVOICING_PRINT:
                    Bundle tripBundle = msg.getData();
                    Invoice tripInvoice = tripBundle.getParcelable("Invoice");

                    if(printService == null || !printService.isPrinterConnected){
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> Toast.makeText(getApplicationContext(), "Printer ni povezan.", Toast.LENGTH_SHORT).show());
                        return;
                    }

                    printService.PrintInvoice(getApplicationContext(), tripInvoice);
                    break;
                case MSG_DAILY_STATISTICS_PRINT:
                    Bundle invoiceList = msg.getData();
                    ArrayList<Invoice> invoices = invoiceList.getParcelableArrayList("Invoices");
                    int mTaxiInvoiceNumber = invoiceList.getInt("ConsecutiveNumber");

                    if(printService == null || !printService.isPrinterConnected){
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> Toast.makeText(getApplicationContext(), "Printer ni povezan.", Toast.LENGTH_SHORT).show());
                        return;
                    }

                    printService.PrintDailyStatistics(getApplicationContext(), invoices, mTaxiInvoiceNumber);
                    break;
                case MSG_DAILY_STATISTICS_TAXIMETER_REQUEST:


                    ITaksiIPrintProtocol.dailyStatisticsRequestPending = true;

                    break;
                case MSG_INVOICING_FINISH:
                    ITaksiIPrintProtocol.tripInvoicingInProgress = false;
                    HaleMCT06Protocol.tripInvoicingInProgress = false;
                    addLog("MSG_INVOICING_FINISH, sendTripRecordToServer");
                    TaxiMeterInterface.sendTripRecordToServer(currentTaximeterTripRecord);
                    currentTaximeterTripRecord = null;
                    break;
                case MSG_ORDER_FORM_PRINT:
                    Bundle invoiceOrderForm = msg.getData();
                    Invoice taxiInvoice = invoiceOrderForm.getParcelable("Invoice");

                    if(printService == null || !printService.isPrinterConnected){
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> Toast.makeText(getApplicationContext(), "Printer ni povezan.", Toast.LENGTH_SHORT).show());
                        return;
                    }

                    printService.PrintOrderForm(getApplicationContext(), taxiInvoice);
                    break;
                case MSG_SEND_SMS_TO_CALL_CENTER:
                    String messageSmsCallCenter = (String) msg.obj;
                    sendSMSToCallCenter(messageSmsCallCenter);
                    break;
                case MSG_SEND_SMS_TO_CLIENT:
                    String messageSmsClient = (String) msg.obj;
                    sendSMSToClient(messageSmsClient);
                    break;
                case MSG_TEST_PRINT:
                    if(printService == null || !printService.isPrinterConnected){
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> Toast.makeText(getApplicationContext(), "Printer ni povezan.", Toast.LENGTH_SHORT).show());
                        return;
                    }

                    printService.TestPrint(getApplicationContext());
                    break;
                case MSG_WAKE_SCREEN:
                    wakeScreen(true);
                    break;
                case MSG_SIP_LOGOUT:
                    if (NetCabSettings.getEnableSipClient()) {
                        stopSipEngine();
                    }
                    break;
                case MSG_IMR_LOGOUT:
                    if (NetCabSettings.getEnableImr()) {
                        if (iVoIPClient != null) {
                            if (iVoIPClient.getConnectionState() > 0)
                                iVoIPClient.setConnected(false);
                        }
                    }
                    break;
                case MSG_SIP_LOGIN:
                    if (NetCabSettings.getEnableSipClient()) {
                        startSipEngine();
                    }
                    break;
                case MSG_REQUEST_CLIENT_SMS_LIST:
                    int page = (Integer) msg.obj;
                    sendRequestDriverClientSMSList(page);
                    break;
                case MSG_REQUEST_STAND_LOGGED_UNITS:
                    long id = (Long) msg.obj;
                    sendStandLoggedUnitsRequest(id);
                    break;
                case MSG_MULTIPLE_CUSTOMER_RIDE_END:
                    mSoftwareTaximeter.stopTrip();
                    break;
                case MSG_MULTIPLE_CUSTOMER_RIDE_START:
                    mSoftwareTaximeter.startTrip();
                    break;
                case MSG_SET_ZONE_DESTINATION_REQUEST:
                    if(mSoftwareTaximeter != null){
                        mSoftwareTaximeter.resumeTrip();
                    }
                    break;
                case MSG_MULTIPLE_CUSTOMER_SET_DESTINATION:
                    Bundle dataDest = msg.getData();
                    AddressSuggestion tmpAddressDest = dataDest.getParcelable("AddressSuggestion");
                    sendAddressSignup(tmpAddressDest, Integer.parseInt((String) msg.obj));
                    updateUI();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void handleVoiceAction(int voicePriority, boolean startAction) {
        NgnAVSession avSession = null;

        if(NetCabSettings.getEnableSipClient()) {
           avSession = callStateReceiver.getAvSession();
        }


        switch (voicePriority) {
            case Model.VOICE_PRIORITY_GSM:

                PhoneCallListener.writeLog(Level.DEBUG, "VOICE_PRIORITY_GSM startAction" + startAction, null);

                if (startAction) {
                    if(avSession != null)
                        avSession.setOnMute(true);

                    try {
                        iVoIPClient.setOutputMuted(true);
                    } catch (NullPointerException npe) {

                    }

                    Model.hasVoicePriority(Model.VOICE_PRIORITY_GSM, true);
                } else {
                    if (iVoIPClient != null)
                        iVoIPClient.setOutputMuted(false);
                    Model.hasVoicePriority(Model.VOICE_PRIORITY_GSM, false);
                }
                break;
            case Model.VOICE_PRIORITY_SOS:

                PhoneCallListener.writeLog(Level.DEBUG, "VOICE_PRIORITY_SOS startAction" + startAction, null);

                if (startAction) {
                    if (avSession != null && !avSession.isOnMute())
                        avSession.setOnMute(true);

                    try {
                        iVoIPClient.setOutputMuted(false);
                    } catch (NullPointerException npe) {

                    }

                    Model.hasVoicePriority(Model.VOICE_PRIORITY_SOS, true);
                    iVoIPClient.triggerSOSBroadcast();
                } else {
                    if(avSession != null)
                        avSession.setOnMute(false);

                    Model.hasVoicePriority(Model.VOICE_PRIORITY_SOS, false);
                    iVoIPClient.endSOSBroadcast();
                }
                break;
            case Model.VOICE_PRIORITY_IMR:

                PhoneCallListener.writeLog(Level.DEBUG, "VOICE_PRIORITY_IMR iVoIPClient.getConnectionState() " + iVoIPClient.getConnectionState(), null);

                if(startAction) {

                    if (Model.hasVoicePriority(Model.VOICE_PRIORITY_IMR, true)) {
                        try{
                            iVoIPClient.setOutputMuted(false);
                        } catch (NullPointerException npe){

                        }
                        iVoIPClient.pressPTT(true);
                    }
                } else {
                    iVoIPClient.pressPTT(false);
                }
                break;
            case Model.VOICE_PRIORITY_SIP:

                PhoneCallListener.writeLog(Level.DEBUG, "VOICE_PRIORITY_SIP startAction" + startAction, null);


                if (startAction) {
                    if (Model.hasVoicePriority(Model.VOICE_PRIORITY_SIP, true)) {
                        try {
                            iVoIPClient.setOutputMuted(true);
                        } catch (NullPointerException npe) {

                        }
                        if(avSession != null) {
                            avSession.setOnMute(false);

                            if (avSession.isMicrophoneMute())
                                avSession.setMicrophoneMute(true);

                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            if (Build.MANUFACTURER.toUpperCase().contains("HUAWEI") && (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn())) {
                                avSession.setSpeakerphoneOn(false);
                            } else {
                                avSession.setSpeakerphoneOn(true);
                            }

                            avSession.acceptCall();
                        }
                    } else {
                        if (avSession != null) {
                            if (!avSession.isMicrophoneMute())
                                avSession.setMicrophoneMute(false);
                            avSession.hangUpCall();
                        }
                    }
                } else {
                    if (iVoIPClient != null)
                        iVoIPClient.setOutputMuted(false);
                    Model.hasVoicePriority(Model.VOICE_PRIORITY_SIP, false);
                }
                break;
        }

        updateStatusIcons();
    }

    public static class TaxiLocationListener implements LocationListener {

        private static final String TAG_TLL = "TaxiLocationListener";

        private LocationMonitoring.LocationMonitoringListener _listener;
        private SoftwareTaximeter _softwareTaximeterListener;
        private Date timeCheck;
        private Context context;

        TaxiLocationListener(LocationMonitoring.LocationMonitoringListener listener, SoftwareTaximeter softwareTaximeterListener, Context context) {
            this._listener = listener;
            this._softwareTaximeterListener = softwareTaximeterListener;
            this.timeCheck = new Date(System.currentTimeMillis());
            Log.d(TAG_TLL, "TaxiLocationListener init");
            this.context = context;
        }

        @Override
        public void onLocationChanged(Location location) {
            Date now = new Date(System.currentTimeMillis());
            long interval = now.getTime() - timeCheck.getTime();

            if(_softwareTaximeterListener != null)
                _softwareTaximeterListener.locationChanged(location, System.currentTimeMillis());

            if (interval > NetCabSettings.getLocationUpdateInterval()) {
                Log.d(TAG_TLL, "Location changed inside TLL");

                lon = location.getLatitude();
                lat = location.getLongitude();
                speed = 0;
                locProvider = 1;
                altitude = location.getAltitude();
                if (location.hasSpeed())
                    speed = location.getSpeed() * 3.6f;

                timeCheck = new Date(System.currentTimeMillis());
                lastGPSupdate = timeCheck;

                LocationMonitoring.lastLocationSent = lastGPSupdate;
                LocationMonitoring.lastRealLocationSent = new Date(System.currentTimeMillis());

                _listener.sendLocation(
                        lat,
                        lon,
                        speed,
                        locProvider,
                        location.hasBearing() ? location.getBearing() : -1,
                        altitude);
            }

            TaxiMeterInterface.updateCurrentTrip(location);

            lastReportedLocation = location;
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG_TLL, "Gps Disabled");
            log.debug("Gps Disabled");
            _listener.gpsInactive();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG_TLL, "Gps Enabled");
            log.debug("Gps Enabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG_TLL, "onStatusChanged");
        }
    }

    private GeomagneticField geomagneticField;

    public static Location lastReportedLocation = null;

    @Override
    public void performSanityCheck() {
        Log.d(TAG, "Performing sanity check");
        log.debug("Performing sanity check");

        TaxiMeterInterface.connectivityCheck();

        if(NetCabSettings.getEnableSipClient()) {
            if (mEngine != null && mEngine.isStarted() && mSipService != null && mSipService.isRegistered()) {
                mSipService.getRegistrationState();
            } else {

                Log.d(TAG_SIP, "Restarting, sipMuted: " + Model.sipMuted);
                stopSipEngine();
                if(!Model.sipMuted)
                    sendMessageToServer("$CF" + getAndroidId() + "*", false);
            }
        }

        try {
            if(NetCabSettings.getEnableImr()) {
                if (iVoIPClient != null && (Model.getDriverState() != Model.DriverState.LoggedOut &&
                        Model.getDriverState() != Model.DriverState.Unavailable)
                        && !Model.imrMuted) {
                    if (iVoIPClient.getConnectionState() < 1) {
                        iVoIPClient.setConnected(false);
                        iVoIPClient.setConnectionData(NetCabSettings.getImrHost(),
                                NetCabSettings.getImrPort(),
                                Model.getUnitId(),
                                NetCabSettings.getImrPass());
                        iVoIPClient.setConnected(true);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        updateStatusIcons();

        updateUI();
    }

    private int gpsFixed = 0;
    private int connectionActive = 0;
    private int ivoipStatus = 0;
    private int sosStatus = 0;

    public class CallStateReceiver extends BroadcastReceiver {

        private NgnAVSession avSession = null;

        public CallStateReceiver(){
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

              /* Invite events */
            if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
                NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args == null) {
                    Log.d(TAG_SIP, "Invalid event args");
                    return;
                }

                avSession = NgnAVSession.getSession(args.getSessionId());
                if(avSession == null){
                    PhoneCallListener.writeLog(Level.DEBUG, "Empty session (terminated call)", null);
                    handleVoiceAction(4, false);

                    PhoneCallListener.writeLog(Level.DEBUG, "Restarting, sipMuted: " + Model.sipMuted, null);
                    stopSipEngine();
                    if(!Model.sipMuted)
                        sendMessageToServer("$CF" + getAndroidId() + "*", false);
                    return;
                }

                NgnInviteSession.InviteState state = avSession.getState();
                final NgnEngine engine = NgnEngine.getInstance();

                switch (state) {
                    case INCOMING:
                        PhoneCallListener.writeLog(Level.INFO, "Incoming call", null);
                        handleVoiceAction(4, true);
                        break;
                    case INCALL:
                        PhoneCallListener.writeLog(Level.INFO, "Call connected", null);
                        engine.getSoundService().stopRingTone();
                        if(!avSession.isMicrophoneMute())
                            avSession.setMicrophoneMute(true);
                        break;
                    case TERMINATING:
                        PhoneCallListener.writeLog(Level.INFO, "Terminating call", null);
                        break;
                    case TERMINATED:
                        PhoneCallListener.writeLog(Level.INFO, "Call terminated", null);
                        engine.getSoundService().stopRingTone();
                        engine.getSoundService().stopRingBackTone();
                        if(avSession.isMicrophoneMute())
                            avSession.setMicrophoneMute(false);
                        avSession = null;
                        handleVoiceAction(4, false);
                        PhoneCallListener.writeLog(Level.DEBUG, "Restarting, sipMuted: " + Model.sipMuted, null);
                        Log.d(TAG_SIP, "Restarting, sipMuted: " + Model.sipMuted);

                        stopSipEngine();
                        if(!Model.sipMuted)
                            sendMessageToServer("$CF" + getAndroidId() + "*", false);
                        break;
                    default:
                        PhoneCallListener.writeLog(Level.INFO, "none", null);
                        break;
                }
            }
        }

        public NgnAVSession getAvSession() {
            return avSession;
        }
    }

    private void updateUI() {
        if (mClients.size() > 0) {
            try {
                mClients.get(0).send(Message.obtain(null, MSG_UPDATE_UI));
            } catch (RemoteException e) {
                mClients.remove(0);
            }
        }
    }

    public void updateImrStatus(int status, String username) {

        Log.d(TAG, "ptt state " + status + " username: " + username);

        if (ivoipStatus != status) {
            ivoipStatus = status;
            Log.d(TAG, "IVOIP STATE " + ivoipStatus);
            updateStatusIcons();

            if (mClients.size() > 0) {
                try {

                    mClients.get(0).send(Message.obtain(null, MSG_UPDATE_IMR_USERNAME, username));
                } catch (RemoteException e) {
                    mClients.remove(0);
                }
            }
        }
    }

    public void updateSosStatus(int status, String username) {

        Log.d(TAG, "sos state " + status + " username: " + username);

        if (sosStatus != status) {
            sosStatus = status;
            Log.d(TAG, "SOS STATE " + sosStatus);

            usernameSos = username;

            updateStatusIcons();
        }
    }

    private String incomingNumber;
    int mNotificationId = 1;

    private PendingIntent resultPendingIntent;
    private NotificationCompat.Builder mBuilder;
    private PowerManager.WakeLock fullWakeLock;
    private PowerManager.WakeLock partialWakeLock;
    SmsManager smsManager;

    @Override
    public void onDriverStateChanged() {
        if (Model.getDriverState() != Model.DriverState.LoggedOut) {

        } else if (Model.getDriverState() == Model.DriverState.Available) {

        }
    }

    @Override
    public void onUnitId(String unitId) {
        new CrashReporting(getApplicationContext()).addIdentifierExtraData(getAndroidId(), unitId);
    }

    @Override
    public void onDriverLogin() {

        try {

            if(NetCabSettings.getEnableImr() && iVoIPClient != null && !Model.imrMuted)
                iVoIPClient.setConnected(true);


            if(NetCabSettings.getEnableAutomaticAccessPoint()) {
                if(NetCabSettings.getDeviceIdType() != 1) {
                    if (!WifiAccessPointmanager.setWifiApState(this, true, Model.getUnitId())) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> Toast.makeText(this, "Access point couldn't be opened!", Toast.LENGTH_LONG).show());
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDriverRecover() {
        try {

            if(NetCabSettings.getEnableImr() && iVoIPClient != null && !Model.imrMuted){
                if(iVoIPClient.getConnectionState() == 0) {
                    iVoIPClient.setConnected(false);
                    iVoIPClient.setConnectionData(NetCabSettings.getImrHost(),
                            NetCabSettings.getImrPort(),
                            Model.getUnitId(),
                            NetCabSettings.getImrPass());
                    iVoIPClient.setConnected(true);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDriverLogout() {

        try {

            if(NetCabSettings.getEnableSipClient())
                stopSipEngine();

            if(NetCabSettings.getEnableImr())
                if(iVoIPClient != null && iVoIPClient.getConnectionState() > 0)
                    iVoIPClient.setConnected(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onShiftReportConfirmed() {

        try {
            if (mClients.size() > 0) {
                try {
                    mClients.get(0).send(Message.obtain(null, MSG_SHIFT_REPORT_CONFIRMED, 0, 0));
                } catch (RemoteException e) {
                    mClients.remove(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefreshFiscalRegister() {
        try {
            if (NetCabSettings.getEnableFiscalRegister()) {
                FiscalRegisterService frService = new FiscalRegisterService();

                Model.setFiscalRegister(frService.sendFRRegisterRequest(getAndroidId(), NetCabSettings.getCompanyId() + ":" + Model.getUnitIdFiscalLogin()));

                Model.setProductList(frService.sendFRProductListRequest(getAndroidId()));

                if (Model.getProductList() == null || Model.getProductList().size() == 0) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_product_list_undefined), Toast.LENGTH_LONG).show());
                    return;
                }

                if ((FiscalRegisterService.ErrorMessage != null) && (mClients.size() > 0)) {
                    try {
                        mClients.get(0).send(Message.obtain(null, MSG_SHOW_MESSAGE_DIALOG));
                    } catch (RemoteException e) {
                        mClients.remove(0);
                    }
                }

                if (Model.getFiscalRegister() != null && !Model.getFiscalRegister().BusinessPremiseIsValidated) {
                    FURS furs = new FURS(getApplicationContext());

                    FURS.FURSBusinessPremiseRequest furspReq = furs.new FURSBusinessPremiseRequest();
                    furspReq.BusinessPremiseID = Model.getFiscalRegister().BusinessPremiseID;
                    furspReq.TaxNumber = Model.getFiscalRegister().LegalEntityVATNumber;
                    furspReq.ValidityDate = Calendar.getInstance();

                    furs.SendBusinessPremiseRequest(getApplicationContext(), furspReq, Model.getFiscalRegister());
                }

                if (Model.getFiscalRegister() != null &&
                        (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Disabled || TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Disconnected) &&
                        NetCabSettings.getConnectionMode() == 1) {
                    try {
                        TaxiMeterInterface.taxiMeterInterfaceBluetooth();
                    } catch (Exception e){
                        log.error("Could not refresh bluetooth connection", e);
                    }
                }

                if(NetCabSettings.getEnableFiscalOfflineMode()) {
                    offlineFiscalHandler.pushOfflineInvoicesToServer(OfflineFiscalHandler.FISCAL_OFFLINE_INVOICE_LIST);
                    offlineFiscalHandler.pushOfflineInvoicesToServer(OfflineFiscalHandler.FISCAL_OFFLINE_ORDER_FORM_LIST);

                    FiscalRegisterService.FRLastInvoiceAndOrderFormResponse response = frService.sendFRLastInvoiceAndOrderFormRequest(getAndroidId());

                    if (response.InvoiceList != null) {
                        for (int i = 0; i < response.InvoiceList.size(); i++) {
                            Invoice tempInvoice = response.InvoiceList.get(i);

                            Invoice offlineInvoice = new Invoice();
                            offlineInvoice.idInvoice = tempInvoice.idInvoice;
                            offlineInvoice.invoiceNumber = tempInvoice.invoiceNumber;
                            offlineInvoice.invoiceYear = tempInvoice.invoiceYear;
                            offlineInvoice.issueDateTime = tempInvoice.issueDateTime;
                            offlineInvoice.paymentType = tempInvoice.paymentType;

                            offlineFiscalHandler.saveLastServerInvoiceToStorage(offlineInvoice);
                        }
                    }

                    if (Model.getFiscalRegister() != null)
                        offlineFiscalHandler.saveRegisterDataToStorage(response.IDLegalEntity, response.IDBusinessPremise, response.IDRegister, Model.getFiscalRegister().OperatorVATNumber);
                }

                if(NetCabSettings.getEnableLockFiscalManualInput()) {
                    DriverCommunicationProtocolMessage dcpm = new DriverCommunicationProtocolMessage("", "");
                    sendMessageToServer(dcpm.new DCPMRequestFiscalUnlockPassword(getAndroidId()).jsonToSend(), true);
                }

                updateUI();
            }
        } catch (Exception e) {
            e.printStackTrace();
            updateUI();
        }
    }

    @Override
    public void stoppedLocationMonitoring() {
        log.error("LocationMonitoring stopped!");
    }

    public void sendSMSToCallCenter(String message) {
        sendMessageToServer("$J{msg:\"SmsToCallCenter\",imei:\""+getAndroidId()+"\",text:\"" + escapeJsonText(message) + "\"}*", false);
    }

    public void sendSMSToClient(String message) {
        sendMessageToServer("$J{msg:\"SmsToClient\",imei:\""+getAndroidId()+"\",text:\"" + escapeJsonText(message) + "\"}*", false);
    }

    private static String escapeJsonText(String text) {
        if (text == null)
            return null;
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("*", "\\u002a");
    }

    public void sendRequestDriverClientSMSList(int pageSize) {
        DriverCommunicationProtocolMessage dcpm = new DriverCommunicationProtocolMessage("", "");
        sendMessageToServer(dcpm.new DCPMRequestDriverClientSMSList(getAndroidId(), pageSize).jsonToSend(), false);
    }

    public void sendStandLoggedUnitsRequest(long id) {
        DriverCommunicationProtocolMessage dcpm = new DriverCommunicationProtocolMessage("", "");
        sendMessageToServer(dcpm.new DCPMStandLoggedUnitsRequest(getAndroidId(), id).jsonToSend(), false);
    }

    public void sendDestinationTariffRequest() {
        DriverCommunicationProtocolMessage dcpm = new DriverCommunicationProtocolMessage("", "");
        sendMessageToServer(dcpm.new DCPMDestinationTariffRequest(getAndroidId()).jsonToSend(), false);
    }

    /***************************************
     * WAKE UP PHONE
     *****************************************/

    @Override
    public void wakeScreen(boolean bringToFront) {

        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // mId allows you to update the notification later on.
            if(mNotificationManager != null)
                mNotificationManager.notify(mNotificationId, mBuilder.build());

            KeyguardManager m_KeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock m_KeyguardLock = null;
            if (m_KeyguardManager != null)
                m_KeyguardLock = m_KeyguardManager.newKeyguardLock("TAG");
            if (m_KeyguardLock != null)
                m_KeyguardLock.disableKeyguard();

            fullWakeLock.acquire(30000);
            log.info("WakeLock fullWakeLock with bringToFront acquired");

            if(bringToFront) {
                Intent dialogIntent = new Intent(this, AndroidTaxiActivity.class);
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(dialogIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void createWakeLocks() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            fullWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "android.taxi:WakeLock - FULL WAKE LOCK");
            partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "android.taxi:WakeLock - PARTIAL WAKE LOCK");
        }

        log.info("WakeLock fullWakeLock created, partialWakeLock created");

        mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(" ")
                        .setAutoCancel(true);

        Intent notifIntent = new Intent(this, AndroidTaxiActivity.class);
        resultPendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
    }

    private void tryRealeaseWakeLocks() {
        if (fullWakeLock.isHeld())
            fullWakeLock.release();
        if (partialWakeLock.isHeld())
            partialWakeLock.release();
    }

    /***************************************
     * SENDING SMS MESSAGES
     *****************************************/

    @Override
    public void bluetoothCommand(String s) {

    }

    @Override
    public void bluetoothConnectionState(String connectionStatus) {
    }

    @Override
    public void sendSMSMessage(String phoneNumber, String message, int failedSmsId) {
        try {
            smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            sendMessageToServer("$J{msg:\""+ DriverCommunicationProtocolMessage.DCPM_SMS_ON_DEMAND_SENT +"\",idMessage:\"" + failedSmsId + "\", imei:\"" + getAndroidId() + "\"}*", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSendRedrawDriverMapData(DriverCommunicationProtocolMessage.DCPMDriverMapDataResponse driverMapData) {
        if (mClients.size() > 0) {
            try {
                mClients.get(0).send(Message.obtain(null, MSG_REDRAW_DRIVER_INFO_MAP, driverMapData));
            } catch (RemoteException e) {
                mClients.remove(0);
            }
        }
    }

    @Override
    public void sendRequestSMSList() {
        if (mClients.size() > 0) {
            try {
                mClients.get(0).send(Message.obtain(null, MSG_REQUEST_PREDEFINED_SMS));
            } catch (RemoteException e) {
                mClients.remove(0);
            }
        }
    }

    @Override
    public void onDriverClientSMSListResponse(DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse response) {
        if (mClients.size() > 0) {
            try {
                mClients.get(0).send(Message.obtain(null, MSG_REFILL_DRIVER_CLIENT_SMS, response));
            } catch (RemoteException e) {
                mClients.remove(0);
            }
        }
    }

    public static void requestServerLastInvoices(String fiscalLocalServerUrl) {
        new AsyncTask<Object, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    FiscalRegisterService frService = new FiscalRegisterService();
                    FiscalRegisterService.FRLastInvoiceAndOrderFormResponse response = frService.sendFRLastInvoiceAndOrderFormRequest((String)params[0]);
                    for (int i = 0; i < response.InvoiceList.size(); i++) {
                        Invoice tempInvoice = response.InvoiceList.get(i);

                        Invoice offlineInvoice = new Invoice();
                        offlineInvoice.idInvoice = tempInvoice.idInvoice;
                        offlineInvoice.invoiceNumber = tempInvoice.invoiceNumber;
                        offlineInvoice.invoiceYear = tempInvoice.invoiceYear;
                        offlineInvoice.issueDateTime = tempInvoice.issueDateTime;
                        offlineInvoice.paymentType = tempInvoice.paymentType;

                        offlineFiscalHandler.saveLastServerInvoiceToStorage(offlineInvoice);
                    }

                    return true;
                } catch (Exception e){
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
            }
        }.execute(fiscalLocalServerUrl);
    }

    @Override
    public void onStandLoggedUnitsResponse(DriverCommunicationProtocolMessage.DCPMStandLoggedUnitsResponse response) {
        if (mClients.size() > 0) {
            try {
                mClients.get(0).send(Message.obtain(null, MSG_REFILL_STAND_LOGGED_UNITS, response));
            } catch (RemoteException e) {
                mClients.remove(0);
            }
        }
    }

    @Override
    public void onStreetPickupResponse(DriverCommunicationProtocolMessage.DCPMStreetPickupResponse response) {

        if(response.RequestGranted) {
            if (mClients.size() > 0) {
                try {
                    mClients.get(0).send(Message.obtain(null, MSG_STREET_PICKUP_RESPONSE, response));
                } catch (RemoteException e) {
                    mClients.remove(0);
                }
            }
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.unit_request_street_pickup_denied), Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void onPauseResponse(DriverCommunicationProtocolMessage.DCPMPauseResponse response) {
        if(response.RequestGranted) {
            sendStartPause();
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.unit_request_pause_denied), Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void onLogoutResponse(DriverCommunicationProtocolMessage.DCPMLogoutResponse response) {
        if(response.RequestGranted) {
            if (mClients.size() > 0) {
                try {
                    mClients.get(0).send(Message.obtain(null, MSG_LOGOUT_RESPONSE, response));
                } catch (RemoteException e) {
                    mClients.remove(0);
                }
            }
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.unit_request_logout_denied), Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void onStreetPickupMultipleCustomersResponse(DriverCommunicationProtocolMessage.DCPMStreetPickupMultipleCustomersResponse response) {
        if(response.RequestGranted) {

            mSoftwareTaximeter.startTrip();

            if (mClients.size() > 0) {
                try {
                    mClients.get(0).send(Message.obtain(null, MSG_STREET_PICKUP_MULTIPLE_CUSTOMER, response));
                } catch (RemoteException e) {
                    mClients.remove(0);
                }
            }
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> Toast.makeText(getApplicationContext(), "Cant add new street pickup, You cannot pickup that many customers!", Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void onMultipleCustomersEndRideResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersEndRideResponse response) {
        if (mClients.size() > 0) {
            try {
                mClients.get(0).send(Message.obtain(null, MSG_MULTIPLE_CUSTOMER_RIDE_END, response));
            } catch (RemoteException e) {
                mClients.remove(0);
            }
        }
    }

    @Override
    public void onMultipleCustomersNoCustomerResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersNoCustomerResponse response) {
        if (mClients.size() > 0) {
            try {
                mClients.get(0).send(Message.obtain(null, MSG_MULTIPLE_CUSTOMER_NO_CUSTOMER, response));
            } catch (RemoteException e) {
                mClients.remove(0);
            }
        }
    }

    @Override
    public void onMultipleCustomersStartRideResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersStartRideResponse response) {
        if (mClients.size() > 0) {
            try {
                mClients.get(0).send(Message.obtain(null, MSG_MULTIPLE_CUSTOMER_RIDE_START, response));
            } catch (RemoteException e) {
                mClients.remove(0);
            }
        }
    }

    @Override
    public void onMultipleCustomersChangeDestinationResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersChangeDestinationResponse response) {
        if (mClients.size() > 0) {
            try {
                mClients.get(0).send(Message.obtain(null, MSG_MULTIPLE_CUSTOMER_SET_DESTINATION, response));
            } catch (RemoteException e) {
                mClients.remove(0);
            }
        }
    }

    @Override
    public void onZoneInfoResponse(DriverCommunicationProtocolMessage.DCPMZoneInfoResponse response) {
        Log.d(TAG, "onZoneInfoResponse");
    }

    @Override
    public void onDestinationTariffResponse(DriverCommunicationProtocolMessage.DCPMDestinationTariffResponse response) {
        if((lastReportedMeterStatus == SetMeterStatus.MeterStatus.Hired || lastReportedMeterStatus == SetMeterStatus.MeterStatus.HiredManual)) {

            if (mSoftwareTaximeter != null) {
                mSoftwareTaximeter.resumeTrip();
                log.debug("SoftwareTaximeter resumeTrip with tariff " + Model.getTariff().getIdTariff());
            } else {
                log.debug("SoftwareTaximeter startTrip with tariff" + Model.getTariff().getIdTariff());
            }

            if (mClients.size() > 0) {
                try {
                    mClients.get(0).send(Message.obtain(null, MSG_SET_ZONE_DESTINATION_REQUEST, response));
                } catch (RemoteException e) {
                    mClients.remove(0);
                }
            }
        }
    }

    @Override
    public void onInterventionResponse(DriverCommunicationProtocolMessage.DCPMInterventionResponse response) {
        if (response.RequestGranted) {
            if (mClients.size() > 0) {
                try {
                    mClients.get(0).send(Message.obtain(null, MSG_INTERVENTION_RESPONSE, response));
                } catch (RemoteException e) {
                    mClients.remove(0);
                }
            }
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> Toast.makeText(getApplicationContext(), "Intervention request denied", Toast.LENGTH_LONG).show());
        }
    }

    public interface NOTIFICATION_ID {
        int FOREGROUND_SERVICE = 1;
        int MESSAGE_NOTIFICATION = 2;
    }

    ArrayList<Messenger> mClients = new ArrayList<>();
    final Messenger mMessenger = new Messenger(new IncomingHandler());
}
