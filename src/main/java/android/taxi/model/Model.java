/*
 * Holds the app's shared runtime state in static fields: unit and driver state, master id, jobs,
 * scheduled jobs, auctions, drivers, stands, and fiscal and tariff data, so activities, fragments
 * and the service all read one copy. An activity, a fragment and a service register as listeners
 * through the initialize methods. These must run before dispatcher messages arrive, because most
 * handlers call the listeners without checking for null. messageReceived splits incoming
 * dispatcher text into "*"-terminated commands, updates the matching fields and fires callbacks,
 * and it routes JSON driver-protocol messages by their message type. A Handler expires old
 * auctions, a Timer counts elapsed time, and a bit mask ranks the audio sources that may speak.
 */
package android.taxi.model;

import android.app.Service;
import android.os.Handler;
import android.taxi.Target;
import android.taxi.dialog.LastOrdersArrayAdapter;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.IssuerDetails;
import android.taxi.fiscal.Product;
import android.taxi.fiscal.TaxRate;
import android.taxi.protocol.DriverCommunicationProtocol;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.service.NetCabService;
import android.taxi.taxilibrary.Stand;
import android.taxi.util.NetCabSettings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class hold data. This way there is no need to use global variables in Application class or Service
 */
public class Model {
    private static final Logger _log = LoggerFactory.getLogger(Model.class);
    private static final String TAG = "Model";

    /**
     * Callbacks into the registered Service. messageReceived, setDriverState and setUnitId call
     * these, mostly to pass on login and logout events and parsed driver-protocol responses.
     */
    public interface ModelInterfaceService {
        /**
         * Fires when user id is received from dispatcher
         */
        void onUnitId(String unitId);

        /**
         * Fires when user logs in.
         */
        void onDriverLogin();

        /**
         * Fires when user logs in automatically.
         */
        void onDriverRecover();

        /**
         * Fires when user logs out.
         */
        void onDriverLogout();

        /**
         * Fires when SR ($SR) is received.
         */
        void onShiftReportConfirmed();

        /**
         * Sends an SMS message requested by dispatcher
         */
        void sendSMSMessage(String msisdn, String text, int messageId);

        /**
         * For mobile app, when service is started, all predefined sms are retrieved from dispatcher
         */
        void sendRequestSMSList();

        /**
         * When driver map data is received, the driver map is redrawn with new data
         */
        void onSendRedrawDriverMapData(DriverCommunicationProtocolMessage.DCPMDriverMapDataResponse redrawData);

        /**
         * On driver client SMS list response
         */
        void onDriverClientSMSListResponse(DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse smsClientAdapterList);

        /**
         * refresh fiscal register
         */
        void onRefreshFiscalRegister();

        /**
         * On stand logged units response
         */
        void onStandLoggedUnitsResponse(DriverCommunicationProtocolMessage.DCPMStandLoggedUnitsResponse msg);

        /**
         * On check is street pickup response
         */
        void onStreetPickupResponse(DriverCommunicationProtocolMessage.DCPMStreetPickupResponse msg);

        /**
         * On logout response
         */
        void onLogoutResponse(DriverCommunicationProtocolMessage.DCPMLogoutResponse msg);

        /**
         * On pause response
         */
        void onPauseResponse(DriverCommunicationProtocolMessage.DCPMPauseResponse msg);

        /**
         * On check is street pickup multiple customers response
         */
        void onStreetPickupMultipleCustomersResponse(DriverCommunicationProtocolMessage.DCPMStreetPickupMultipleCustomersResponse msg);

        /**
         * On multiple customers start ride response
         */
        void onMultipleCustomersStartRideResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersStartRideResponse msg);

