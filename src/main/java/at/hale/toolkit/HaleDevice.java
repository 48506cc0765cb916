package at.hale.toolkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import at.hale.toolkit.exceptions.CommandCurrentlyUnavailableException;
import at.hale.toolkit.exceptions.NotYetConnectedException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;
import at.hale.toolkit.test.MockBluetoothDevice;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;

public abstract class HaleDevice extends BroadcastReceiver implements Closeable {

    /**
     * Android Toolkit version
     */
    public final static String VERSION = "2.2.4.28";

    /**
     * The Serial Port Profile UUID, used for both secure and insecure RFCOMM sockets.
     */
    private final static UUID sSerialDevice = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final static int MAX_RETRIES = Settings.getInt("max_retries");
    private final static int TRY_INSECURE_CONNECTION_AFTER_X_RETRIES = Settings.getInt("try_insecure_connection_after_x_retries");
    protected final static int WATCH_INTERVAL = Settings.getInt("watch_interval");
    /**
     * Multiplies by 1,000,000, treating the setting as milliseconds, to compare against
     * System.nanoTime(); a setting of 250 gives 250,000,000 ns.
     */
    protected static long STATUS_POLLING_INTERVAL = Settings.getInt("polling_interval") * 1000000L;
    protected final static long READ_DATA_TIMEOUT = Settings.getLong("read_data_timeout");

    /**
     * Volatile because the watcher thread and the UI thread both read and replace it.
     */
    protected volatile ConnectionTask mConnectionTask;
    protected WatchThread mWatchThread;
    protected boolean mReceiverRegistered = false;

    protected final Context mContext;
    protected final BluetoothAdapterProvider mBluetoothAdapter;
    protected final BluetoothDeviceProvider mDevice;

    protected final ConcurrentHashMap<Integer, OnConnectListener> mOnConnectListeners = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Integer, OnBluetoothVersionListener> mOnBluetoothVersionListeners = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Integer, OnPowerListener> mOnPowerListeners = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Integer, OnStatusChangeListener> mOnStatusChangeListeners = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Integer, OnStatusListener> mOnStatusListeners = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Integer, OnTripListener> mOnTripListeners = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Integer, OnCloseListener> mOnCloseListeners = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Integer, OnErrorListener> mOnErrorListeners = new ConcurrentHashMap<>();

    protected Status mLastStatus = Status.UNKNOWN;
    protected Trip mLastTrip = null;

    /**
     * The internal driver of events between AsyncTask and UI thread
     */
    protected static enum Event {
        CONNECTED,
        COMMAND,
        DATA,
        ERROR
    }

    protected HaleDevice(Context context, BluetoothAdapterProvider adapter, BluetoothDeviceProvider device) {
        // The application context outlives any activity, so registering the receiver on it does
        // not tie this instance to a shorter-lived context.
        mContext = context.getApplicationContext();
        mBluetoothAdapter = adapter;
        mDevice = device;
        // The log level is global; each new instance sets it again from Settings.
        at.hale.toolkit.Log.setLogLevel(Settings.getInt("log_level"));
    }

    HaleDevice(Context context, BluetoothAdapterProvider adapter, String mac) {
        this(context, adapter, adapter.getRemoteDevice(mac));
    }

    /**
     * Get notified when a connection to the taxi-status-beacon was established.
     *
     * @param listener
     */
    public void addOnConnectListener(OnConnectListener listener) {
        // Listeners are keyed by hashCode, here and in every add and remove below. Adding the same
        // listener twice keeps one entry, two listeners with equal hash codes replace each other,
        // and remove drops whichever listener holds that hash.
        mOnConnectListeners.put(listener.hashCode(), listener);
    }

    /**
     * Stop getting notified when a connection to the taxi-status-beacon was established.
     *
     * @param listener
     */
    public void removeOnConnectListener(OnConnectListener listener) {
        mOnConnectListeners.remove(listener.hashCode());
    }

