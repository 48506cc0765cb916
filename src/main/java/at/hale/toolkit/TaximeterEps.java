/*
 * Talks to a taximeter that reports single events rather than whole trips. The connection task
 * sets a 2400 baud UART and forwards incoming text, and onData parses TaximeterEvent records out
 * of mData. Each new event sets the status directly, and a trip is built from a stored start event
 * together with the FOR_HIRE event that closes it. mLastEvent holds that start event between
 * calls, and mLastTrip keeps the latest built trip for fetchStoredTrip. No status polling, command
 * mode or stopped countdown is used.
 */
package at.hale.toolkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import at.hale.toolkit.exceptions.CommandCurrentlyUnavailableException;
import at.hale.toolkit.exceptions.EventNotFoundException;
import at.hale.toolkit.exceptions.InvalidEventDataException;
import at.hale.toolkit.exceptions.NotYetConnectedException;
import at.hale.toolkit.exceptions.TripNotFoundException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class TaximeterEps extends HaleDevice {
    /**
     * Collects text across onData calls until a full event can be parsed; it is cleared on invalid
     * data and trimmed after each event.
     */
    protected final StringBuffer mData = new StringBuffer();
    /**
     * Last accepted event, used as the trip start and to drop exact repeats.
     */
    private TaximeterEvent mLastEvent;

    public TaximeterEps(Context context, BluetoothAdapter adapter, BluetoothDevice dev) {
        super(context, new AndroidBluetoothAdapter(adapter), new AndroidBluetoothDevice(dev));
    }

    public TaximeterEps(Context context, BluetoothAdapter adapter, String address) {
        super(context, new AndroidBluetoothAdapter(adapter), address);
    }

    public TaximeterEps(Context context, BluetoothDevice dev) {
        super(context, new AndroidBluetoothAdapter(), new AndroidBluetoothDevice(dev));
    }

    public TaximeterEps(Context context, BluetoothAdapterProvider adapterProvider, BluetoothDeviceProvider deviceProvider) {
        super(context, adapterProvider, deviceProvider);
    }

    public TaximeterEps(Context context, BluetoothAdapterProvider adapterProvider, String address) {
        super(context, adapterProvider, address);
    }

    public TaximeterEps(Context context, String address) {
        super(context, new AndroidBluetoothAdapter(), address);
    }

    @Override
    public void setTransmitPower(int power) throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        execute(new SetTransmitPower(power));
    }

    @Override
    public void fetchStoredTrip() throws NotYetConnectedException {
        // Reports mLastTrip to listeners 10 ms later on the calling thread's Looper, or reports an
        // error if no trip has been built yet.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLastTrip == null) {
                    TripNotFoundException e = new TripNotFoundException("There is no stored trip, yet!");
                    Log.w(e);

                    for (OnErrorListener listener : mOnErrorListeners.values()) {
                        listener.onError(TaximeterEps.this, e);
                    }

                    return;
                }

                Log.i(mLastTrip.toString());

                for (OnTripListener listener : mOnTripListeners.values()) {
                    listener.onTrip(TaximeterEps.this, mLastTrip);
                }
            }
        }, 10L);
    }

    @Override
    protected void onData(String data) {
        mData.append(data);

        TaximeterEvent event = null;

        try {
            // The whole buffer is parsed on each chunk; EventNotFoundException just keeps
            // buffering.
            event = new TaximeterEvent(mData.toString());
        } catch (EventNotFoundException ignored) {
        } catch (InvalidEventDataException e) {
            Log.w(e);

            // Invalid data empties the buffer but leaves the status unchanged.
            mData.setLength(0); // Reset buffer

            for (OnErrorListener listener : mOnErrorListeners.values()) {
                listener.onError(this, e);
            }
        }

        if (event != null) {
            // Removes everything through the event's end index inclusive; an end index of 40 gives
            // delete(0, 41).
            mData.delete(0, event.getEndIndex() + 1);

            // The buffer is trimmed first, so a repeated event is not parsed again on the next
            // chunk.
            if (event.equals(mLastEvent)) {
                return; // This event already has been processed.
            }

            Log.i(event.toString());

            // Every new event sets the status before any trip logic runs.
            setStatus(event.getStatus());

            if (event.getStatus() == Status.HIRED) {
                mLastEvent = event;
            } else if (event.getStatus() == Status.FOR_HIRE) {
                // With the setting on and no HIRED start, the FOR_HIRE event becomes its own
                // start, giving a trip with equal start and end timestamps and odometer readings.
                // With it off, mLastEvent stays null until the first FOR_HIRE, and a later
                // FOR_HIRE with no HIRED in between starts the trip at that earlier FOR_HIRE
                // event.
                if (Settings.getBoolean("taximeter_eps_incomplete_trips")
                        && (mLastEvent == null || mLastEvent.getStatus() != Status.HIRED)) {
                    mLastEvent = event;
                }

                if (mLastEvent != null) {
                    // Start time and odometer come from mLastEvent; end values, fare and extras
                    // come from the closing event. The first and sixth arguments are zero, and all
                    // flags are false.
                    mLastTrip = new Trip(0,
                            mLastEvent.getTimestamp(),
                            event.getTimestamp(),
                            mLastEvent.getOdometer(),
                            event.getOdometer(),
                            0d,
                            event.getFare().doubleValue(),
                            event.getExtras().doubleValue(),
                            false, false, false, false, false);

                    if (Settings.getBoolean("trip_auto_sanitize")) {
                        mLastTrip.sanitize(mContext);
                    }

                    Log.i(mLastTrip.toString());

                    for (OnTripListener listener : mOnTripListeners.values()) {
                        listener.onTrip(this, mLastTrip);
                    }
                }

                // The closing FOR_HIRE event becomes mLastEvent, so an identical repeat of it is
                // dropped above.
                mLastEvent = event;
            }
        }
    }

    @Override
    protected WatchThread getNewWatchThread() {
        return new MyWatchThread();
    }

    /**
     * OnStatusListeners hear every status; change listeners hear only real changes.
     */
    private void setStatus(Status status) {
        for (OnStatusListener listener : mOnStatusListeners.values()) {
            listener.onStatus(this, status);
        }

        if (mLastStatus == status) {
            return; // Nothing to do here.
        }

        Log.i("Taxi status changed from: \"%s\" to \"%s\"", mLastStatus.toString(), status.toString());

        mLastStatus = status;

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
            // The base task connects first, and any exception it returns ends the task.
            Exception exception = super.doInBackground(args);

            if (exception != null) {
                return exception;
            }

            if (!isCommandQueued(FixUartBaudRate.class)) {
                // Only the baud rate command is queued, added straight to mCommands.
                mCommands.add(new FixUartBaudRate(FixUartBaudRate.BaudRate.BAUD_2400N));
            }

            // The loop runs until cancellation, an IOException or workCommandQueue returning
            // false.
            do {
                if (isCancelled()) {
                    return null;
                }

                String data = null;

                try {
                    // A timeout leaves data null, so nothing is published on that pass.
                    data = CommandSequence.read(mIn, READ_DATA_TIMEOUT, 0);
                } catch (IOException e) {
                    Log.w(e);

                    return e;
                } catch (TimeoutException ignored) {
                }

                if (!TextUtils.isEmpty(data)) {
                    publishProgress(Event.DATA, data);
                }
            } while (workCommandQueue());

            return null;
        }
    }
}
