/*
 * Connects a hosting Android service to a taxi meter, either over USB, where the charger plug type
 * is read as the meter status, or over Bluetooth, where a paired device is chosen and a
 * BluetoothConnection is opened. initializeAndRun must come first: it stores the service, casts it
 * to the callback and starts the path chosen by the connection mode. Meter status, the current
 * trip, the chosen device name and the connection flags are static fields, and changes are pushed
 * out through the callback. A dropped Bluetooth link feeds a Handler-based retry, guarded by
 * bluetoothReconnecting and isShutDown, that reruns the whole Bluetooth setup. shutdown stops the
 * connection, cancels a pending retry and unregisters the receivers.
 */
package android.taxi.meterinterface;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.taxi.model.Model;
import android.taxi.printing.PrintService;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.widget.Toast;

import java.util.Set;

public class TaxiMeterInterface {




    /**
     * Implemented by the hosting service. Every status change, log line, record and connection
     * report leaves this class through it.
     */
    public interface TaxiMeterInterfaceCallback{
        void updateTaxiMeterStatus(SetMeterStatus.MeterStatus meterStatus);
        void writeLogInfo(String info);
        void bluetoothCommand(String bluetoothCommand);
        void bluetoothConnectionState(String state);
        void tripRecordReceived(TripRecord tripRecord);
        void shiftRecordReceived(ShiftRecord shiftRecord);
        void sendTripRecordToServer(String tripRecord);
        void sendShiftRecordToServer(String shiftRecord);
        void wakeScreen(boolean wakeScreen);
    }


    /**
     * Set only in initializeAndRun by casting the service. The forwarding methods below use it
     * without a null check, so initializeAndRun must have run before any of them is called.
     */
    public static TaxiMeterInterfaceCallback callback;
    private static final String TAG = "TaxiMeterInterface";

    static public void initializeAndRun(Service service1){

        Log.d(TAG,"initializeAndRun()");
        // Clearing isShutDown lets bluetoothConnectionHasShutDown schedule retries again after an
        // earlier shutdown.
        service = service1;
        isShutDown = false;
        try {
            // If the service does not implement the interface, the cast fails and is rethrown with
            // a message that names the service.
            callback = (TaxiMeterInterfaceCallback) service;
        } catch (ClassCastException e) {
            // The hosting service did not implement our interface
            throw new ClassCastException(service.toString()
                    + " must implement TaxiMeterInterfaceCallback");
        }

        // Manual and none start nothing, so meterStatus keeps its value. Any unknown mode falls
        // back to the USB path.
        switch(NetCabSettings.getConnectionMode()){


            case CONNECTION_USB:
                taxiMeterInterfaceUsb();
                break;
            case CONNECTION_BLUETOOTH:
                Log.d(TAG,"Registering broadcast receiver!");
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                // The adapter state receiver is registered before connecting, so an adapter that
                // turns on later still triggers the Bluetooth setup again.
                service.registerReceiver(bluetoothBroadcastReceiver, filter);

                // Turns the adapter on when a connection is forced. getBluetoothAdapter may
                // already have turned it on by driver state, and it rereads the preference on each
                // of these calls.
                if (NetCabSettings.getForceBluetoothConnection() && getBluetoothAdapter() != null) {
                    if (!getBluetoothAdapter().isEnabled()) {
                        getBluetoothAdapter().enable();
                    }
                }




                taxiMeterInterfaceBluetooth();
                break;
            case CONNECTION_MANUAL:
            case CONNECTION_NONE:
                break;
            default:
                taxiMeterInterfaceUsb();
                break;
        }


    }