    /**
     * Get notified when the bluetooth-version arrives.
     *
     * @param listener
     */
    public void addOnBluetoothVersionListener(OnBluetoothVersionListener listener) {
        mOnBluetoothVersionListeners.put(listener.hashCode(), listener);
    }

    /**
     * Stop getting notified when the bluetooth-version arrives.
     *
     * @param listener
     */
    public void removeOnBluetoothVersionListener(OnBluetoothVersionListener listener) {
        mOnBluetoothVersionListeners.remove(listener.hashCode());
    }

    /**
     * Get notified when the transmit-power-level arrives.
     *
     * @param listener
     */
    public void addOnPowerListener(OnPowerListener listener) {
        mOnPowerListeners.put(listener.hashCode(), listener);
    }

    /**
     * Stop getting notified when the transmit-power-level arrives.
     *
     * @param listener
     */
    public void removeOnPowerListener(OnPowerListener listener) {
        mOnPowerListeners.remove(listener.hashCode());
    }

    /**
     * Get notified when the taxi-status changes.
     *
     * @param listener
     */
    public void addOnStatusChangeListener(OnStatusChangeListener listener) {
        mOnStatusChangeListeners.put(listener.hashCode(), listener);
    }

    /**
     * Stop getting notified when the taxi-status changes.
     *
     * @param listener
     */
    public void removeOnStatusChangeListener(OnStatusChangeListener listener) {
        mOnStatusChangeListeners.remove(listener.hashCode());
    }

    /**
     * Get notified when the taxi-status updates.
     *
     * @param listener
     */
    public void addOnStatusListener(OnStatusListener listener) {
        mOnStatusListeners.put(listener.hashCode(), listener);
    }

    /**
     * Stop getting notified when the taxi-status updates.
     *
     * @param listener
     */
    public void removeOnStatusListener(OnStatusListener listener) {
        mOnStatusListeners.remove(listener.hashCode());
    }

    /**
     * Get notified when a new trip arrives.
     *
     * @param listener
     */
    public void addOnTripListener(OnTripListener listener) {
        mOnTripListeners.put(listener.hashCode(), listener);
    }

    /**
     * Stop getting notified when a new trip arrives.
     *
     * @param listener
     */
    public void removeOnTripListener(OnTripListener listener) {
        mOnTripListeners.remove(listener.hashCode());
    }

    /**
     * Get notified when the connection to the taxi-status-beacon was closed.
     *
     * @param listener
     */
    public void addOnCloseListener(OnCloseListener listener) {
        mOnCloseListeners.put(listener.hashCode(), listener);
    }

    /**
     * Stop getting notified when the connection to the taxi-status-beacon was closed.
     *
     * @param listener
     */
    public void removeOnCloseListener(OnCloseListener listener) {
        mOnCloseListeners.remove(listener.hashCode());
    }

    /**
     * Get notified when something throws an exception.
     *
     * @param listener
     */
    public void addOnErrorListener(OnErrorListener listener) {
        mOnErrorListeners.put(listener.hashCode(), listener);
    }

    /**
     * Stop getting notified when something throws an exception.
     *
     * @param listener
     */
    public void removeOnErrorListener(OnErrorListener listener) {
        mOnErrorListeners.remove(listener.hashCode());
    }

    /**
     * Read the MAC address of the taxi-status-beacon.
     *
     * @return the MAC address
     */
    public String getMac() {
        return mDevice.getAddress();
    }

    /**
     * @return <code>true</code> if a connection to the taxi-status-beacon is established,
     * <code>false</code> if not
     */
    public boolean isConnected() {
        return mConnectionTask != null &&
                !mConnectionTask.isCancelled() &&
                mConnectionTask.isConnected();
    }

    /**
     * @return <code>true</code> if the device is trying to establish a connection to the taxi-status-beacon,
     * <code>false</code> if not
     */
    public boolean isConnecting() {
        return mConnectionTask != null &&
                !mConnectionTask.isCancelled() &&
                mConnectionTask.isConnecting;
    }

