/*
 * Drives a taximeter over Bluetooth. A background connection task sets the UART baud rate, polls
 * the taxi status and forwards incoming text, which onData collects in mData until a complete Trip
 * can be parsed. Status replies reach onCommandResult and pass through setStatus, which notifies
 * listeners, starts or cancels the stopped countdown and enters or leaves command mode.
 * mLastStatus is shared by all of these and also decides which commands the public methods accept.
 * A parsed trip moves the status to FOR_HIRE and is kept in mLastTrip for fetchStoredTrip.
 */
package at.hale.toolkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;

import at.hale.toolkit.exceptions.CommandCurrentlyUnavailableException;
import at.hale.toolkit.exceptions.IncompleteTripException;
import at.hale.toolkit.exceptions.InvalidTripDataException;
import at.hale.toolkit.exceptions.NotYetConnectedException;
import at.hale.toolkit.exceptions.TripNotFoundException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class Taximeter extends HaleDevice {
    /**
     * Passed to CountDownTimer as both duration and tick interval, in milliseconds, so the timer
     * fires one onFinish after that long.
     */
    protected static final long STOPPED_TIMEOUT = Settings.getLong("stopped_timeout");
    /**
     * When false, reaching FOR_HIRE enters command mode just as HIRED does; when true, only HIRED
     * does.
     */
    protected static final boolean READ_TRIP_IN_FOR_HIRE = Settings.getBoolean("taximeter_read_trip_in_for_hire");
    /**
     * Collects text across onData calls because one trip may arrive split over several reads; it
     * is cleared on invalid data or a cancelled connection and trimmed after each parsed trip.
     */
    protected final StringBuffer mData = new StringBuffer();
    /**
     * Pending timer that turns STOPPED back into FOR_HIRE; null when none is running.
     */
    protected CountDownTimer mStoppedCountDown;

    public Taximeter(Context context, BluetoothAdapter adapter, BluetoothDevice dev) {
        super(context, new AndroidBluetoothAdapter(adapter), new AndroidBluetoothDevice(dev));
    }

    public Taximeter(Context context, BluetoothAdapter adapter, String address) {
        super(context, new AndroidBluetoothAdapter(adapter), address);
    }

    public Taximeter(Context context, BluetoothDevice dev) {
        super(context, new AndroidBluetoothAdapter(), new AndroidBluetoothDevice(dev));
    }

    public Taximeter(Context context, BluetoothAdapterProvider adapterProvider, BluetoothDeviceProvider deviceProvider) {
        super(context, adapterProvider, deviceProvider);
    }

    public Taximeter(Context context, BluetoothAdapterProvider adapterProvider, String address) {
        super(context, adapterProvider, address);
    }

    public Taximeter(Context context, String address) {
        super(context, new AndroidBluetoothAdapter(), address);
    }

    @Override
    protected void cancelConnectionTask() {
        // Leftover fragments from the old connection would otherwise be joined to the next
        // connection's data and parsed together.
        mData.setLength(0);

        super.cancelConnectionTask();
    }

    @Override
    public void fetchBluetoothVersion() throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        // While STOPPED the device refuses these queries; the transmit power fetch below applies
        // the same check.
        if (mLastStatus == Status.STOPPED) {
            throw new CommandCurrentlyUnavailableException();
        }

        execute(new BluetoothVersion());
    }

    @Override
    public void fetchTransmitPower() throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        if (mLastStatus == Status.STOPPED) {
            throw new CommandCurrentlyUnavailableException();
        }

        execute(new TransmitPower());
    }

    @Override
    public void setTransmitPower(int power) throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        // Power changes are refused while HIRED or STOPPED; the Power overload below applies the
        // same check before delegating.
        if (mLastStatus == Status.HIRED || mLastStatus == Status.STOPPED) {
            throw new CommandCurrentlyUnavailableException();
        }

        execute(new SetTransmitPower(power));
    }

    @Override
    public void setTransmitPower(HaleDevice.Power power) throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        if (mLastStatus == Status.HIRED || mLastStatus == Status.STOPPED) {
            throw new CommandCurrentlyUnavailableException();
        }

        super.setTransmitPower(power);
    }

    @Override
    public void fetchStoredTrip() throws NotYetConnectedException {
        // new Handler() binds to the calling thread's Looper, so that thread must have one;
        // listeners are called 10 ms later, not inside this call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Until a trip has been parsed on this instance, error listeners get a
                // TripNotFoundException instead.
                if (mLastTrip == null) {
                    TripNotFoundException e = new TripNotFoundException("There is no stored trip, yet!");

                    Log.w(e);

                    for (OnErrorListener listener : mOnErrorListeners.values()) {
                        listener.onError(Taximeter.this, e);
                    }

                    return;
                }

                Log.i(mLastTrip.toString());

                for (HaleDevice.OnTripListener listener : mOnTripListeners.values()) {
                    listener.onTrip(Taximeter.this, mLastTrip);
                }
            }
        }, 10L);
    }

    @Override
    protected void onCommandResult(Class<?> command, String data) {
        super.onCommandResult(command, data);

        if (command == TaxiStatus.class) {
            // Enum valueOf throws IllegalArgumentException if data is not exactly a constant name.
            TaxiStatus.Status taxiStatus = TaxiStatus.Status.valueOf(data);

            // LOW always maps to HIRED, while HIGH depends on the previous status. For example,
            // HIRED followed by HIGH becomes STOPPED and starts the countdown. STOPPED followed by
            // HIGH stays STOPPED, which only re-notifies OnStatusListeners.
            if (taxiStatus == TaxiStatus.Status.LOW) {
                setStatus(Status.HIRED);
            } else if (taxiStatus == TaxiStatus.Status.HIGH) {
                switch (mLastStatus) {
                    case UNKNOWN:
                        setStatus(Status.UNKNOWN);
                        break;
                    case FOR_HIRE:
                        setStatus(Status.FOR_HIRE);
                        break;
                    case HIRED:
                    case STOPPED:
                        setStatus(Status.STOPPED);
                        break;
                }
            }
        }
    }

    @Override
    protected void onData(String data) {
        mData.append(data);

        Trip trip = null;

        try {
            // The whole buffer is parsed again on every chunk, not just the new data.
            trip = new Trip(mData.toString());

            if (Settings.getBoolean("trip_auto_sanitize")) {
                trip.sanitize(mContext);
            }
        } catch (TripNotFoundException ignored) {
        } catch (IncompleteTripException ignored) {
        } catch (InvalidTripDataException e) {
            // Only invalid data discards the buffer; not-found and incomplete trips leave it
            // intact so the next chunk can complete them.
            Log.w(e);

            mData.setLength(0); // Reset buffer

            // After this reset, a later HIGH reply keeps UNKNOWN rather than moving to STOPPED.
            setStatus(Status.UNKNOWN);

            for (OnErrorListener listener : mOnErrorListeners.values()) {
                listener.onError(this, e);
            }
        }

        if (trip != null) {
            Log.i(trip.toString());

            // Removes text from the buffer start up to 22 characters past the header's start and
            // keeps the rest for the next parse; with the header at 5, delete(0, 27) drops
            // characters 0 to 26.
            int startIndex = mData.indexOf(Trip.TRIP_HEADER);

            // Drop the consumed trip data from the buffer
            mData.delete(0, startIndex + 22);

            // Status listeners see FOR_HIRE before mLastTrip is replaced and trip listeners are
            // called.
            setStatus(Status.FOR_HIRE);

            mLastTrip = trip;

            for (OnTripListener listener : mOnTripListeners.values()) {
                listener.onTrip(this, trip);
            }
        }
    }

    @Override
    protected WatchThread getNewWatchThread() {
        return new MyWatchThread();
    }

    private void setStatus(Status status) {
        for (OnStatusListener listener : mOnStatusListeners.values()) {
            listener.onStatus(this, status);
        }

        // OnStatusListeners hear every reported status, including repeats; only a real change goes
        // further.
        if (mLastStatus == status) {
            return; // Nothing to do here.
        }

        Log.i("Taxi status changed from: \"%s\" to \"%s\"", mLastStatus.toString(), status.toString());

        // This must run before mLastStatus is overwritten because it compares against the old
        // value. Entering STOPPED starts the timer and any other change cancels it. When the timer
        // fires, setStatus(FOR_HIRE) takes the else branch and clears the finished timer.
        if (mLastStatus != Status.STOPPED && status == Status.STOPPED) {
            mStoppedCountDown = new CountDownTimer(STOPPED_TIMEOUT, STOPPED_TIMEOUT) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // UNUSED
                }

                @Override
                public void onFinish() {
                    setStatus(Status.FOR_HIRE);
                }
            }.start();
        } else if (mStoppedCountDown != null) {
            mStoppedCountDown.cancel();
            mStoppedCountDown = null;
        }

        mLastStatus = status;

        // UNKNOWN sends neither command. A NotYetConnectedException is swallowed so the change is
        // still reported while disconnected.
        try {
            if (mLastStatus == Status.HIRED ||
                    (!READ_TRIP_IN_FOR_HIRE && mLastStatus == Status.FOR_HIRE)) {
                execute(new EnterCommandMode(), true);
            } else if (mLastStatus == Status.STOPPED) {
                execute(new LeaveCommandMode(), true); // Clean exit out of command mode.
            }
        } catch (NotYetConnectedException ignored) {
        }

        // Reached only when the status actually changed.
        for (OnStatusChangeListener listener : mOnStatusChangeListeners.values()) {
            listener.onStatusChange(this, mLastStatus);
        }
    }

    protected class MyWatchThread extends WatchThread {
        @Override
        protected ConnectionTask getNewConnectionTask() {
            return new MyConnectionTask();
        }
    }

    protected class MyConnectionTask extends ConnectionTask {
        @Override
        protected Exception doInBackground(BluetoothDeviceProvider... args) {
            // The base task connects first; any exception it returns ends the task before commands
            // are queued.
            Exception exception = super.doInBackground(args);

            if (exception != null) {
                return exception;
            }

            // isCommandQueued keeps these from being queued twice. The initial TaxiStatus query
            // supplies the first status.
            if (!isCommandQueued(FixUartBaudRate.class)) {
                addCommand(new FixUartBaudRate(FixUartBaudRate.BaudRate.BAUD_1200N));
            }

            if (!isCommandQueued(TaxiStatus.class)) {
                addCommand(new TaxiStatus());
            }

            // Each pass checks for cancellation, reads, publishes and may schedule a poll; the
            // task ends with null once workCommandQueue returns false.
            do {
                if (isCancelled()) {
                    return null;
                }

                String data = null;

                try {
                    // A timeout leaves data null and the loop simply goes on, while an IOException
                    // ends the task and is returned.
                    data = CommandSequence.read(mIn, READ_DATA_TIMEOUT, 0);
                } catch (IOException e) {
                    Log.w(e);

                    return e;
                } catch (TimeoutException ignored) {
                }

                if (!TextUtils.isEmpty(data)) {
                    publishProgress(Event.DATA, data);
                }

                // Polling pauses while STOPPED, so that state is left through the countdown or
                // another status result. mNextPoll is measured against System.nanoTime().
                if (mLastStatus != HaleDevice.Status.STOPPED && System.nanoTime() > mNextPoll) {
                    if (!isCommandQueued(TaxiStatus.class)) {
                        mCommands.add(new TaxiStatus());
                    }

                    mNextPoll = System.nanoTime() + STATUS_POLLING_INTERVAL;
                }
            } while (workCommandQueue());

            return null;
        }
    }
}