    /**
     * isShutDown is set first, so any later call to bluetoothConnectionHasShutDown schedules no
     * retry.
     */
    static public void shutdown(){
        Log.d(TAG,"shutdown()");

        isShutDown = true;
        bluetoothReconnectionHandler.removeCallbacks(bluetoothReconnectionRunnable);
        bluetoothReconnecting=false;
        if(btConnection!=null) {
            btConnection.stopConnection();
            btConnection = null;
        }
        // Each unregister has its own try, because a receiver may never have been registered in
        // the current mode. The exception is logged and the remaining receivers are still
        // unregistered.
        try {
            service.unregisterReceiver(bluetoothBroadcastReceiver);
        }catch(Exception e){
            Log.d(TAG,""+e.toString());
        }
        try {
            service.unregisterReceiver(usbConnectionStateReceiver);
        }catch(Exception e){
            Log.d(TAG,""+e.toString());
        }
        try {
            service.unregisterReceiver(bluetoothDeviceBroadcastReceiver);
        }catch(Exception e){
            Log.d(TAG,""+e.toString());
        }
    }




    /**
     * Compared against NetCabSettings.getConnectionMode() in initializeAndRun and
     * connectivityCheck.
     */
    static public final int CONNECTION_USB = 0;
    static public final int CONNECTION_BLUETOOTH = 1;
    static public final int CONNECTION_MANUAL = 2;
    private static final int CONNECTION_NONE = 99;

    /**
     * The flag decides whether uploaded trip and shift records carry the chosen device name or
     * "-".
     */
    static void bluetoothConnectionStatus(boolean connectedt){

        bluetoothConnected=connectedt;

    }

    /**
     * Created and registered only on the USB path.
     */
    private static BroadcastReceiver usbConnectionStateReceiver;

    static public boolean taximeterStatusAutomatized;
    /**
     * Starts as Disabled. HiredManual and StoppedManual are never overwritten by the USB logic or
     * by the disconnect timer, so manual mode stays until taxiMeterStatusChanged changes it.
     */
    static private SetMeterStatus.MeterStatus meterStatus = SetMeterStatus.MeterStatus.Disabled;
    /**
     * Guarded by tripLock. It is non-null from a change to Hired or HiredManual until a change to
     * ForHire or ForHireManual.
     */
    static private TripRecord currentTrip;