    /**
     * Connects to the taxi-status-beacon.
     *
     * A new connection-task will be created to connect to the taxi-status-beacon. If the connection-task
     * succeeds OnConnectListener's onConnect method will be called.
     *
     * If the connection-task fails, it retries up to MAX_RETRIES times. If all attempts fail
     * OnErrorListener's onError method will be called exactly one time.
     *
     * @param watch watch the connection to the beacon: re-connect automatically if the connection is lost.
     *              If watch is set to false, #connect(false) can be called later to actually stop the thread.
     */
    public void connect(boolean watch) {
        // The flag prevents a second registration of the same receiver and tells close() whether
        // unregisterReceiver is needed.
        if (!mReceiverRegistered){
            IntentFilter ifilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            ifilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(this, ifilter);
            mReceiverRegistered = true;
        }

        if (watch) {
            if (mWatchThread == null || !mWatchThread.isAlive() || mWatchThread.isInterrupted()) {
                mWatchThread = getNewWatchThread();
                mWatchThread.start();
            }
        } else { // watch === false
            // A missing, dead or interrupted watcher is replaced by a one-shot one that connects
            // once and ends.
            if (mWatchThread == null || !mWatchThread.isAlive() || mWatchThread.isInterrupted()) {
                mWatchThread = getNewWatchThread();
                mWatchThread.runOnce = true;
                mWatchThread.start();
            } else {
                // Setting runOnce on a live watching thread makes its next pass force a fresh
                // connection and then return, which is how connect(false) stops an existing
                // watcher.
                mWatchThread.runOnce = true;
            }
        }
    }

    /**
     * Calls HaleDevice#connect(boolean watch) with watch set to false.
     *
     */
    public void connect() {
        this.connect(false);
    }

    /**
     * Executes the provided command.
     *
     * If the taxi-status-beacon is not connected a NotYetConnectedException is thrown. Otherwise the
     * command will be sent to the beacon.
     *
     * If this.#isConnecting() === true it is assumed the connection-task is currently initializing
     * the output.
     *
     * The command runs asynchronously: this method returns "immediately". For the actual result of
     * the command see the _OnError listeners.
     *
     * @param command the command to execute
     * @throws NotYetConnectedException
     */
    protected void execute(CommandSequence command) throws NotYetConnectedException {
        execute(command, false);
    }

    /**
     * Executes the provided command.
     *
     * If the taxi-status-beacon is not connected a NotYetConnectedException is thrown. Otherwise the
     * command will be sent to the beacon.
     *
     * If this.#isConnecting() === true it is assumed the connection-task is currently initializing
     * the output.
     *
     * The command runs asynchronously: this method returns "immediately". For the actual result of
     * the command see the _OnError listeners.
     *
     * @param command the command to execute
     * @param once should this command only be executed once?
     * @throws NotYetConnectedException
     */
    protected void execute(CommandSequence command, boolean once) throws NotYetConnectedException {
        // Commands are accepted while connecting as well as once connected; they go to the current
        // task.
        if (!this.isConnecting() && !this.isConnected()) {
            throw new NotYetConnectedException();
        }
        if (once) {
            // Deduplication is by command class only, so a queued SetTransmitPower(2) keeps a
            // later SetTransmitPower(6) sent with once set from being queued.
            if (!mConnectionTask.isCommandQueued(command)) {
                mConnectionTask.addCommand(command);
            }
        } else {
            mConnectionTask.addCommand(command);
        }
    }

    /**
     * Cancels any background tasks and potentially closes open connections.
     */
    @Override
    public void close() {
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(this);
            mReceiverRegistered = false;
        }

        if (mWatchThread != null) {
            // The watcher is interrupted before the task is cancelled; in the other order the
            // watcher could see no live task and start a new connection after close.
            mWatchThread.interrupt();
            mWatchThread = null;
        }