        /**
         * On multiple customers no customer response
         */
        void onMultipleCustomersNoCustomerResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersNoCustomerResponse msg);

        /**
         * On multiple customers end ride response
         */
        void onMultipleCustomersEndRideResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersEndRideResponse msg);

        /**
         * On multiple customers change destination response
         */
        void onMultipleCustomersChangeDestinationResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersChangeDestinationResponse msg);

        /**
         * Zone info response
         */
        void onZoneInfoResponse(DriverCommunicationProtocolMessage.DCPMZoneInfoResponse msg);

        /**
         * Destination tariff info response
         */
        void onDestinationTariffResponse(DriverCommunicationProtocolMessage.DCPMDestinationTariffResponse msg);

        /**
         * Intervention response
         */
        void onInterventionResponse(DriverCommunicationProtocolMessage.DCPMInterventionResponse msg);

        /**
         * Update driver state
         */
        void onDriverStateChanged();
    }

    /**
     * Callbacks into the registered activity. messageReceived returns early while this listener is
     * unset, but addMyJob, addAuction, removeAuction, setMasterId and the dispatching methods call
     * it directly.
     */
    public interface ModelInterface {
        /**
         * Shows no master present warning.
         */
        void noMasterPresent();

        /**
         * Worker has received a new job call.
         */
        void onNewJobReceived();

        /**
         * UI is updated when master is found or disappears.
         */
        void updateUI();

        /**
         * New auction has been received
         */
        void newAuctionPending();

        /**
         * Auction with specific id has been removed
         */
        void auctionRemoved(long id);

        /**
         * Unit is in auction mode (also called dispatching).
         */
        void unitDispatching(String idTarget, Date auctionTimeStarted, int dispatchType);

        /**
         * Un-auctioning unit.
         */
        void unitStoppedDispatching();

        /**
         * If payment is in process denies incoming call.
         */
        void denyTargetIfPaymentIsInProcess();

        /**
         * Sends log to drop box
         */
        void onSendLogToDropBox(String[] files);

        /**
         * Fires when send log to drop fails
         */
        void onSendLogFailed();

        /**
         * On alarm received
         */
        void onAlarmReceived();

        /**
         * On alarm handled
         */
        void onAlarmHandled();

        /**
         * On job list updated
         */
        void onJobListUpdated();

        /**
         * When panic button is triggered
         * */
        void onPanicOn();

        /**
         * When panic button is returned to normal
         * */
        void onPanicOff();

        /**
         * On fuel type list refresh
         */
        void onFuelTypesRefresh();
    }

    /**
     * Callback into the call-center fragment. Most call sites check it for null first; the "$BS"
     * handler calls it inside a try block that catches every exception.
     */
    public interface ModelMobileCallCenterInterface {
        /**
         * Fires when incoming scheduled jobs should be refreshed
         */
        void onScheduledJobs();
    }

    /**
     * Set by initialize; stays null until an activity that implements ModelInterface registers.
     */
    private static ModelInterface _listener;
    /**
     * Set by initializeServiceConn. setUnitId and messageReceived use it, and setDriverState calls
     * it without a null check, so the service must register before driver states change.
     */
    private static ModelInterfaceService _listenerService;
    /**
     * Set by initializeMobileCallCenter; stays null on devices where no call-center fragment
     * registers.
     */
    private static ModelMobileCallCenterInterface _listenerMCC;

    // Worker states
    private static UnitState unitState = UnitState.Slave;
    /**
     * Changed through setDriverState, which notifies the service on every real change.
     */
    private static DriverState dState = DriverState.Unavailable;
    private static DriverRequestedState dRequestedState = DriverRequestedState.Active;
    public static int LastDriverRequestedState = 0;
    private static UpdateState uState = UpdateState.Current;
    private static ConnectionState connectionState = ConnectionState.Disconnected;
    /**
     * Filled from the "$ZI" and "$Z" login commands and cleared to "" by "$X", so an empty value
     * follows a logout.
     */
    private static String unitId = "";
    /**
     * Set to null when a "$BF" command contains "-", which setMasterId reports as no master
     * present.
     */
    private static String masterId = "";
    /**
     * Written by panicTrigger; the "$BP" alarm handler sets it to true.
     */
    private static boolean panicMode = false;

    public static String imei = "";

    // Unit id from fiscal login
    public static String unitIdFiscalLogin = "";

    /**
     * -1 until a system-state protocol message supplies the count of active units.
     */
    private static int systemActiveUnits = -1;

    /**
     * Distinct first fields of the last string given to setZoneNames; getZoneNames returns this
     * list itself.
     */
    private static List<String> zoneNames = new ArrayList<>();
    public static boolean releaseAnnouncedZone = false;

    //Scheduled jobs for mobile only. Scheduled jobs, are shown and updated independently from myJobs that are show in menu orders(Moje vožnje)
    private static List<Target> scheduledJobs = new ArrayList<>();

    // Jobs. Jobs, that are scheduled and manually sent from dispatcher. Show in "Orders with end time"(Moje vožnje by time)
    private static List<Target> myJobs = new ArrayList<>();

    // List of drivers that user of MCC can manage and assign orders to
    public static List<Driver> drivers = new ArrayList<Driver>();
    // List of incoming live auctions
    public static List<Auction> auctions = new ArrayList<>();

    /**
     * Built at class load with the no-argument constructor, so it posts to the Looper of the
     * thread that first loads Model, and auctionRunnable runs on that thread.
     */
    private static Handler auctionHandler = new Handler();
    /**
     * Delay in milliseconds between two passes of the auction expiry loop.
     */
    private static final long AUCTION_CHECK_TIME = 1000;//1 second

    /**
     * Auction expiry loop. Each pass removes at most one auction older than 30 000 ms, then runs
     * again one second later, so three stale auctions are cleared over three passes. Returning
     * right after a removal also stops the for-each loop from continuing over a list that
     * removeAuction has just changed. When nothing has expired, it reposts only while auctions
     * remain; addAuction starts it again when the first auction arrives.
     */
    private static Runnable auctionRunnable = new Runnable() {

        @Override
        public void run() {
            // When several customers per vehicle are enabled, the loop stops without rescheduling,
            // so auctions are left to "$LE" and explicit removal.
            if (NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                return;
            }
            _log.debug("Auction life check.");
            // Checks if auction 30 seconds old
            for (Auction a : Model.auctions) {
                // Age is now minus the start time in milliseconds. For example, an auction started
                // at 10 000 is removed at 40 001 (age 30 001) but kept at 40 000 (age 30 000, not
                // greater).
                if ((new Date(System.currentTimeMillis()).getTime() - a.getTimeStarted()) > 30000) {
                    Model.removeAuction(a.getId());
                    // Removing pending callbacks before posting keeps exactly one run queued, even
                    // if addAuction has posted one too.
                    auctionHandler.removeCallbacks(auctionRunnable);
                    auctionHandler.postDelayed(auctionRunnable, AUCTION_CHECK_TIME);
                    return;
                }
            }
            auctionHandler.removeCallbacks(auctionRunnable);
            if (Model.auctions.size() > 0) {
                auctionHandler.postDelayed(auctionRunnable, AUCTION_CHECK_TIME);
            }
            //else restart the auction after new auction has been added
        }
    };

    /**
     * Null until setAllDispatchTimes stores a list; code in this class does not read it.
     */
    public static ArrayList<Integer> _allDispatchTimes = null;

    /**
     * Milliseconds counted by timerAsc. It is written on the Timer's thread and read by getTime,
     * and stopTimer sets it back to 0.
     */
    private static long time = 0;
    private static Timer timerAsc;
    /**
     * -1 means not set. setTargetReceivedAtTime and getTargetReceivedAtTime fill it lazily, and
     * resetTargetReceivedAtTime and the removal of the last job clear it.
     */
    private static long targetReceivedAt = -1;
    /**
     * One-slot message handoff: setMessage fills it and getMessage empties it.
     */
    private static String message;
    private static boolean messagePending = false;

    /**
     * The most recently parsed target. Job commands and the at-location protocol state overwrite
     * it.
     */
    private static Target target;
    private static int volume;

    public static int[] auctionTime = {0, 1, 2, 3, 4, 5, 7, 10, 15, 20, 60};

    /**
     * Per-status flags read by hasJobTimeEventHappened and written by setJobsTimeEvent; overdue
     * jobs have no flag.
     */
    private static boolean greenJobPending = false;
    private static boolean redJobPending = false;
    /**
     * One bit per audio source so the mask can hold several at once. canSpeak ranks GSM above SOS,
     * SOS above SIP, and SIP above IMR.
     */
    public static final int VOICE_PRIORITY_GSM = 1;
    public static final int VOICE_PRIORITY_SOS = 1 << 1;
    public static final int VOICE_PRIORITY_SIP = 1 << 2;
    public static final int VOICE_PRIORITY_IMR = 1 << 3;
    /**
     * Starts with only the IMR bit set, so IMR may speak until another source claims the line
     * through hasVoicePriority.
     */
    private static int voicePriority = VOICE_PRIORITY_IMR;

    public static final int ACTION_SOS_ON = 0;
    public static final int ACTION_SOS_OFF = 1;


    /**
     * True while an alarm received through "$BP" has not yet been reported as handled; the empty
     * "$BP" command clears it.
     */
    public static boolean IMRSOSActive = false;

    /**
     * Starts as an empty array rather than null, so getFuelTypes can be iterated before any fuel
     * list arrives.
     */
    private static FuelType[] fuelTypes = new FuelType[0];

    public static boolean imrMuted = false;
    public static boolean sipMuted = false;

    /**
     * Public field that setFiscalUnlockPassword overwrites; nothing else in this class reads it.
     */
    public static String fiscalUnlockPassword = "";
    public static boolean invoiceDialogOpenedWithPassword = false;

    /**
     * Set from the payment-gateway protocol message through setIPayGatewayCode.
     */
    public static String iPayGatewayCode;

    public static Target currentTarget;
    public static LastOrdersArrayAdapter lastOrdersArray;
    /**
     * Replaced by each zone-info response and de-duplicated by name in place; null until the first
     * response.
     */
    public static List<ZoneStatus> ZoneInfoList;

    /**
     * Stand list parsed from the "StandList" JSON command; setStands swaps the whole list under
     * standLock.
     */
    private static ArrayList<Stand> mStandList = new ArrayList<>();
    /**
     * Guards only the swap and read of the mStandList reference. Callers of getStands receive the
     * list object itself.
     */
    private static final Object standLock = new Object();

    /**
     * Public flag that the stand-list parser sets to false when parsing fails; a successful parse
     * leaves it unchanged.
     */
    public static boolean StandsRequested = false;

    /**
     * Modes passed to startDispatchingRoutine. In DISPATCHING_MANUAL_JOB the target id sent to the
     * listener is replaced by "".
     */
    public static final int DISPATCHING_HANDLE_CALL = 0;
    public static final int DISPATCHING_MANUAL_JOB = 1;
    public static final int DISPATCHING_EDIT_JOB = 2;

    /**
     * Job time statuses understood by hasJobTimeEventHappened and setJobsTimeEvent. JOB_OVERDUE is
     * accepted but stores nothing.
     */
    public static final int JOB_GREEN = 0;
    public static final int JOB_RED = 1;
    public static final int JOB_OVERDUE = 2;

    /**
     * Public list shared as is; this class never adds to it or reads it.
     */
    public static ArrayList<String> UnreadMessages = new ArrayList<>();

    /**
     * Dispatching temporarily replaces Master or Slave. startDispatchingRoutine saves the prior
     * value and stopDispatching restores it.
     */
    public enum UnitState {
        Master, Dispatching, Slave
    }

    public enum UpdateState {
        Current, Downloading, Ready
    }

    public enum DriverRequestedState {
        Active, OnPause
    }

    /**
     * setDriverState reports each change to the service. Unavailable also asks the call-center
     * fragment to refresh its scheduled jobs.
     */
    public enum DriverState {
        Unavailable, LoggedOut, Available, TargetPending, DrivingToTarget, Driving
    }

    /**
     * Type of the connectionState field; no method in this class changes that field.
     */
    public enum ConnectionState {
        /**
         * Undefined state.
         */
        Disconnected,

        /**
         * Connecting to worker page.
         */
        Connecting,

        /**
         * On worker page.
         */
        Connected
    }

    /**
     * Registers the activity as the ModelInterface listener. If the activity does not implement
     * the interface, the cast fails and a new ClassCastException naming the activity is thrown.
     */
    public static void initialize(AppCompatActivity activity) {
        try {
            _listener = (ModelInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ModelInterface");
        }
    }

    /**
     * Registers the call-center fragment. On a failed cast, the rethrown message is built from the
     * caught exception's text, not from the fragment.
     */
    public static void initializeMobileCallCenter(Fragment fragment) {
        try {
            _listenerMCC = (ModelMobileCallCenterInterface) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(e.toString() + " must implement ModelMobileCallCenterInterface");
        }
    }

    /**
     * Initialize model
     *
     * @param activity Initializing service
     */
    public static void initializeServiceConn(Service activity) {
        // Registers the service; the first dispatcher messages need it, because the login, logout
        // and driver-state paths call it without checking for null.
        try {
            _listenerService = (ModelInterfaceService) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(e.toString() + " must implement ModelInterfaceService");
        }
    }

    /**
     * Returns -1 until a system-state message has arrived.
     */
    public static int getSystemActiveUnits() {
        return systemActiveUnits;
    }

    /**
     * Parses "||"-separated entries, keeps the part before the first "&&" of each, and drops
     * repeats in first-seen order. For example, "A&&1||B&&2||A&&3" gives [A, B]. The list is
     * cleared first, so earlier names are lost, and an empty input leaves a single "" entry.
     */
    public static void setZoneNames(String zoneValues) {
        zoneNames.clear();
        String[] zones = zoneValues.split("\\|\\|");
        for (String entry : zones) {
            String[] val = entry.split("&&");
            boolean exists = false;
            for (String z : zoneNames) {
                if (z.equals(val[0])) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                zoneNames.add(val[0]);
            }
        }
    }

    /**
     * Returns the live list, so a later setZoneNames call changes what callers hold.
     */
    public static List<String> getZoneNames() {
        return zoneNames;
    }

    /**
     * Updates scheduled jobs, keeping the played alarms of jobs that were already known
     */
    private static void updateScheduledJobs(List<Target> targets) {
        // Each incoming job starts with zero played alarms, and then takes the count from the old
        // entry with the same id. Alarms already played for a job that is sent again are not
        // repeated, and new ids start from zero. The new list then replaces the old one as a
        // whole.
        for (int i = 0; i < targets.size(); i++) {
            Target t = targets.get(i);
            // deafult playedAlarms - when scheduled job is first received or new one without playedAlarms:
            t.setPlayedAlarms(0);
            // check if scheduled job exists in scheduledJobs list and set playedAlarms from previous:
            for (int j = 0; j < scheduledJobs.size(); j++) {
                // Linear search by id string; with n new and m old jobs this costs up to n·m
                // comparisons.
                Target currentScheduledJob = scheduledJobs.get(j);
                if (currentScheduledJob.getIdTarget().equals(t.getIdTarget())) {
                    // set mark previously:
                    t.setPlayedAlarms(currentScheduledJob.getPlayedAlarms());
                    break;
                }
            }
        }

        // update list scheduledJobs:
        scheduledJobs = targets;
    }

    /**
     * Returns scheduled jobs for mobile phone only
     *
     * @return scheduled jobs list
     */
    public static synchronized List<Target> getScheduledJobs() {
        // Returns the list itself; the next "$BS" command replaces it with a new object rather
        // than changing this one.
        return scheduledJobs;
    }

    /**
     * Get all scheduled jobs
     *
     * @param position Position of scheduled jobs
     * @return scheduled job to edit
     */
    public static synchronized Target getScheduledJobsAtPosition(int position) {
        // Only a NullPointerException becomes null here. A position outside the list still throws
        // IndexOutOfBoundsException to the caller.
        try {
            return scheduledJobs.get(position);
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Get scheduled jobs count
     */
    public static int getScheduledJobsCount() {
        // Locks on the list object currently referenced, which is the same monitor the "$BS"
        // handler holds while it builds and swaps in a new list.
        synchronized (scheduledJobs) {
            return scheduledJobs != null ? scheduledJobs.size() : 0;
        }
    }

    /**
     * Add my job in worker's job list and update the job list view
     */
    public static void addMyJob(Target target, int dispatchType) {
        // A non-negative dispatchType is used as a list index and overwrites that slot. insertJobs
        // passes each job's position and the at-location handler passes 0, and an index outside
        // the list throws IndexOutOfBoundsException. -1 means add the job, or replace the existing
        // job with the same id.
        if (dispatchType != -1) {
            //update
            myJobs.set(dispatchType, target);
        } else {
            //add target
            boolean needsToBeAdded = true;
            // Replacing by id keeps the job's place in the list, so a resent job does not move to
            // the end.
            if (myJobs.size() > 0) {
                for (int i = 0; i < myJobs.size(); i++) {
                    Target t = myJobs.get(i);
                    if (!t.getIdTarget().equals(target.getIdTarget())) {
                        continue;
                    }
                    // Same target already in list: replace it and keep its played alarms
                    target.setPlayedAlarms(t.getPlayedAlarms());
                    myJobs.set(i, target);
                    needsToBeAdded = false;
                    break;
                }
            }
            // Reached when no existing job has the same id; the new job is appended at the end.
            if (needsToBeAdded) {
                myJobs.add(target);
            }
        }

        // update view
        _listener.onJobListUpdated();
    }

    /**
     * Delete my job from worker's job list
     */
    private static void deleteMyJob(String idTarget) {
        // With no jobs the list is reset. Otherwise only the first job with that id is removed, and
        // removing the last job resets the received-at time.
        if (myJobs.size() > 0) {
            // Stops after the first match, so any later jobs with the same id stay in the list.
            for (int i = 0; i < myJobs.size(); i++) {
                if (myJobs.get(i).getIdTarget().equals(idTarget)) {
                    myJobs.remove(i);
                    // After the last job is gone, the received-at time is cleared, so the next job
                    // stamps a fresh time.
                    if (myJobs.size() < 1) {
                        resetTargetReceivedAtTime();
                    }
                    break;
                }
            }
        } else {
            // The list was already empty; a fresh list is assigned in its place.
            myJobs = new ArrayList<>();
        }
    }

    /**
     * Get my job at specific position
     *
     * @param position Position of the job
     * @return Target at position
     */
    public static Target getMyJobsAtPosition(int position) {
        // Returns null for an empty list and for any position outside the list. For example, with
        // two jobs, position 5 gives null instead of throwing.
        if (getMyJobsCount() == 0) {
            return null;
        }
        try {
            return myJobs.get(position);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Get my job with specific id
     *
     * @return Target with the id, or null
     */
    public static Target myJobWithIdExists(String id) {
        // Despite its name, it returns the first job whose id equals the argument, or null if
        // there is none.
        if (getMyJobsCount() == 0) {
            return null;
        }

        for (Target t : myJobs) {
            if (t.getIdTarget().equals(id)) {
                return t;
            }
        }

        return null;
    }

    /*
     * Get my jobs count
     */
    public static int getMyJobsCount() {
        // Guards against a null list; the shown code never assigns null, so in practice this is
        // the list size.
        return myJobs != null ? myJobs.size() : 0;
    }


    /**
     * Each "||"-separated record has six "&&" fields. Field 0 and field 4 are integers or "-",
     * which becomes -1, and field 3 is true only when it is "1". For example, "12&&a&&b&&1&&-&&c"
     * gives new Driver("a", "b", 12, true, "c", -1). A short or non-numeric record throws before
     * the assignment at the end, so drivers keeps its old value.
     */
    public static synchronized void updateDriverList(String response) {
        ArrayList<Driver> drvs = new ArrayList<>();
        String[] driversTmp = response.split("\\|\\|");
        for (String val : driversTmp) {
            String[] tmp = val.split("&&");
            Driver d;
            if (tmp[0].equals("-")) {
                if (tmp[4].equals("-")) {
                    d = new Driver(tmp[1], tmp[2], -1, tmp[3].equals("1"), tmp[5], -1);
                } else {
                    d = new Driver(tmp[1], tmp[2], -1, tmp[3].equals("1"), tmp[5], Integer.parseInt(tmp[4]));
                }
            } else {
                if (tmp[4].equals("-")) {
                    d = new Driver(tmp[1], tmp[2], Integer.parseInt(tmp[0]), tmp[3].equals("1"), tmp[5], -1);
                } else {
                    d = new Driver(tmp[1], tmp[2], Integer.parseInt(tmp[0]), tmp[3].equals("1"), tmp[5], Integer.parseInt(tmp[4]));
                }
            }
            drvs.add(d);
        }

        //If (old)driver that we have in our list is still in the list we got from dispatcher (newly updated driver list), then set his alarm to driver object (from newly updated driver list).
        for (Driver d : drvs) {
            for (Driver oldDriver : drivers) {
                if (oldDriver.getUnitId() == d.getUnitId()) {
                    d.setAlarm(oldDriver.getAlarm());
                }
            }
        }
        // The whole list is swapped in one step, so readers see either the old list or the new
        // one.
        drivers = drvs;
    }

    /**
     * Add driver alarm
     *
     * @param mode Unit ids of drivers with alarm, separated by "||"
     */
    private static void addDriverAlarm(String mode) {
        // Ids are separated by "||", and a non-numeric id throws NumberFormatException. All
        // alarms are cleared first, then each listed driver gets its alarm set.
        clearDriverAlarm();
        // For example, "3||7" leaves alarms on units 3 and 7 only. An id with no matching driver
        // is skipped without error.
        for (String s : mode.split("\\|\\|")) {
            for (Driver d : drivers) {
                if (d.getUnitId() == Integer.parseInt(s)) {
                    d.setAlarm(true);
                    break;
                }
            }
        }
    }

    /**
     * Clear driver alarm
     */
    private static void clearDriverAlarm() {
        // Clears the flag of every known driver; addDriverAlarm calls this first, so each "$BP"
        // list fully replaces the alarm set.
        for (Driver d : drivers) {
            if (d.getAlarm()) {
                d.setAlarm(false);
            }
        }
    }

    /**
     * Add an auction into current's worker's list
     */
    private static void addAuction(Auction auction) {
        // Auctions are unique by id, so a repeated "$LI" for a known auction neither adds an entry
        // nor notifies the UI.
        boolean insert = true;
        // Checks if auction items contain new auction item
        for (Auction a : auctions) {
            _log.debug("addAuction auction list contains " + a.getId());
            if ((a.getId() == auction.getId())) {
                insert = false;
                break;
            }
        }
        // Insert and update UI
        if (insert) {
            _log.info("Added auction " + auction.getId());
            auctions.add(auction);
            // Start business logic
            if (auctions.size() == 1) {
                auctionHandler.removeCallbacks(auctionRunnable);
                auctionHandler.postDelayed(auctionRunnable, AUCTION_CHECK_TIME);
            }

            // Update UI
            _listener.newAuctionPending();
        }
    }

    /**
     * Remove an auction from worker's list
     */
    public static void removeAuction(long id) {
        // Finds the auction first and removes it after the loop, so the list is not changed while
        // it is iterated. Unknown ids do nothing, and any exception is logged rather than thrown.
        // The expiry loop is cancelled once the list is empty.
        _log.info("Removing auction with id" + id);
        try {
            Auction toRemove = null;
            for (Auction a : auctions) {
                if (a.getId() == id) {
                    toRemove = a;
                    break;
                }
            }
            if (toRemove != null) {
                _log.info("Removed auction " + toRemove.getId());
                auctions.remove(toRemove);
                _listener.auctionRemoved(id);
                if (auctions.size() == 0) {
                    auctionHandler.removeCallbacks(auctionRunnable);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            _log.error("removeAuction exception", e);
        }
    }

    /**
     * Get an auction from worker's list
     *
     * @param id Id of auction to get
     * @return Auction
     */
    public static Auction getAuction(long id) {
        // Linear lookup by id that returns null when the id is absent or when iteration throws.
        _log.info("Getting auction with id" + id);
        try {
            Auction result = null;
            for (Auction a : auctions) {
                if (a.getId() == id) {
                    result = a;
                    _log.info("Got auction " + result.getId());
                    break;
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            _log.error("getAuction exception", e);
            return null;
        }
    }

    /**
     * Stores the reference as given; a later change to that list is visible here.
     */
    public static void setAllDispatchTimes(ArrayList<Integer> times) {
        _allDispatchTimes = times;
    }


    /**
     * Start a counter that updates each second
     */
    public static void startTimerAsc() {
        // Does nothing if the timer is already running. The first tick runs with no delay and then
        // one runs every 1000 ms, so time is 1000 right after starting and goes up by 1000 each
        // second after that.
        if (timerAsc == null) {
            timerAsc = new Timer();
            timerAsc.schedule(new TimerTask() {
                @Override
                public void run() {
                    time += 1000;
                }
            }, 0, 1000);
        }
    }

    public static void stopTimer() {
        // Cancels the timer and sets the count back to 0; if no timer exists, the count is left
        // unchanged.
        if (timerAsc != null) {
            timerAsc.cancel();
            timerAsc = null;
            time = 0;
        }
    }

    /**
     * Milliseconds counted since startTimerAsc, in whole steps of 1000.
     */
    public static long getTime() {
        return time;
    }

    /**
     * Stamps only while the value is unset. Later calls keep the earliest time until
     * resetTargetReceivedAtTime or the removal of the last job clears it.
     */
    public static void setTargetReceivedAtTime() {
        if (targetReceivedAt < 0) {
            targetReceivedAt = System.currentTimeMillis();
        }
    }

    /**
     * Reading also stamps, so the first read after a reset returns the current time and fixes it
     * from then on.
     */
    public static long getTargetReceivedAtTime() {
        if (targetReceivedAt == -1) {
            targetReceivedAt = System.currentTimeMillis();
        }
        return targetReceivedAt;
    }

    public static void resetTargetReceivedAtTime() {
        targetReceivedAt = -1;
    }

    /**
     * Whether a message is pending
     */
    public static boolean getMessagePending() {
        // True between setMessage and the next getMessage.
        return messagePending;
    }

    /**
     * Consumes the message: it returns the stored text and clears both the text and the pending
     * flag, so a second call returns null.
     */
    public static String getMessage() {
        Log.d(TAG, "getMessage()");
        messagePending = false;
        String msg = message;
        message = null;
        return msg;
    }

    /**
     * Overwrites any message that has not been read yet; only the latest message is kept.
     */
    public static void setMessage(String msg) {
        Log.d(TAG, "setMessage(" + msg + ")");
        message = msg;
        messagePending = true;
    }

    public static DriverState getDriverState() {
        return dState;
    }

    /**
     * Callbacks fire only when the state really changes; setting the same state twice notifies
     * once. The service listener must already be registered.
     */
    public static void setDriverState(DriverState state) {
        if (dState != state) {
            dState = state;
            _listenerService.onDriverStateChanged();

            if (state == DriverState.Unavailable) {
                if (_listenerMCC != null) {
                    _listenerMCC.onScheduledJobs();
                }
            }
        }
    }

    public static DriverRequestedState getDriverRequestedState() {
        return dRequestedState;
    }

    /**
     * Stores the requested state and sends no notification.
     */
    public static void setDriverRequestedState(DriverRequestedState state) {
        if (dRequestedState != state) {
            dRequestedState = state;
        }
    }

    public static Target getTarget() {
        return target;
    }

    public static void setTarget(Target targ) {
        target = targ;
    }

    public static int getVolume() {
        return volume;
    }

    public static void setVolume(int vol) {
        volume = vol;
    }

    /**
     * Returns at once until initialize has set the activity listener. The data is split on "*" and
     * each piece is checked against every command in turn, so one piece can match several
     * branches. For example, "$ZI42*$X*" gives "$ZI42*", which recovers unit 42, and "$X*", which
     * logs out.
     */
    public static void messageReceived(String data) {
        if (_listener == null) {
            return;
        }
        // Parse Data
        String[] splittedMsg = data.split("\\*");

        for (String s : splittedMsg) {
            // Puts back the "*" that split removed, so each piece ends in "*" and the length-1
            // substrings below cut off exactly that character.
            s += "*";
            if (s.contains("$Z") && s.contains("*")) {
                //ZI - Driver recovered
                if (s.contains("$ZI") && s.contains("*")) {
                    // Drops the three-character prefix and the trailing "*". For example, "$ZI42*"
                    // gives unit id "42".
                    unitId = s.substring(3, s.length() - 1);
                    _listenerService.onUnitId(unitId);
                    _listenerService.onDriverRecover();
                    setUnitIdFiscalLogin(unitId);
                    // A background thread waits one second, then asks the service to refresh the
                    // fiscal register and, when SMS to the call center is enabled, to request the
                    // SMS list. An interrupt only cuts the wait short.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                //Wait for 1 sec. and then try refreshing fiscal register
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            _listenerService.onRefreshFiscalRegister();
                            if (NetCabSettings.getEnableSmsToCallCenter()) {
                                _listenerService.sendRequestSMSList();
                            }
                        }
                    }.start();
                }
                //ZD is ignored, any other Z is driver login
                else if (!(s.contains("$ZD") && s.contains("*"))) {
                    // Any other "$Z" command except "$ZD" is a fresh login. For example, "$Z42*"
                    // gives unit id "42", and then the same fiscal refresh runs without the delay.
                    unitId = s.substring(2, s.length() - 1);
                    _listenerService.onUnitId(unitId);
                    _listenerService.onDriverLogin();
                    setUnitIdFiscalLogin(unitId);
                    new Thread() {
                        @Override
                        public void run() {
                            _listenerService.onRefreshFiscalRegister();
                            if (NetCabSettings.getEnableSmsToCallCenter()) {
                                _listenerService.sendRequestSMSList();
                            }
                        }
                    }.start();
                }
            }

            //Driver logout
            if (s.contains("$X") && s.contains("*")) {
                // The service is notified before unitId is cleared, so during the callback
                // getUnitId still returns the old id.
                _listenerService.onDriverLogout();
                unitId = "";
            }

            //Driver has SOS mode
            if (s.contains("$SO") && s.contains("*")) {
                // Reads the character right after "$SO": '1' turns panic on, '2' turns it off, and
                // anything else is ignored. For example, "$SO1*" calls onPanicOn.
                switch (s.charAt(s.indexOf("$SO") + 3)) {
                    case '1':
                        _listener.onPanicOn();
                        break;
                    case '2':
                        _listener.onPanicOff();
                        break;
                    default:
                        break;
                }

            }

            //Target has been canceled
            if (s.contains("$V") && s.contains("*") && s.length() > 3) {
                // Removes the job whose id lies between the two-character prefix and the "*". For
                // example, "$V123*" removes job "123". The length check skips "$V*", which carries
                // no id.
                deleteMyJob(s.substring(2, s.indexOf("*")));
            }

            //New target has arrived
            if (s.contains("$Y") && s.contains("*") && s.length() > 20) {
                // If POS app is opened, deny incoming job
                if (NetCabService.mPosAppIsOpened) {
                    // While the payment app is open, the job is refused through the listener and
                    // is neither stored nor set as the target.
                    _listener.denyTargetIfPaymentIsInProcess();
                } else {
                    // The state changes before the job is parsed, so the service hears
                    // TargetPending before onNewJobReceived fires.
                    setDriverState(DriverState.TargetPending);
                    // "#NL" markers become line breaks before Target parses the payload.
                    String msg = s.substring(2, s.indexOf("*")).replace("#NL", "\n");
                    target = new Target(msg);
                    addMyJob(target, -1);

                    _listener.onNewJobReceived();
                }
            }

            //Assigned target. Add job to list of my jobs, but don't add incoming call "pop-up"
            if (s.contains("$RC") && s.contains("*")) {
                // The payload is taken from index 7 of the piece. Unlike "$Y", the driver state is
                // not changed and onNewJobReceived is not fired.
                String msg = s.substring(7, s.indexOf("*")).replace("#NL", "\n");
                target = new Target(msg);
                addMyJob(target, -1);
            }

            // parse stand list
            if (s.startsWith("$") && s.contains("StandList") && s.endsWith("*")) {
                // Strips every "$" and "*" in the piece, including any inside values, then reads
                // the "StandList" array and parses each element into a Stand with Gson. Any
                // failure is caught, and only StandsRequested is cleared.
                try {
                    ArrayList<Stand> lstStand = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(s.replace("$", "").replace("*", ""));
                    //{"StandList":["e"]}
                    JSONArray jArray = jsonObject.getJSONArray("StandList");
                    for (int i = 0; i < jArray.length(); i++) {
                        String s1 = jArray.optString(i);
                        Stand t1 = new Gson().fromJson(s1, Stand.class);
                        lstStand.add(t1);
                    }

                    // On success the new list replaces the old one under standLock, and
                    // StandsRequested is left as it was.
                    setStands(lstStand);
                } catch (Exception e) {
                    e.printStackTrace();
                    StandsRequested = false;
                }

            }

            // Shift Report confirmation - aka SR$
            if (s.contains("$SR") && s.contains("*")) {
                // Matches "$SR" anywhere in the piece and forwards the confirmation to the
                // service.
                _listenerService.onShiftReportConfirmed();
            }

            //New auction
            if (s.contains("$LI") && s.contains("*")) {
                Log.d(TAG, "$LI received");
                String[] test;
                String dataFormated;
                try {
                    // Fields are "||"-separated after the three-character prefix. Fields 0, 5, 6,
                    // 7, 2 and 1, plus field 8 as a long, are always passed in that order. The
                    // field count then picks the constructor for optional trailing fields, with -1
                    // and "" as defaults. For example, 11 fields pass field 10 as an int, then -1
                    // and "".
                    dataFormated = s.substring(3, s.length() - 1).replace("#NL", "\n");
                    test = dataFormated.split("\\|\\|");

                    // Nine fields is the shortest form that is handled; the extra fields start at
                    // index 9.
                    if (test.length == 9) {
                        addAuction(
                                new Auction(test[0], test[5],
                                        test[6], test[7],
                                        test[2], test[1],
                                        Long.parseLong(test[8]),
                                        null, -1, -1, ""));
                    } else if (test.length == 10) {
                        addAuction(
                                new Auction(test[0], test[5],
                                        test[6], test[7],
                                        test[2], test[1],
                                        Long.parseLong(test[8]),
                                        test[9], -1, -1, ""));
                    } else if (test.length == 11) {
                        addAuction(
                                new Auction(test[0], test[5],
                                        test[6], test[7],
                                        test[2], test[1],
                                        Long.parseLong(test[8]),
                                        test[9], Integer.parseInt(test[10]), -1, ""));
                    } else if (test.length == 12) {
                        addAuction(
                                new Auction(test[0], test[5],
                                        test[6], test[7],
                                        test[2], test[1],
                                        Long.parseLong(test[8]),
                                        test[9], Integer.parseInt(test[10]), Integer.parseInt(test[11]), ""));
                    } else if (test.length == 13) {
                        addAuction(
                                new Auction(test[0], test[5],
                                        test[6], test[7],
                                        test[2], test[1],
                                        Long.parseLong(test[8]),
                                        test[9], Integer.parseInt(test[10]), Integer.parseInt(test[11]), test[12]));
                    } else if (test.length == 14) {
                        addAuction(
                                new Auction(test[0], test[5],
                                        test[6], test[7],
                                        test[2], test[1],
                                        Long.parseLong(test[8]),
                                        test[9], Integer.parseInt(test[10]), Integer.parseInt(test[11]), test[12], test[13]));
                    } else {
                        // Reached for fewer than nine fields or for fifteen or more. It reads up
                        // to field 14, so shorter payloads throw and the catch below drops the
                        // auction.
                        addAuction(
                                new Auction(test[0], test[5],
                                        test[6], test[7],
                                        test[2], test[1],
                                        Long.parseLong(test[8]),
                                        test[9], Integer.parseInt(test[10]), Integer.parseInt(test[11]), test[12], test[13], test[14]));
                    }
                } catch (Exception e) {
                    // Any parse failure, such as a non-numeric id, is printed and the auction is
                    // skipped without other effect.
                    e.printStackTrace();
                }
            }

            //New auction with predefined target
            if (s.contains("$LA") && s.contains("*") && s.length() > 4) {
                // The job payload starts after "$LA". It is stored in my jobs like "$RC", without
                // the incoming-job pop-up. "$LA*" alone (an auction won) carries no job.
                String msg = s.substring(3, s.indexOf("*")).replace("#NL", "\n");
                target = new Target(msg);
                addMyJob(target, -1);
            }

            //Auction has ended
            if (s.contains("$LE") && s.contains("*")) {
                Log.d(TAG, "$LE " + s);
                try {
                    // The auction id is the text between "$LE" and "*". For example, "$LE55*"
                    // removes auction 55; a non-numeric id is only logged.
                    long _id = Long.parseLong(s.substring(3, s.length() - 1));
                    Log.d(TAG, "Parsed id " + _id);
                    removeAuction(_id);
                } catch (Exception e) {
                    Log.d(TAG, "parse error");
                }
            }

            //Scheduled jobs
            if (s.contains("$BS") && s.contains("*")) {
                try {
                    // Each "||" record has eight "&&" fields, passed to setIdTarget,
                    // setPhoneNumber, setAddress, setUnitId, setPreorder, setDispatcher, setRemark
                    // and setStatus, the last as an int. The list is built apart and swapped in at
                    // the end, so a malformed record leaves the previous list in place.
                    synchronized (scheduledJobs) {
                        List<Target> scheduledJobsTmp = new ArrayList<>();
                        String dataFormated = s.substring(3, s.length() - 1).replace("#NL", "\n");
                        String[] test1 = dataFormated.split("\\|\\|");
                        for (String aTest1 : test1) {
                            // Empty records are skipped, so "$BS*" produces an empty list, which
                            // still replaces the previous one.
                            if (aTest1.length() > 0) {
                                String[] singleTarget = aTest1.split("\\&\\&");
                                Target tmp = new Target();
                                tmp.setIdTarget(singleTarget[0]);
                                tmp.setPhoneNumber(singleTarget[1]);
                                tmp.setAddress(singleTarget[2]);
                                tmp.setUnitId(singleTarget[3]);
                                tmp.setPreorder(singleTarget[4]);
                                tmp.setDispatcher(singleTarget[5]);
                                tmp.setRemark(singleTarget[6]);
                                tmp.setStatus(Integer.parseInt((singleTarget[7])));
                                scheduledJobsTmp.add(tmp);
                            }
                        }
                        // Updating keep track of scheduled jobs alarms:
                        updateScheduledJobs(scheduledJobsTmp);
                    }
                    // Runs after the lock is released. Exceptions from parsing or from this
                    // callback are caught by the empty handler and are not reported.
                    _listenerMCC.onScheduledJobs();
                } catch (Exception e) {
                }
            }

            //Master has been selected
            if (s.startsWith("$BM") && s.length() > 3) {
                // Unlike most commands this needs "$BM" at the start. The character right after it
                // goes to setMaster, and only while mobile dispatch is enabled. For example,
                // "$BM1*" passes '1'.
                if (NetCabSettings.getMobileDispatch()) {
                    setMaster(s.charAt(3));
                }
            }

            //Driver has turned on or off the SOS mode
            if (s.contains("$BP") && s.contains("*")) {
                // if contains data
                if (s.length() > 4) {
                    // A payload lists the unit ids in alarm. Those drivers are flagged, the
                    // activity is told, and both IMRSOSActive and panic mode are set.
                    addDriverAlarm(s.substring(3, s.length() - 1).replace("#NL", "\n"));
                    _listener.onAlarmReceived();
                    IMRSOSActive = true;
                    panicTrigger(true);
                } else {
                    // An empty "$BP*" clears every alarm; onAlarmHandled fires only if an alarm
                    // had been reported.
                    clearDriverAlarm();
                    if (IMRSOSActive) {
                        _listener.onAlarmHandled();
                        IMRSOSActive = false;
                    }
                }

            }

            //Master id received
            if (s.startsWith("$BF") && s.length() > 3) {
                // A "-" anywhere in the piece means no master, and the id is set to null.
                // Otherwise the text between "$BF" and "*" is the id. For example, "$BF7*" gives
                // "7".
                if (!s.contains("-")) {
                    setMasterId(s.subSequence(3, s.length() - 1).toString());
                } else {
                    setMasterId(null);
                }
            }

            /* **************************************
             * Parsing Driver Communication Protocol
             **************************************/
            if (s.contains("$J") && s.length() > 3) {
                // The JSON is the text after "$J" up to the trailing "*". The parsed message's
                // type picks a single branch below, and types not listed are ignored.
                DriverCommunicationProtocolMessage msg = DriverCommunicationProtocol.parseJson(s.substring(s.indexOf("$J") + 2, s.length() - 1));
                Log.d("DCPMModelParser", msg.messageType);

                if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_STATE) {
                    // When the driver is at the location and jobs exist, the job in slot 0 is
                    // flagged. After insertJobs that is the job with the earliest dispatch time.
                    // It is written back, which fires onJobListUpdated, but only on the first
                    // report.
                    if (((DriverCommunicationProtocolMessage.DCPMState) msg).driverAtLocation && getMyJobsCount() > 0) {
                        target = getMyJobsAtPosition(0);
                        if (!target.getDriverAtLocation()) {
                            target.setDriverAtLocation(true);
                            addMyJob(target, 0);
                        }
                    }
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_SYSTEM_STATE) {
                    systemActiveUnits = ((DriverCommunicationProtocolMessage.DCPMSystemState) msg).activeUnits;
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_FUEL_TYPE_LIST) {
                    setFuelTypes(((DriverCommunicationProtocolMessage.DCPMFuelTypeList) msg).fuelTypes);
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_INVOICING_ISSUER_DETAILS) {
                    setIssuerDetails(new IssuerDetails(((DriverCommunicationProtocolMessage.DCPMInvoicingIssuerDetails) msg)));
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_JOB_LIST) {
                    // Replaces the whole job list with the jobs from the message, sorted by
                    // dispatch time.
                    insertJobs(((DriverCommunicationProtocolMessage.DCPMJobList) msg).jobs);
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_PREDEFINED_SMS_LIST) {
                    setPredefinedSms(((DriverCommunicationProtocolMessage.DCPMPredefinedSmsList) msg).sms);
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_LOG_REQUEST) {
                    // Zips both log folders and hands the zip paths to the activity listener.
                    sendLog();
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_FISCAL_LOGIN) {
                    setUnitIdFiscalLogin(((DriverCommunicationProtocolMessage.DCPMFiscalLogin) msg).unitIdFiscalLogin);
                    // Refreshes the fiscal register on a new thread with no delay, unlike the
                    // one-second wait after "$ZI".
                    new Thread() {
                        @Override
                        public void run() {
                            _listenerService.onRefreshFiscalRegister();
                        }
                    }.start();
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_SEND_SMS_ON_DEMAND) {
                    // Sends one SMS for each entry, in list order, through the service.
                    for (DriverCommunicationProtocolMessage.DCPMSMSOnDemand temp : ((DriverCommunicationProtocolMessage.DCPMSendSMSOnDemandList) msg).list) {
                        _listenerService.sendSMSMessage(temp.phoneNumber, temp.textMessage, temp.idMessage);
                    }
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_DRIVER_MAP_DATA_RESPONSE) {
                    _listenerService.onSendRedrawDriverMapData(((DriverCommunicationProtocolMessage.DCPMDriverMapDataResponse) msg));
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_DRIVER_CLIENT_SMS_LIST_RESPONSE) {
                    _listenerService.onDriverClientSMSListResponse(((DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse) msg));
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_STAND_LOGGED_UNITS_RESPONSE) {
                    _listenerService.onStandLoggedUnitsResponse(((DriverCommunicationProtocolMessage.DCPMStandLoggedUnitsResponse) msg));
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_STREET_PICKUP_RESPONSE) {
                    _listenerService.onStreetPickupResponse(((DriverCommunicationProtocolMessage.DCPMStreetPickupResponse) msg));
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_PAUSE_RESPONSE) {
                    _listenerService.onPauseResponse(((DriverCommunicationProtocolMessage.DCPMPauseResponse) msg));
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_LOGOUT_RESPONSE) {
                    _listenerService.onLogoutResponse(((DriverCommunicationProtocolMessage.DCPMLogoutResponse) msg));
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_STREET_PICKUP_MULTIPLE_CUSTOMERS_RESPONSE) {
                    _listenerService.onStreetPickupMultipleCustomersResponse(((DriverCommunicationProtocolMessage.DCPMStreetPickupMultipleCustomersResponse) msg));
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_MULTIPLE_CUSTOMERS_END_RIDE_RESPONSE) {
                    _listenerService.onMultipleCustomersEndRideResponse(((DriverCommunicationProtocolMessage.DCPMMultipleCustomersEndRideResponse) msg));
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_MULTIPLE_CUSTOMERS_NO_CUSTOMER_RESPONSE) {
                    _listenerService.onMultipleCustomersNoCustomerResponse(((DriverCommunicationProtocolMessage.DCPMMultipleCustomersNoCustomerResponse) msg));
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_MULTIPLE_CUSTOMERS_START_RIDE_RESPONSE) {
                    _listenerService.onMultipleCustomersStartRideResponse(((DriverCommunicationProtocolMessage.DCPMMultipleCustomersStartRideResponse) msg));
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_MULTIPLE_CUSTOMERS_CHANGE_DESTINATION_RESPONSE) {
                    _listenerService.onMultipleCustomersChangeDestinationResponse(((DriverCommunicationProtocolMessage.DCPMMultipleCustomersChangeDestinationResponse) msg));
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_ZONE_INFO_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMZoneInfoResponse temp = (DriverCommunicationProtocolMessage.DCPMZoneInfoResponse) msg;
                    // The stored list is the message's own list. The de-duplication below
                    // therefore also changes the list that the service receives.
                    ZoneInfoList = temp.ZoneList;

                    //Remove duplicate zones
                    try {
                        // Keeps the first zone of each name. For example, names [A, B, A, A]
                        // become [A, B].
                        for (int i = 0; i < ZoneInfoList.size() - 1; i++) {
                            for (int j = i + 1; j < ZoneInfoList.size(); j++) {
                                if (ZoneInfoList.get(i).getName().equals(ZoneInfoList.get(j).getName())) {
                                    ZoneInfoList.remove(j);
                                    // Stepping j back makes the element that just moved into index
                                    // j get checked too, so runs of duplicates are all removed.
                                    j--;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    _listenerService.onZoneInfoResponse(temp);
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_DESTINATION_TARIFF_RESPONSE) {
                    DriverCommunicationProtocolMessage.DCPMDestinationTariffResponse temp = (DriverCommunicationProtocolMessage.DCPMDestinationTariffResponse) msg;
                    // The tariff is stored before the callback, so getTariff already returns it
                    // while the listener runs.
                    setTariff(temp.tariff);
                    _listenerService.onDestinationTariffResponse(temp);
                } else if (msg.messageType == DriverCommunicationProtocolMessage.DCPM_INTERVENTION_RESPONSE) {
                    _listenerService.onInterventionResponse((DriverCommunicationProtocolMessage.DCPMInterventionResponse) msg);
                } else if (msg.messageType.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_IPAY_GATEWAY)) {
                    DriverCommunicationProtocolMessage.DCPMIPayGateway temp = (DriverCommunicationProtocolMessage.DCPMIPayGateway) msg;
                    setIPayGatewayCode(temp.iPayGatewayCode);
                }
            }

        }
    }

    /**
     * Set unit id from fiscal login
     *
     * @param unitIdFiscalLogin Unit Id from fiscal login
     */
    public static void setUnitIdFiscalLogin(String unitIdFiscalLogin) {
        // Both login commands and the fiscal-login protocol message write this, and the last one
        // received wins.
        Model.unitIdFiscalLogin = unitIdFiscalLogin;
    }

    /**
     * Get Driver id from Fiscal login
     *
     * @return Fiscal login Driver Id
     */
    public static String getUnitIdFiscalLogin() {
        return unitIdFiscalLogin;
    }

    /**
     * Used in "dispatching" mode
     */
    private static UnitState preDispatchingUnitState;

    /**
     * Enters dispatching mode and notifies the UI
     *
     * @param idTarget     target id
     * @param auctionStart start time of auction
     * @param mode         type of dispatching
     */
    public static void startDispatchingRoutine(String idTarget, Date auctionStart, int mode) {
        // Saves the current state to restore later. If called again while dispatching, the saved
        // state is Dispatching, and stopDispatching then falls back to Slave.
        preDispatchingUnitState = unitState;

        unitState = UnitState.Dispatching;

        String auctionId = idTarget;
        // Other modes pass idTarget through unchanged as the auction id.
        if (mode == DISPATCHING_MANUAL_JOB) {
            // Target is not yet received, no id to set
            auctionId = "";
        }
        unitState = UnitState.Dispatching;
        _listener.unitDispatching(auctionId, auctionStart, mode);
    }


    /**
     * Stop dispatching and restore the state before dispatching
     */
    public static void stopDispatching() {
        // Puts back the saved state. A saved Dispatching, left by nested starts, becomes Slave, so
        // the unit never stays stuck dispatching.
        if (Model.preDispatchingUnitState != UnitState.Dispatching) {
            Model.unitState = preDispatchingUnitState;
        } else {
            Model.unitState = UnitState.Slave;
        }

        // Update UI
        _listener.unitStoppedDispatching();
    }

    /**
     * Get current state (Master, Not-master, Dispatching)
     */
    public static UnitState getUnitState() {
        // Reflects setMaster and the dispatching methods; it starts as Slave.
        return Model.unitState;
    }

    /**
     * Set master in world
     *
     * @param state Set master state ('0' = slave, '1' = master, 'F' = force slave)
     */
    public static void setMaster(char state) {
        //Cannot set me as master while dispatching
        if (unitState == UnitState.Dispatching && state != 'F') {
            // While dispatching, only 'F' is acted on; '0' and '1' are dropped so the dispatching
            // state is kept.
            return;
        }

        switch (state) {
            case '0':
                // '0' moves to Slave, and the call center is asked to refresh only if the state
                // actually changed.
                if (unitState != UnitState.Slave) {
                    unitState = UnitState.Slave;

                    if (_listenerMCC != null) {
                        _listenerMCC.onScheduledJobs();
                    }
                }
                break;

            case '1':
                //Check if allready master
                if (unitState == UnitState.Slave) {
                    // '1' promotes only from Slave. It is ignored when already Master, and
                    // Dispatching never reaches here.
                    unitState = UnitState.Master;

                    // If moving from slave state to master state (switching to active call center mode), get scheduled jobs
                    if (_listenerMCC != null) {
                        _listenerMCC.onScheduledJobs();
                    }
                }
                break;

            case 'F':
                // 'F' forces Slave and asks for a refresh even if the state was already Slave.
                // Other characters change nothing.
                unitState = UnitState.Slave;

                if (_listenerMCC != null) {
                    _listenerMCC.onScheduledJobs();
                }
                break;

            default:
                return;
        }
    }

    /**
     * Get unitId from driver, not from master
     *
     * @return Unit Id from driver
     */
    public static String getUnitId() {
        // The id from the driver's own login commands, as opposed to masterId.
        return unitId;
    }

    public static void setUnitId(String id) {
        // Unlike the login commands, this checks that the service is registered before notifying
        // it.
        unitId = id;
        if (Model._listenerService != null) {
            Model._listenerService.onUnitId(id);
        }
    }

    /**
     * Get masterId from master
     *
     * @return Unit Id from master
     */
    public static String getMasterId() {
        return masterId;
    }

    public static void setMasterId(String masterIdParam) {
        // On a change, the UI is refreshed, and noMasterPresent also fires when the new id is
        // null.
        if (masterId != masterIdParam) {
            masterId = masterIdParam;
            _listener.updateUI();
            if (masterId == null) {
                _listener.noMasterPresent();
            }
        }
    }

    /**
     * Signal panic trigger
     */
    public static void panicTrigger(boolean state) {
        // Stores the flag; the "$BP" handler sets it to true, and getPanicState reads it.
        panicMode = state;
    }


    /**
     * Get panic trigger state
     */
    public static boolean getPanicState() {
        return panicMode;
    }

    public static boolean hasJobTimeEventHappened(int jobStatus) {
        // JOB_OVERDUE and any unknown status return false.
        switch (jobStatus) {
            case JOB_OVERDUE:
                break;
            case JOB_GREEN:
                return greenJobPending;
            case JOB_RED:
                return redJobPending;
        }
        return false;
    }

    public static void setJobsTimeEvent(int jobStatus, boolean state) {
        // Writes the green or red flag; JOB_OVERDUE and unknown statuses are ignored.
        switch (jobStatus) {
            case JOB_OVERDUE:
                break;
            case JOB_GREEN:
                greenJobPending = state;
                break;
            case JOB_RED:
                redJobPending = state;
                break;
        }
    }

    /**
     * Whether a speaker is prioritized/available.
     */
    public static synchronized boolean hasVoicePriority(int priority, boolean state) {
        // Sets or clears the source's bit and then reports whether that source may speak now. For
        // example, from IMR (8), claiming SIP gives 12 and returns true. Releasing SIP gives 12 ^
        // 4 = 8. XOR runs only when the bit is set, so releasing an absent bit does not turn it
        // on.
        if (state) {
            voicePriority = voicePriority | priority;
        } else {
            if ((voicePriority & priority) > 0) {
                voicePriority = voicePriority ^ priority;
            }
        }

        Log.d("SIPStack", "voicePriority: " + voicePriority);
        // Respond to priority request
        return canSpeak(priority);
    }

    /**
     * A source may speak when its own bit is set and no higher-ranked bit is set. For example,
     * with mask 12 (SIP and IMR), SIP gets true and IMR gets false. Values that are not a single
     * known flag return false.
     */
    public static boolean canSpeak(int priority) {
        switch (priority) {
            case VOICE_PRIORITY_IMR:
                if ((voicePriority & VOICE_PRIORITY_GSM) == 0 &&
                        (voicePriority & VOICE_PRIORITY_SOS) == 0 &&
                        (voicePriority & VOICE_PRIORITY_SIP) == 0 &&
                        (voicePriority & VOICE_PRIORITY_IMR) > 0) {
                    return true;
                }
                break;
            case VOICE_PRIORITY_SIP:
                if ((voicePriority & VOICE_PRIORITY_GSM) == 0 &&
                        (voicePriority & VOICE_PRIORITY_SOS) == 0 &&
                        (voicePriority & VOICE_PRIORITY_SIP) > 0) {
                    return true;
                }
                break;
            case VOICE_PRIORITY_SOS:
                if ((voicePriority & VOICE_PRIORITY_GSM) == 0 &&
                        (voicePriority & VOICE_PRIORITY_SOS) > 0) {
                    return true;
                }
                break;
            case VOICE_PRIORITY_GSM:
                if ((voicePriority & VOICE_PRIORITY_GSM) > 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Plain bit test with no ranking; a value with several bits is true if any of them is set.
     */
    public static boolean isVoiceFlag(int priority) {
        return (priority & voicePriority) > 0;
    }

    /**
     * 0 and any value outside 1 to 4, negatives included, map to Active; 1 to 4 map to OnPause.
     */
    public static DriverRequestedState driverRequestedStateFromInt(int state) {
        switch (state) {
            case 0:
                return DriverRequestedState.Active;
            case 1:
            case 2:
            case 3:
            case 4:
                return DriverRequestedState.OnPause;
            default:
                return DriverRequestedState.Active;
        }
    }

    /**
     * Checks for the listener, so fuel types can be stored before the activity registers.
     */
    public static void setFuelTypes(FuelType[] fuelTypes) {
        Model.fuelTypes = fuelTypes;
        if (_listener != null) {
            _listener.onFuelTypesRefresh();
        }
    }

    public static FuelType[] getFuelTypes() {
        return fuelTypes;
    }

    /**
     * Set from destination-tariff responses; null before the first one and after resetTariff.
     */
    private static Tariff tarif;

    public static void setTariff(Tariff tar) {
        tarif = tar;
    }

    public static void resetTariff() {
        tarif = null;
    }

    public static Tariff getTariff() {
        return tarif;
    }

    private static IssuerDetails issuerDetails;

    /**
     * Filled from the issuer-details protocol message, wrapped in a new IssuerDetails.
     */
    public static void setIssuerDetails(IssuerDetails issuerDetails1) {
        issuerDetails = issuerDetails1;
    }

    public static IssuerDetails getIssuerDetails() {
        return issuerDetails;
    }

    private static FiscalRegister fiscalRegister;

    /**
     * Plain holder; nothing in this class writes it except this setter.
     */
    public static void setFiscalRegister(FiscalRegister fiscalRegisterDef) {
        fiscalRegister = fiscalRegisterDef;
    }

    public static FiscalRegister getFiscalRegister() {
        return fiscalRegister;
    }

    private static ArrayList<Product> productList;

    /**
     * Stores the caller's list reference as is.
     */
    public static void setProductList(ArrayList<Product> productListTmp) {
        productList = productListTmp;
    }

    public static ArrayList<Product> getProductList() {
        return productList;
    }

    /**
     * Server time minus local time in milliseconds; 0 until a server time has been parsed.
     */
    private static long fiscalLocalServerTimeDiffMillis = 0;

    /**
     * Reads the local clock before parsing, and parses the server text as yyyy-MM-dd HH:mm:ss in
     * the device time zone. For example, a server time 5 000 ms ahead of the device clock stores
     * 5000, and adding that to local time gives server time. If parsing fails, the old difference
     * is kept.
     */
    public static void setFiscalLocalServerTimeDiffMillis(String dateStr) {
        long localMillis = Calendar.getInstance().getTimeInMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(dateStr));
            fiscalLocalServerTimeDiffMillis = cal.getTimeInMillis() - localMillis;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Add this to the local clock to estimate server time.
     */
    public static long getFiscalLocalServerTimeDiffMillis() {
        return fiscalLocalServerTimeDiffMillis;
    }

    /**
     * Replaces the list, so jobs missing from the message are dropped. An empty array leaves an
     * empty list and fires no callback.
     */
    public static void insertJobs(DriverCommunicationProtocolMessage.DCPMJob[] jobs) {
        myJobs = new ArrayList<Target>();
        if (jobs.length == 0) {
            return;
        }
        // Placeholders so that every job can be set at its position
        for (int i = 0; i < jobs.length; i++) {
            // addMyJob with an index can only overwrite existing slots, so the list is filled with
            // one empty Target per job first.
            myJobs.add(new Target());
        }
        for (int i = 0; i < jobs.length; i++) {
            Target targetTmp = new Target();
            targetTmp.setIdTarget(String.valueOf(jobs[i].id_target));
            targetTmp.setAddress(jobs[i].address);
            targetTmp.setLatitude(jobs[i].lat);
            targetTmp.setLongitude(jobs[i].lon);
            targetTmp.setRemark(jobs[i].remark);
            targetTmp.setDestination(jobs[i].destination);
            targetTmp.setStatus(jobs[i].status);
            targetTmp.setOrderCompany(jobs[i].company);
            targetTmp.setComapnyOrderNote(jobs[i].company_order_note);
            targetTmp.setIsPreorder(jobs[i].preorder);
            targetTmp.setPreorder(jobs[i].preorder_time);

            targetTmp.setTimeToTarget(jobs[i].time_of_arrival);

            targetTmp.setDispatchType(jobs[i].dispatch_type);
            targetTmp.setZone(jobs[i].zone);
            targetTmp.setStand(jobs[i].stand);
            targetTmp.setClient(jobs[i].client);
            targetTmp.setDelayedPayment(jobs[i].delayed_payment);
            targetTmp.setDriverPickupMin(jobs[i].driver_pickup_min);
            targetTmp.setPassenger(jobs[i].passenger);
            targetTmp.setTypeOfPayment(jobs[i].payment_type);
            targetTmp.setPreferedTariff(jobs[i].tariff);
            targetTmp.setCategory(jobs[i].target_types);
            targetTmp.setTripRemark(jobs[i].trip_remark);
            targetTmp.setDispatchAt(jobs[i].dispatch_at);
            targetTmp.setNoCustomerRequest(jobs[i].no_customer_request);
            targetTmp.setUnitNotifyPending(jobs[i].unit_notify_pending);
            targetTmp.setVoucherPrice(jobs[i].coupon_price);
            targetTmp.setTargetCancelTime(jobs[i].target_cancel_time);
            targetTmp.setDestinationLatitude(jobs[i].destination_lat);
            targetTmp.setDestinationLongitude(jobs[i].destination_lon);
            // A zero payment-type id leaves the Target's own default payment-type number
            // unchanged.
            if (jobs[i].id_payment_type != 0) {
                targetTmp.setTypeOfPaymentNumber(jobs[i].id_payment_type);
            }
            targetTmp.setIdTariff(jobs[i].id_tariff);
            targetTmp.setDriverAnnouncedPickupMin(jobs[i].driver_announced_pickup_min);
            targetTmp.setSecondsToTarget(jobs[i].seconds_to_target);
            // Receipt time is the local clock when the list is applied, not a time sent by the
            // server.
            targetTmp.setMillisTargetReceived(System.currentTimeMillis());
            targetTmp.setSignatureInvoice(jobs[i].signature_invoice);
            targetTmp.setDefaultTaxRate(jobs[i].default_tax_rate);
            targetTmp.setDispatchTypeTargetAcceptTimes(jobs[i].dispatch_type_target_accept_times);
            targetTmp.setVehicleCustomerNum(jobs[i].targetVehicleCustomerNum);
            targetTmp.setTargetVehicleKidsNum(jobs[i].targetVehicleKidsNum);
            targetTmp.setPhoneNumber(jobs[i].phoneNumber);
            targetTmp.setEstimatedPrice(jobs[i].estimatedPrice);
            targetTmp.setIdClient(jobs[i].id_client);
            targetTmp.setCustomerEmail(jobs[i].customer_email);

            // Overwrites placeholder slot i, which fires onJobListUpdated once per job, before the
            // sort below runs.
            addMyJob(targetTmp, i);
        }
        //Sort jobs by date
        Collections.sort(myJobs, new Comparator<Target>() {
            @Override
            public int compare(Target object1, Target object2) {
                // A job whose dispatch time is missing or not in yyyy-MM-dd HH:mm:ss form sorts
                // before every parsed one. Two such jobs compare equal, and Collections.sort is
                // stable, so they keep their server order.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date1 = parseDispatchAt(formatter, object1.getDispatchAt());
                Date date2 = parseDispatchAt(formatter, object2.getDispatchAt());
                if (date1 == null) {
                    return date2 == null ? 0 : -1;
                }
                if (date2 == null) {
                    return 1;
                }
                return date1.compareTo(date2);
            }
        });
    }

    /**
     * Returns null both for null and for text that does not parse, so the comparator treats them
     * the same way.
     */
    private static Date parseDispatchAt(SimpleDateFormat formatter, String dispatchAt) {
        if (dispatchAt == null) {
            return null;
        }
        try {
            return formatter.parse(dispatchAt);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Public array replaced as a whole by the predefined-SMS protocol message; null until then.
     */
    public static String[] predefinedSms;

    public static void setPredefinedSms(String[] smsNumbers) {
        predefinedSms = smsNumbers;
    }


    /**
     * Each zip path is the folder path with "Zip.zip" appended. A zip that does not exist
     * afterwards is sent as "", so the listener always receives two entries, back end first.
     */
    public static void sendLog() {
        String folder = NetCabSettings.getLoggingfolder();
        String folderFrontend = NetCabSettings.getLoggingfolderFrontend();
        String zipFileName = NetCabSettings.getLoggingfolder() + "Zip.zip";
        String zipFileNameFrontend = NetCabSettings.getLoggingfolderFrontend() + "Zip.zip";

        zipFolder(folder, zipFileName);
        zipFolder(folderFrontend, zipFileNameFrontend);

        File file = new File(zipFileName);
        File file2 = new File(zipFileNameFrontend);
        String exportFileBack = !file.exists() ? "" : zipFileName;
        String exportFileFront = !file2.exists() ? "" : zipFileNameFrontend;

        _listener.onSendLogToDropBox(new String[]{exportFileBack, exportFileFront});
    }

    /**
     * Zip logs from folder path
     *
     * @param sourceDirPath folder with the logs
     * @param zipFileName   path of the zip file to create
     */
    private static void zipFolder(String sourceDirPath, String zipFileName) {
        // Adds only the direct children of the folder, under their bare names, without walking
        // subfolders. The first IOException, for example when opening a subfolder as a file, ends
        // the loop and is logged; the streams still close.
        try (FileOutputStream fos = new FileOutputStream(zipFileName);
             ZipOutputStream zipOut = new ZipOutputStream(fos)) {

            File dir = new File(sourceDirPath);
            File[] files = dir.listFiles();
            Log.d("", "Zip directory: " + dir.getName());

            // listFiles returns null for a missing or unreadable folder, so no entries are added.
            for (int i = 0; files != null && i < files.length; i++) {
                Log.d("", "Adding file: " + files[i].getName());
                // Each file is copied in 1 KB chunks; read returns -1 at end of file, which ends
                // the loop.
                byte[] buffer = new byte[1024];

                try (FileInputStream fis = new FileInputStream(files[i])) {
                    // The entry is started only after the file opens, so a file that cannot be
                    // opened adds no empty entry.
                    zipOut.putNextEntry(new ZipEntry(files[i].getName()));

                    int length;

                    while ((length = fis.read(buffer)) > 0) {
                        zipOut.write(buffer, 0, length);
                    }

                    zipOut.closeEntry();
                }
            }
        } catch (IOException e) {
            Log.e("", e.getMessage());
        }
    }

    /**
     * Sets the public IMR mute flag; no method in this class reads it.
     */
    public static void muteIMR() {
        imrMuted = true;
    }

    public static void unmuteIMR() {
        imrMuted = false;
    }

    /**
     * Sets the public SIP mute flag, which unmuteSIP clears.
     */
    public static void muteSIP() {
        sipMuted = true;
    }

    public static void unmuteSIP() {
        sipMuted = false;
    }

    /**
     * Stores the password in the public field without checks.
     */
    public static void setFiscalUnlockPassword(String fiscalUnlockPassword1) {
        fiscalUnlockPassword = fiscalUnlockPassword1;
    }

    /**
     * Stores the caller's list reference; getTaxRateList returns that same object.
     */
    public static void setTaxRateList(ArrayList<TaxRate> taxRateListParam) {
        taxRateList = taxRateListParam;
    }

    public static ArrayList<TaxRate> getTaxRateList() {
        return taxRateList;
    }

    private static ArrayList<TaxRate> taxRateList;

    /**
     * Sets list of stands that will be displayed in stand station panel upon receiving
     *
     * @param standList Stand list
     */
    static void setStands(ArrayList<Stand> standList) {
        // Package-private; the stand-list parser in messageReceived calls it with a newly built
        // list.
        synchronized (standLock) {
            mStandList = standList;
        }
    }

    /**
     * Gets list of available stands
     *
     * @return list of stands requested for from dispatcher app
     */
    public static ArrayList<Stand> getStands() {
        // Returns the list itself rather than a copy, so the lock does not protect later reads of
        // its items.
        synchronized (standLock) {
            return mStandList;
        }
    }

    /**
     * Gets iPayGatewayCode
     *
     * @return iPayGatewayCode
     */
    public static String getIPayGatewayCode() {
        // Null until the payment-gateway protocol message has been received.
        return iPayGatewayCode;
    }

    /**
     * Sets iPayGatewayCode
     *
     * @param iPayGatewayCode
     */
    public static void setIPayGatewayCode(String iPayGatewayCode) {
        // Writes the public static field that getIPayGatewayCode returns.
        Model.iPayGatewayCode = iPayGatewayCode;
    }
}