    /**
     * Reads the current plug type once, then listens for battery broadcasts. With swap mode off,
     * AC power means ForHire and USB power means Hired. Swap mode inverts this. At startup an
     * unplugged device is set to Disconnected at once, but the receiver only does so after a
     * delay.
     */
    private static void taxiMeterInterfaceUsb(){

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing.
        Intent batteryStatus = service.registerReceiver(null, ifilter);
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        switch (chargePlug) {
            // A plug value of 0 means the device runs on battery, with no power from the meter.
            case 0:
                if(meterStatus!= SetMeterStatus.MeterStatus.HiredManual && meterStatus!= SetMeterStatus.MeterStatus.StoppedManual){
                    meterStatus = SetMeterStatus.MeterStatus.Disconnected;
                }
                break;

            case BatteryManager.BATTERY_PLUGGED_AC:
                if(meterStatus!= SetMeterStatus.MeterStatus.HiredManual && meterStatus!= SetMeterStatus.MeterStatus.StoppedManual) {

                    if (NetCabSettings.getSwapUsbMode()) {
                        meterStatus = SetMeterStatus.MeterStatus.Hired;
                    } else {
                        meterStatus = SetMeterStatus.MeterStatus.ForHire;
                    }
                }
                // Power is present, so any pending delayed disconnect is cancelled.
                disconnectTaxiMeterHandler.removeCallbacks(disconnectTaxiMeterRunnable);
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                if(meterStatus!= SetMeterStatus.MeterStatus.HiredManual && meterStatus!= SetMeterStatus.MeterStatus.StoppedManual) {
                    if (NetCabSettings.getSwapUsbMode()) {
                        meterStatus = SetMeterStatus.MeterStatus.ForHire;
                    } else {
                        meterStatus = SetMeterStatus.MeterStatus.Hired;
                    }
                }
                disconnectTaxiMeterHandler.removeCallbacks(disconnectTaxiMeterRunnable);
                break;

            // Covers -1, the value when the extra is missing, and any other plug type such as
            // wireless. All of these map to Disabled.
            default:
                if(meterStatus!= SetMeterStatus.MeterStatus.HiredManual && meterStatus!= SetMeterStatus.MeterStatus.StoppedManual)
                    meterStatus = SetMeterStatus.MeterStatus.Disabled;
                break;
        }
        // Reported once at startup, even when the status did not change.
        callback.updateTaxiMeterStatus(meterStatus);

        try{
            usbConnectionStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // While a manual status is active, battery broadcasts are ignored.
                    if(meterStatus == SetMeterStatus.MeterStatus.HiredManual || meterStatus== SetMeterStatus.MeterStatus.StoppedManual)
                        return;

                    if(intent==null)
                        return;
                    if(context==null)
                        return;

                    // Stored so getBluetoothAdapter can read the default preferences.
                    mContext = context;

                    String action = intent.getAction();

                    if(action==null)
                        return;

                    if(action.equals("android.intent.action.BATTERY_CHANGED")){
                        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                        // It acts only when the status differs from the target. Battery broadcasts
                        // also arrive on level changes, and this check keeps repeated ones from
                        // notifying again.
                        if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC && meterStatus!= (NetCabSettings.getSwapUsbMode() ? SetMeterStatus.MeterStatus.Hired : SetMeterStatus.MeterStatus.ForHire)) {

                            if (NetCabSettings.getSwapUsbMode()) {
                                meterStatus = SetMeterStatus.MeterStatus.Hired;
                            } else {
                                meterStatus = SetMeterStatus.MeterStatus.ForHire;
                            }
                            disconnectTaxiMeterHandler.removeCallbacks(disconnectTaxiMeterRunnable);
                            callback.updateTaxiMeterStatus(meterStatus);
                        }
                        else if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB && meterStatus!= (NetCabSettings.getSwapUsbMode() ? SetMeterStatus.MeterStatus.ForHire : SetMeterStatus.MeterStatus.Hired)){
                            if (NetCabSettings.getSwapUsbMode()) {
                                meterStatus = SetMeterStatus.MeterStatus.ForHire;
                            } else {
                                meterStatus = SetMeterStatus.MeterStatus.Hired;
                            }
                            disconnectTaxiMeterHandler.removeCallbacks(disconnectTaxiMeterRunnable);
                            callback.updateTaxiMeterStatus(meterStatus);
                        }
                        else if (chargePlug == 0 && meterStatus!= SetMeterStatus.MeterStatus.Disconnected){
                            disconnectTaxiMeterHandler.removeCallbacks(disconnectTaxiMeterRunnable);
                            disconnectTaxiMeterHandler.postDelayed(disconnectTaxiMeterRunnable,NetCabSettings.getUnpluggedMaxTime());
                        }

                    }

                }

            };
            IntentFilter usbConnectionStateFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            service.registerReceiver(usbConnectionStateReceiver, usbConnectionStateFilter);
        }catch (Exception e){
            Log.e(TAG,e.toString());
        }
    }



    /**
     * Created with no Looper argument, so it is bound to the Looper of the thread that first loads
     * the class, and its runnables run there.
     */
    private static Handler disconnectTaxiMeterHandler = new Handler();
    /**
     * Checks the manual statuses again, because one may have been set during the delay.
     */
    private static final Runnable disconnectTaxiMeterRunnable = new Runnable() {
        @Override
        public void run() {
            if(meterStatus!= SetMeterStatus.MeterStatus.HiredManual && meterStatus!= SetMeterStatus.MeterStatus.StoppedManual) {
                meterStatus= SetMeterStatus.MeterStatus.Disconnected;
                callback.updateTaxiMeterStatus(meterStatus);
            }
        }
    };





    /**
     * Set by initializeAndRun. It registers and unregisters the receivers and is the Toast
     * context.
     */
    private static Service service;
    /**
     * Stays null until a receiver sees its first broadcast. Until then getBluetoothAdapter skips
     * the preference check.
     */
    private static Context mContext;


    /**
     * taxiMeterInterfaceBluetooth builds a new connection only when this is null or reconnectMPT58
     * is set.
     */
    private static BluetoothConnection btConnection = null;

    /**
     * This clears btConnection so the next setup builds a new connection. It schedules a retry
     * after RECONNECTION_TIME_BLUETOOTH only when the adapter is on and shutdown has not run. Setting bluetoothReconnecting
     * makes connectivityCheck post no second attempt.
     */
    public static void bluetoothConnectionHasShutDown(){

        bluetoothConnectionStatus(false);
        Log.d(TAG,"bluetoothConnectionHasShutDown()");
        btConnection=null;

        if(!isShutDown && getBluetoothAdapter()!=null && getBluetoothAdapter().isEnabled()) {
            Log.d(TAG,"Should reconnect in "+RECONNECTION_TIME_BLUETOOTH+"ms");
            bluetoothReconnectionHandler.removeCallbacks(bluetoothReconnectionRunnable);
            bluetoothReconnectionHandler.postDelayed(bluetoothReconnectionRunnable, RECONNECTION_TIME_BLUETOOTH);
            bluetoothReconnecting=true;
        }

    }

    /**
     * Returns null when the "bluetooth_switch" preference is false (default true) or the device
     * has no adapter. Otherwise it returns the adapter. If the adapter is off, it turns it on when
     * the driver is neither LoggedOut nor Unavailable, or when a connection is forced. enable()
     * only starts the switch, so the adapter returned may still be off.
     */
    private static BluetoothAdapter getBluetoothAdapter(){

        if(mContext!=null){
            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean bluetoothOn = sharedPreference.getBoolean("bluetooth_switch",true);


            if(bluetoothOn==false){
                Log.d(TAG,"getBluetoothAdapter() returned null as Bluetooth was disabled in settings");
                return null;
            }

        }

        Log.d(TAG,"getBluetoothAdapter()");

        BluetoothAdapter adapter;
        adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            // Shown on every call on hardware without Bluetooth.
            Toast.makeText(service,
                    "Bluetooth not supported", Toast.LENGTH_LONG).show();
            return null;
        }

        if (!adapter.isEnabled()) {
            if(Model.getDriverState()!= Model.DriverState.LoggedOut && Model.getDriverState()!= Model.DriverState.Unavailable) {
                adapter.enable();


            }else{
                if(NetCabSettings.getForceBluetoothConnection()) {
                    adapter.enable();
                    Log.d(TAG, "ENABLING BT!");
                }
            }
        }


        return adapter;
    }

    /**
     * Holds "-" until a device is chosen, then the last chosen name, even after the link drops.
     */
    private static String bluetoothDeviceName="-";

    /**
     * Returns the first paired device, in the set's iteration order, that BluetoothDeviceChooser
     * accepts, and records its name. When skipCheck is true, accepted devices whose names start
     * with "HALE" are passed over. It returns null for a null adapter, for no paired devices, or
     * when none qualifies.
     */
    private static  BluetoothDevice getBluetoothDevice(BluetoothAdapter adapter){

        Log.d(TAG,"getBluetoothDevice()");

        if(adapter==null)
            return null;

        BluetoothDevice btDevice;

        Set<BluetoothDevice> pairedDevices;
        // True for company 170, or for companies 120 and 471 when there is no fiscal register.
        boolean skipCheck = (NetCabSettings.getCompanyId() == 170 || ((NetCabSettings.getCompanyId() == 120 || NetCabSettings.getCompanyId() == 471 ) && Model.getFiscalRegister() == null));

        if (skipCheck) {
            log("WILL skip HALE check");
        } else {
            log("WONT skip HALE check");
        }

        btDevice = null;
        // see list of paired devices to find appropriate BT sensor

        pairedDevices = adapter.getBondedDevices();
        if (pairedDevices.size() > 0) {

            boolean deviceValid = false;

            for (BluetoothDevice d : pairedDevices) {

                deviceValid = BluetoothDeviceChooser.isDeviceValid(d);

                if (deviceValid) {

                    if (skipCheck) {
                        if (d.getName().startsWith("HALE")) {

                            continue;
                        } else {
                            bluetoothDeviceName = d.getName();
                            btDevice = d;
                            break;
                        }
                    } else {
                        bluetoothDeviceName = d.getName();
                        btDevice = d;
                        break;

                    }
                } else {
                    Log.d(TAG,"Invalid device: " + d.getName());
                    log("Invalid Bluetooth device: " + d.getName());
                }
            }
        } else {
            // there are no paired devices.
            Log.d(TAG,"There are no paired devices!");
            log("There are no paired Bluetooth devices!");
        }
        return btDevice;
    }

    /**
     * Runs at start, on each retry and when the adapter comes back on. The device receiver is
     * registered only when a device is found. An existing connection is kept unless reconnectMPT58
     * asks for a new one.
     */
    static public void taxiMeterInterfaceBluetooth(){




        BluetoothDevice btDevice = getBluetoothDevice(getBluetoothAdapter());
        if(btDevice!=null) {
            Log.d(TAG,"Connecting to bluetooth device " + btDevice.getName());
            log("Connecting to bluetooth device " + btDevice.getName());
        }
        else {
            Log.d(TAG,"Could not validate any of the paired devices.");
            log("Could not validate any of the paired devices.");
        }

        if(btDevice!=null) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            service.registerReceiver(bluetoothDeviceBroadcastReceiver, filter);
            if(btConnection==null||reconnectMPT58) {
                btConnection = new BluetoothConnection(btDevice, service);
            }
        }

    }

    /**
     * Only stored and read back here. It is 0 until the first change is reported.
     */
    static private int currentTariff=0;
    static public void taximeterTariffChanged(int tariffNumber){
        currentTariff=tariffNumber;
    }
    static public int getCurrentTariff(){
        return currentTariff;
    }

    /**
     * Ignores a status equal to the current one. Hired and HiredManual start a fresh TripRecord,
     * so top-speed tracking restarts. ForHire and ForHireManual drop the trip, and any other
     * status keeps it. For example, Hired then Stopped keeps the trip, and a later Hired replaces
     * it.
     */
    static public void taxiMeterStatusChanged(SetMeterStatus.MeterStatus status){

        if(meterStatus!=status){
            meterStatus = status;
            callback.updateTaxiMeterStatus(status);
            if(meterStatus == SetMeterStatus.MeterStatus.Hired || meterStatus == SetMeterStatus.MeterStatus.HiredManual) {
                synchronized (tripLock ) {
                    currentTrip = new TripRecord();
                }
            }
            else if(meterStatus == SetMeterStatus.MeterStatus.ForHire||meterStatus == SetMeterStatus.MeterStatus.ForHireManual){
                synchronized (tripLock ) {
                    currentTrip = null;
                }
            }
        }

    }

    static public void sendMessageToServer(String msg){
        callback.bluetoothCommand(msg);
    }

    /**
     * The record's top speed is replaced by the one tracked for the current trip, when a trip
     * exists. The device suffix is the name plus "*" while connected, otherwise "-*". A null
     * record sends nothing.
     */
    static public void sendTripRecordToServer(TripRecord tripRecord){
        String deviceName;
        if(bluetoothConnected){
            deviceName=bluetoothDeviceName+"*";
        }
        else
            deviceName="-*";

        if (tripRecord!=null){
            synchronized (tripLock ) {
                if (currentTrip != null)
                    tripRecord.setTopSpeed(currentTrip.getTopSpeed());
            }
            callback.sendTripRecordToServer(tripRecord.formatTripRecord()+deviceName);
        }

    }

    /**
     * Adds the same device suffix as trip records.
     */
    static public void sendShiftRecordToServer(ShiftRecord shiftRecord){
        String deviceName;
        if(bluetoothConnected){
            deviceName=bluetoothDeviceName+"*";
        }
        else
            deviceName="-*";

        callback.sendShiftRecordToServer(shiftRecord.formatShiftRecord()+deviceName);
    }

    /**
     * These methods forward meter events to the hosting service.
     */
    static public void tripRecordReceived(TripRecord tripRecord){
        callback.tripRecordReceived(tripRecord);
    }

    static public void shiftRecordReceived(ShiftRecord shiftRecord){
        callback.shiftRecordReceived(shiftRecord);
    }

    static public void connectionReport(String report){
        callback.bluetoothConnectionState(report);
    }

    /**
     * Adds a class prefix so the service's log can tell these entries apart.
     */
    static public void log(String msg){
        callback.writeLogInfo("TaxiMeterInterface: "+msg);
    }

    /**
     * Set when the disconnected printer is an MPT58. It makes taxiMeterInterfaceBluetooth build a
     * new connection even when one exists.
     */
    public static boolean reconnectMPT58 =false;
    public static boolean reconnectBlueToothPrinter = false;



    /**
     * True from when a retry is scheduled until it runs. It keeps connectivityCheck from posting a
     * second retry.
     */
    private static boolean bluetoothReconnecting=false;
    private static boolean isShutDown = false;
    private static boolean bluetoothConnected=false;
    /**
     * The retry delay in milliseconds, 10 seconds.
     */
    static private final int RECONNECTION_TIME_BLUETOOTH=10000;


    /**
     * Guards currentTrip, because location updates, status changes and record uploads may arrive
     * on different threads.
     */
    private static final Object tripLock = new Object();

    private static Handler bluetoothReconnectionHandler = new Handler();
    /**
     * A retry clears the pending flag and re-runs the full Bluetooth setup, including device selection.
     */
    private static Runnable bluetoothReconnectionRunnable = () -> {
        bluetoothReconnecting = false;
        taxiMeterInterfaceBluetooth();
    };

    /**
     * Acts only in Bluetooth mode with no retry pending. It posts an immediate retry when the
     * driver is neither LoggedOut nor Unavailable, or when a connection is forced. For example, a
     * LoggedOut driver with forcing off gets no retry.
     */
    static public void connectivityCheck () {

        Log.d(TAG, "connectivityCheck: " + bluetoothReconnecting);

        switch (NetCabSettings.getConnectionMode()) {
            case CONNECTION_BLUETOOTH:
                if (Model.getDriverState() != Model.DriverState.LoggedOut && Model.getDriverState() != Model.DriverState.Unavailable) {
                    if (!bluetoothReconnecting) {
                            bluetoothReconnectionHandler.removeCallbacks(bluetoothReconnectionRunnable);
                            bluetoothReconnectionHandler.post(bluetoothReconnectionRunnable);
                            bluetoothReconnecting = true;
                    }
                } else {
                    if (NetCabSettings.getForceBluetoothConnection()) {
                        if (!bluetoothReconnecting) {
                                bluetoothReconnectionHandler.removeCallbacks(bluetoothReconnectionRunnable);
                                bluetoothReconnectionHandler.post(bluetoothReconnectionRunnable);
                                bluetoothReconnecting = true;
                        }

                    }
                    break;
                }
                break;
        }
    }

    static public SetMeterStatus.MeterStatus getMeterStatus(){
        return meterStatus;
    }

    /**
     * Keeps the highest speed seen during the current trip, converting m/s to km/h. For example,
     * 10 m/s gives 36 km/h. Locations without speed, and calls with no trip, change nothing.
     */
    static public void updateCurrentTrip(Location location){
        synchronized (tripLock) {
            if (currentTrip != null && location.hasSpeed()) {
                // m/s to km/h
                float speed = location.getSpeed() * 3600.0F / 1000.0F;
                Log.d(TAG, "Speed changed: " + speed);
                if (speed > currentTrip.getTopSpeed()) {
                    currentTrip.setTopSpeed(speed);
                }
            }
        }
    }

    /**
     * Requests a wake only when a first job exists and its payment type number is not 3. Any
     * exception from the model is printed and swallowed.
     */
    static public void sendWakeScreenRequest(){
        try {
            if (Model.getMyJobsCount() > 0 && Model.getMyJobsAtPosition(0) != null
                    && Model.getMyJobsAtPosition(0).getTypeOfPaymentNumber() != 3) {
                callback.wakeScreen(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Follows the adapter power state. bluetoothAboutToTurnOn makes STATE_ON rerun the setup only
     * after a TURNING_ON seen by this receiver.
     */
    private static BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        private boolean bluetoothAboutToTurnOn;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            mContext= context;

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
                switch(state){
                    case BluetoothAdapter.STATE_OFF:

                        // The connection is stopped but the field is kept. Calling
                        // getBluetoothAdapter next may turn the adapter back on, which then
                        // produces TURNING_ON and ON and a new setup.
                        if(btConnection !=null) {
                            btConnection.stopConnection();
                        }
                        Log.d(TAG,"Bluetooth off");
                        log("Bluetooth off!");

                        getBluetoothAdapter();
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG,"Turning Bluetooth off...");
                        log("Turning Bluetooth off!");
                        break;

                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG,"Bluetooth on");
                        log("Bluetooth on!");
                        if(bluetoothAboutToTurnOn) {
                            Log.d(TAG, "Restarting bluetooth");
                            log("Restarting Bluetooth!");
                            taxiMeterInterfaceBluetooth();
                            bluetoothAboutToTurnOn = false;
                        }
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG,"Turning Bluetooth on...");
                        log("Turning Bluetooth on!");
                        bluetoothAboutToTurnOn=true;

                        break;

                    default:
                        Log.d(TAG,"Unknown bluetooth action: "+state);
                        log("Unknown bluetooth action: "+state);
                }
            }


        }
    };


    /**
     * Only a disconnect changes anything. The other device actions are only logged.
     */
    private static BroadcastReceiver bluetoothDeviceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            Log.d(TAG,"bluetoothDeviceBroadcastReceiver: "+action);


            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.d(TAG,"Device found");

            }
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

                Log.d(TAG,"Device is now connected");


            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                Log.d(TAG,"Done searching");

            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {

                Log.d(TAG,"Device is about to disconnect");

            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

                Log.d(TAG,"Device has disconnected");

                // Always unregister the listener
                try {
                    // Unregistered here so the next Bluetooth setup can register it again.
                    service.unregisterReceiver(bluetoothDeviceBroadcastReceiver);
                }catch (Exception e){
                    e.printStackTrace();
                }

                // For an MPT58 printer the connection is marked for rebuilding, and
                // bluetoothConnectionHasShutDown clears btConnection and schedules a retry.
                if(NetCabService.printService!=null) {
                    if (NetCabService.printService.activePrinterType == PrintService.PrinterType.MPT58) {
                        reconnectMPT58 = true;
                        bluetoothConnectionHasShutDown();
                    }
                }

                // Cleared on every disconnect, whatever the printer type.
                NetCabService.printService = null;

                if(getBluetoothAdapter()!=null) {
                    if(getBluetoothAdapter().isEnabled()){

                        if(Model.getDriverState()!= Model.DriverState.LoggedOut && Model.getDriverState()!= Model.DriverState.Unavailable){

                            // When forcing is off, a delayed retry replaces any pending one. After
                            // an MPT58 disconnect with an active driver, both paths schedule a
                            // retry, but removeCallbacks leaves a single run 10 seconds later.
                            if(NetCabSettings.getForceBluetoothConnection()==false){
                                bluetoothReconnectionHandler.removeCallbacks(bluetoothReconnectionRunnable);
                                bluetoothReconnectionHandler.postDelayed(bluetoothReconnectionRunnable, RECONNECTION_TIME_BLUETOOTH);
                                bluetoothReconnecting=true;
                            }

                        }

                    }
                }


            }
        }
    };

}