        cancelConnectionTask();
    }

    protected void cancelConnectionTask() {
        if(mConnectionTask != null) {
            // cancel(false) does not interrupt doInBackground. The retry loop notices through
            // isCancelled(), and a blocking socket connect() runs to its end first. AsyncTask then
            // calls onCancelled instead of onPostExecute.
            mConnectionTask.cancel(false);
            mConnectionTask = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
            final Object obj = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String mac = null;
            if (obj instanceof BluetoothDevice) {
                mac = ((BluetoothDevice)obj).getAddress();
            } else if (obj instanceof MockBluetoothDevice) {
                mac = ((MockBluetoothDevice)obj).getAddress();
            }
            // ACL disconnects of other devices are ignored; MockBluetoothDevice lets tests send
            // this broadcast.
            if (obj == null || mac == null || !mac.equals(mDevice.getAddress())) return;

            // Only cancels the task; reconnecting is left to a watching thread.
            cancelConnectionTask();
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing state extra is treated as STATE_OFF and cancels the task.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                cancelConnectionTask();
            }
        }
    }

    /**
     * Fetch the bluetooth-version of the taxi-status-beacon.
     *
     * OnBluetoothVersionListener's onVersion method will be called after the version arrives.
     *
     * @throws NotYetConnectedException
     * @throws CommandCurrentlyUnavailableException
     */
    public void fetchBluetoothVersion() throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        execute(new BluetoothVersion());
    }

    /**
     * Fetch the transmit-power-level of the taxi-status-beacon.
     *
     * OnPowerListener's onPower method will be called after the transmit-power-level arrives.
     *
     * If not found this.onPower's second parameter will be null.
     *
     * @throws NotYetConnectedException
     * @throws CommandCurrentlyUnavailableException
     */
    public void fetchTransmitPower() throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        execute(new TransmitPower());
    }

    /**
     * Set the transmit-power-level of the taxi-status-beacon to a default value: LOW, MEDIUM or HIGH.
     *
     * OnPowerListener's onPower method will then be called.
     *
     * @param power the Power object
     * @throws NotYetConnectedException
     * @throws CommandCurrentlyUnavailableException
     */
    public void setTransmitPower(Power power) throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        int level;
        // These levels map back through onCommandResult: -5 reads as LOW, 2 as MEDIUM and 6 as
        // HIGH.
        switch (power) {
            case LOW:
                level = -5;
                break;
            case HIGH:
                level = 6;
                break;
            default:
                level = 2;
                break;
        }

        setTransmitPower(level);
    }

    /**
     * Set the transmit-power-level of the taxi-status-beacon.
     *
     * @param level the transmit-power-level
     * @throws NotYetConnectedException
     * @throws CommandCurrentlyUnavailableException
     */
    public abstract void setTransmitPower(int level) throws NotYetConnectedException, CommandCurrentlyUnavailableException;

    /**
     * Fix the configuration of the taxi-status-beacon's Bluetooth module: UART baud rate and
     * transmit-power-level.
     *
     * @throws NotYetConnectedException
     */
    public void fixBluetoothModuleConf() throws NotYetConnectedException {
        // once=true keeps repeated calls from queueing these twice; the baud rate command goes
        // first, then the power.
        execute(new FixUartBaudRate(FixUartBaudRate.BaudRate.BAUD_1200N), true);
        execute(new SetTransmitPower(6), true);
    }

    /**
     * Fetch the stored trip from the taxi-status-beacon.
     *
     * @throws NotYetConnectedException
     */
    public abstract void fetchStoredTrip() throws NotYetConnectedException;

    /**
     * Returns the taxi-status of the last poll.
     *
     * @return The taxi-status of the last poll.
     */
    public Status getTaxiStatus(){
        return mLastStatus;
    }

    /**
     * Called when data arrived from the taxi-status-beacon.
     *
     * To be overridden to implement custom data handling.
     *
     * @param data the arrived data
     */
    protected abstract void onData(String data);

    /**
     * Called when a command finished executing and output arrived.
     *
     * @param command the executed command class
     * @param data the returned output
     */
    protected void onCommandResult(Class<?> command, String data) {
        if (command == BluetoothVersion.class) {
            for(OnBluetoothVersionListener listener : mOnBluetoothVersionListeners.values()){
                listener.onVersion(this, data);
            }
        } else if (command == TransmitPower.class) {
            // A non-numeric reply makes Integer.valueOf throw NumberFormatException on the UI
            // thread. Null data passes null for both power and level.
            final Integer level = data == null ? null : Integer.valueOf(data);
            Power type = null;
            if (level != null) {
                // 6 and above is HIGH, -4 and below is LOW, everything between is MEDIUM.
                if (level >= 6) {
                    type = Power.HIGH;
                } else if (level <= -4) {
                    type = Power.LOW;
                } else {
                    type = Power.MEDIUM;
                }
            }

            for(OnPowerListener listener : mOnPowerListeners.values()){
                listener.onPower(this, type, level);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Any remaining receiver, watcher or task means close() was never called; close() still
        // runs here so the receiver is unregistered.
        if (mReceiverRegistered || mWatchThread != null || mConnectionTask != null) {
            Log.e("You should call #close when you don't need this %s instance anymore! Issues will arise if you connect multiple instances to the same physical device!", getClass().getName());
        }
        close();
    }

    protected abstract WatchThread getNewWatchThread();

    /**
     * An abstract class that watches the connection to the taxi-status-beacon and takes care of
     * re-connecting, eventually. The Thread can also run once.
     */
    protected abstract class WatchThread extends Thread {
        protected volatile boolean runOnce = false;

        @Override
        public void run() {
            // start heartbeat
            HeartbeatThread heartbeatThread = new HeartbeatThread(mContext);
            // run() rather than start(): the heartbeat executes on this watcher thread, and the
            // loop below begins only after it returns.
            heartbeatThread.run(); // actually run heartbeat in the same thread

            while (!isInterrupted()) { // check for interruption
                // mConnectionTask is volatile and cancelConnectionTask can null it from another
                // thread between reads, which is why each flag checks it for null again.
                final boolean connecting = mConnectionTask != null && !mConnectionTask.isCancelled();
                final boolean connected = connecting && mConnectionTask != null && mConnectionTask.isConnected();
                final boolean connectionTrying = connecting && mConnectionTask != null && mConnectionTask.isConnecting;

                // reconnect or connect when disconnected (or runOnce == true) except when we are currently trying to connect
                if (runOnce || !connecting || !connected && !connectionTrying) {
                    String logmsg;
                    if (runOnce) {
                        if (connected) {
                            logmsg = "Force reconnect of apparently connected device %s.";
                        } else if (connectionTrying) {
                            logmsg = "Force reconnect while already trying to connect device %s.";
                        } else if (connecting) {
                            logmsg = "Reconnect disconnected device %s.";
                        } else {
                            logmsg =  "Connect device %s.";
                        }
                    } else {
                        logmsg = "Watcher: (Re-)connect disconnected device %s.";
                    }
                    Log.i(logmsg, mDevice.getAddress());

                    // Cancelling first makes the old task stop retrying, and its onCancelled
                    // closes its socket.
                    cancelConnectionTask();
                    // A running discovery slows down RFCOMM connects, so it is stopped before each
                    // new task.
                    mBluetoothAdapter.cancelDiscovery();

                    mConnectionTask = getNewConnectionTask();
                    // THREAD_POOL_EXECUTOR lets this long-running task run alongside other
                    // AsyncTasks instead of on the default serial executor.
                    mConnectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDevice);
                }

                // A runOnce watcher makes exactly one pass and ends, so the next connect() call
                // finds a dead thread and starts a new one.
                if (runOnce) {
                    return;
                }

                // sleep before repeat
                try {
                    Thread.sleep(WATCH_INTERVAL);
                } catch (InterruptedException e) {
                    // Thread.sleep clears the interrupt flag when it throws, so the loop condition
                    // would no longer see the interrupt; breaking here is what ends the watcher.
                    break;
                }
            }
            Log.i("Watcher: Got stopped.");
        }

        protected abstract ConnectionTask getNewConnectionTask();
    }

    /**
     * An abstract asynchronous task that connects to the taxi-status-beacon and works off the
     * queued commands, eventually notifying the registered observers about the results.
     */
    protected abstract class ConnectionTask extends AsyncTask<BluetoothDeviceProvider, Object, Exception> {
        /**
         * Starts true so execute() accepts commands as soon as the task exists, before
         * doInBackground has opened the streams; they wait in mCommands.
         */
        volatile boolean isConnecting = true;

        private volatile BluetoothSocketProvider mSocket = null;

        protected volatile OutputStream mOut = null;
        protected volatile InputStream mIn = null;
        /**
         * One queue per task: a replacement task starts empty and commands queued on the old one
         * are dropped with it.
         */
        protected volatile ConcurrentLinkedQueue<CommandSequence> mCommands = new ConcurrentLinkedQueue<>();
        protected long mNextPoll = System.nanoTime();
        protected boolean mInCommandMode = false;

        /**
         * Tries to connect to the taxi-status-beacon. It tries this up to MAX_RETRIES times.
         *
         * Note that the result of this method will be given to onPostExecute.
         *
         * @param devices the taxi-status-beacon device
         * @return a connection/IO exception (if any)
         */
        @Override
        protected Exception doInBackground(BluetoothDeviceProvider... devices) {
            mInCommandMode = false;

            // Only the first device is used.
            final BluetoothDeviceProvider device = devices[0];
            Exception result = null;

            int attempt = 0;
            // The loop also ends once isConnected() is true.
            while (!isCancelled() && !isConnected() && attempt < MAX_RETRIES) {
                attempt++;
                Log.i("%s connection attempt %d of %d for device %s.", attempt <= TRY_INSECURE_CONNECTION_AFTER_X_RETRIES ? "Secure" : "Insecure", attempt, MAX_RETRIES, device.getAddress());
                try {
                    // Attempts up to TRY_INSECURE_CONNECTION_AFTER_X_RETRIES use a secure socket,
                    // later ones an insecure one. With 5 retries and a threshold of 3, attempts 1
                    // to 3 are secure and 4 to 5 insecure.
                    if (attempt <= TRY_INSECURE_CONNECTION_AFTER_X_RETRIES) {
                        // Try a normal secure (normal) connection
                        mSocket = device.createRfcommSocketToServiceRecord(sSerialDevice);
                    } else {
                        // fall back to an insecure connection
                        mSocket = device.createInsecureRfcommSocketToServiceRecord(sSerialDevice);
                    }
                    // A null socket skips connect(); the attempt still counts, without a wait.
                    if (mSocket != null) {
                        mSocket.connect();
                    }
                } catch (IOException e) {
                    // Only the last failure is kept; it is cleared again below if the streams
                    // open.
                    result = e;

                    Log.w("%s connection attempt %d of %d for device %s FAILED!", attempt <= TRY_INSECURE_CONNECTION_AFTER_X_RETRIES ? "Secure" : "Insecure", attempt, MAX_RETRIES, device.getAddress());

                    if (mSocket != null) {
                        try {
                            mSocket.close();
                        } catch (IOException ignore) {
                            // ignore
                        }
                    }
                    mSocket = null;

                    try {
                        // The wait is read from Settings on every failure, not held in a constant
                        // like the other limits.
                        Thread.sleep(Settings.getLong("retry_wait"));
                    } catch (InterruptedException e2) {
                        // An interrupt ends the retries early; result then holds the last
                        // IOException.
                        break;
                    }

                }
            }

            // connection finished
            isConnecting = false;

            // get the streams and notify if connected
            if (isConnected()) {
                try {
                    mOut = mSocket.getOutputStream();
                    mIn = mSocket.getInputStream();
                } catch (IOException e) {
                    Log.w(e);
                    result = e;
                }

                // CONNECTED is published only when both streams exist, and after isConnecting was
                // cleared, so connect listeners see isConnecting() false.
                if (mOut != null && mIn != null) {
                    // all right: connected!
                    publishProgress(Event.CONNECTED);

                    // we don't have any exception: we successfully connected
                    result = null;
                }
            }

            // A non-null result reaches onPostExecute, which reports it to the error listeners.
            // The socket stays open until onPostExecute or onCancelled runs.
            return result;
        }

        protected boolean workCommandQueue() {
            // isCancelled() is checked before each command, so a cancelled task stops between
            // commands, not within one.
            while (!isCancelled() && mCommands.peek() != null) { // while there is something to do
                CommandSequence currentCommand = mCommands.poll();

                Class<?> commandClass = currentCommand.getClass();
                String commandResult = null;
                try {
                    // send command to the taxi-status-beacon
                    commandResult = currentCommand.execute(mIn, mOut, mInCommandMode);
                    Log.d("Command \"%s\" succeeded: \"%s\"", commandClass.getSimpleName(), commandResult);
                } catch (Exception e) {
                    // catch and notify the observers about any exception
                    Log.w(e);
                    publishProgress(Event.ERROR, e);
                    // Other exceptions are reported but the queue goes on. The failed command
                    // still applies its mode flags and publishes COMMAND with a null result. The
                    // polled command is never put back in the queue.
                    if (e instanceof IOException || e instanceof TimeoutException || e instanceof UnexpectedResponseException) {
                        // connection or response problems: stop working the queue
                        return false;
                    }
                }

                // set command mode status
                if (currentCommand.staysInCommandMode) {
                    mInCommandMode = true;
                }
                // Applied after staysInCommandMode, so a command with both flags ends outside
                // command mode.
                if (currentCommand.leavesCommandMode) {
                    mInCommandMode = false;
                }

                // notify about the successful finished command and its result
                publishProgress(Event.COMMAND, commandClass, commandResult);

                // Returning false leaves the remaining commands in mCommands.
                if (currentCommand.triggersReboot) {
                    // the module reboots: stop here, the remaining queued commands run after reconnecting
                    return false;
                }
            }

            // no break - yay!
            return true;
        }

        /**
         * Processes a taxi-status-beacon event (background thread) to do some UI stuff (UI thread).
         *
         * Any observer on an event is notified.
         *
         * @param data the event
         */
        @Override
        protected void onProgressUpdate(Object... data) {
            // Layout per event: COMMAND is [event, Class, String], DATA is [event, String], ERROR
            // is [event, Exception], CONNECTED is [event]. The casts below depend on it.
            final Event event = (Event)data[0];
            switch (event) {
                case COMMAND: {
                    final Class<?> command = (Class<?>) data[1];
                    final String value = (String) data[2];
                    onCommandResult(command, value);
                    break;
                }
                case DATA: {
                    final String value = (String) data[1];
                    onData(value);
                    break;
                }
                case CONNECTED: {
                    for (OnConnectListener listener : mOnConnectListeners.values()) {
                        listener.onConnect(HaleDevice.this);
                    }
                    break;
                }
                case ERROR: {
                    for (OnErrorListener listener : mOnErrorListeners.values()) {
                        listener.onError(HaleDevice.this, (Exception) data[1]);
                    }
                    break;
                }
            }
        }

        /**
         * Notifies any observer about exception (if any happened) and closes the socket.
         */
        @Override
        protected void onPostExecute(Exception result) {
            // Cleared again here for a task cancelled before doInBackground reached that point.
            isConnecting = false;

            if (result != null) {
                onProgressUpdate(Event.ERROR, result);
            }

            // Change listeners fire only when a known status becomes UNKNOWN, so repeated
            // disconnects don't repeat the notification.
            if (mLastStatus != HaleDevice.Status.UNKNOWN) {
                // the status is unknown again: notify about the change
                mLastStatus = HaleDevice.Status.UNKNOWN;
                for (OnStatusChangeListener listener : mOnStatusChangeListeners.values()) {
                    listener.onStatusChange(HaleDevice.this, mLastStatus);
                }
            }

            // Close listeners fire only if a socket is still held. A connection that never
            // succeeded has nulled mSocket after each failure, so it produces an error but no
            // close event.
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException ignore) {
                    // ignore
                }
                mSocket = null;

                // notify about the closed connection
                for (OnCloseListener listener : mOnCloseListeners.values()) {
                    listener.onClose(HaleDevice.this);
                }
            }
        }

        @Override
        protected void onCancelled(Exception e) {
            // close and notify just like after a regular run
            onPostExecute(e);
        }

        /**
         * Queues a command to be executed by this connection task.
         *
         * @param command the command to be executed at some moment
         */
        protected void addCommand(CommandSequence command) {
            mCommands.add(command);
        }

        protected boolean isCommandQueued(CommandSequence command) {
            return isCommandQueued(command.getClass());
        }

        protected boolean isCommandQueued(Class<? extends CommandSequence> command) {
            for (CommandSequence c : mCommands) {
                // Exact class match: instances of a subclass of the given class do not count.
                if (c.getClass() == command) {
                    return true;
                }
            }
            return false;
        }

        protected boolean isConnected() {
            boolean connected = mSocket != null && mSocket.isConnected();

            if (connected) {
                // try reading from the socket
                try {
                    InputStream in = mSocket.getInputStream();
                    // This is true unless getInputStream or available throws; the IOException is
                    // what marks the socket as disconnected.
                    connected = in != null && in.available() > -1;
                } catch (IOException e) {
                    // there is an IOException => we probably aren't connected
                    connected = false;
                }
            }

            return connected;
        }

    }

    public static enum Status {
        UNKNOWN,
        FOR_HIRE,
        HIRED,
        STOPPED
    }

    public static enum Power {
        LOW,
        MEDIUM,
        HIGH
    }

    public static interface OnConnectListener {
        /**
         * Called after the HaleDevice successfully connected to the taxi-status-beacon.
         *
         * @param device this
         */
        public void onConnect(HaleDevice device);
    }

    public static interface OnStatusListener {
        /**
         * Called after the HaleDevice gets its taxi status. Calls are made in regular intervals.
         *
         * @param device this
         * @param status The updated taxi status
         */
        public void onStatus(HaleDevice device, Status status);
    }

    public static interface OnStatusChangeListener {
        /**
         * Called after the HaleDevice gets a new taxi status.
         *
         * @param device this
         * @param status The new taxi status
         */
        public void onStatusChange(HaleDevice device, Status status);
    }

    public static interface OnErrorListener {
        /**
         * Called after the HaleDevice encounters an error.
         *
         * @param device this
         * @param e The exception
         */
        public void onError(HaleDevice device, Exception e);
    }

    public static interface OnCloseListener {
        /**
         * Called after the connection to the taxi-status-beacon was closed.
         *
         * @param device this
         */
        public void onClose(HaleDevice device);
    }

    public static interface OnBluetoothVersionListener {
        /**
         * Called when the bluetooth version in an ASCII String has arrived after calling
         * HaleDevice#fetchBluetoothVersion().
         *
         * @param device this
         * @param version
         */
        public void onVersion(HaleDevice device, String version);
    }

    /**
     * power and dB are both null when the reply carried no data.
     */
    public static interface OnPowerListener {
        /**
         * Called when the transmit-power-level has arrived after calling
         * HaleDevice#fetchTransmitPower().
         *
         * @param device
         * @param power the transmit-power-level as Power
         * @param dB the transmit-power-level in dB
         */
        public void onPower(HaleDevice device, Power power, Integer dB);
    }

    public static interface OnTripListener {
        /**
         * Called when a trip has arrived after calling HaleDevice#fetchStoredTrip().
         *
         * @param device this
         * @param trip the trip
         */
        public void onTrip(HaleDevice device, Trip trip);
    }

}
