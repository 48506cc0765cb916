/*
 * Drives a Bluetooth receipt printer: public calls queue command objects through the inherited
 * execute(), and onCommandResult routes each finished command's string reply to the listeners
 * registered for it. A background connection task turns echo off once and then keeps polling taxi
 * status. When the status changes from STOPPED to FOR_HIRE, the task fetches the stored trip
 * automatically. mIsAutoTripTrigger carries that automatic origin from the status branch to the
 * trip branch, where a trip equal to mLastTrip is then dropped.
 */
package at.hale.toolkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import at.hale.toolkit.exceptions.CommandCurrentlyUnavailableException;
import at.hale.toolkit.exceptions.InvalidTripDataException;
import at.hale.toolkit.exceptions.NotYetConnectedException;
import at.hale.toolkit.exceptions.TripNotFoundException;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentHashMap;

public class Printer extends HaleDevice {

	/**
	 * Set just before an automatic stored-trip fetch. It is cleared only when that fetch fails to
	 * queue or when a trip is later parsed, so after a failed parse the next parsed trip is still
	 * treated as automatic.
	 */
	protected boolean mIsAutoTripTrigger = false;

	/**
	 * Keyed by the listener's hashCode, so two listeners with equal hash codes replace each other,
	 * and adding the same listener twice keeps one entry.
	 */
	protected final ConcurrentHashMap<Integer, OnFinishedListener> mOnFinishedListeners = new ConcurrentHashMap<Integer, OnFinishedListener>();

	protected final ConcurrentHashMap<Integer, OnFirmwareInfoListener> mOnFirmwareInfoListeners = new ConcurrentHashMap<Integer, OnFirmwareInfoListener>();

	public Printer(Context context, BluetoothAdapterProvider adapter, BluetoothDeviceProvider bluetoothDevice) {
		super(context, adapter, bluetoothDevice);
	}

	public Printer(Context context, BluetoothAdapterProvider adapter, String deviceAddress) {
		super(context, adapter, deviceAddress);
	}

	public Printer(Context context, BluetoothAdapter adapter, BluetoothDevice bluetoothDevice) {
		this(context, new AndroidBluetoothAdapter(adapter), new AndroidBluetoothDevice(bluetoothDevice));
	}

	public Printer(Context context, BluetoothAdapter adapter, String deviceAddress) {
		this(context, new AndroidBluetoothAdapter(adapter), deviceAddress);
	}

	public Printer(Context context, BluetoothDevice bluetoothDevice) {
		this(context, new AndroidBluetoothAdapter(), new AndroidBluetoothDevice(bluetoothDevice));
	}

	public Printer(Context context, String deviceAddress) {
		this(context, new AndroidBluetoothAdapter(), deviceAddress);
	}

	public void addOnFinishedListener(OnFinishedListener listener) {
		// Each Print result reaches every listener registered here, whichever device call started
		// it.
		mOnFinishedListeners.put(listener.hashCode(), listener);
	}

	public void removeOnFinishedListener(OnFinishedListener listener) {
		// Removes whatever listener is stored under this hash code, which need not be the same
		// instance.
		mOnFinishedListeners.remove(Integer.valueOf(listener.hashCode()));
	}

	public void addOnFirmwareInfoListener(OnFirmwareInfoListener listener) {
		mOnFirmwareInfoListeners.put(listener.hashCode(), listener);
	}

	public void removeOnFirmwareInfoListener(OnFirmwareInfoListener listener) {
		mOnFirmwareInfoListeners.remove(Integer.valueOf(listener.hashCode()));
	}

	public void print(PrintJob printJob) throws NotYetConnectedException {
		execute(new Print(printJob));
	}

	public void printTest() throws NotYetConnectedException {
		// The one-shot listener is registered before the firmware request is queued, so the reply
		// cannot arrive before anyone is listening. If fetchFirmwareInfo throws, the listener
		// stays registered until some later firmware result reaches it.
		addOnFirmwareInfoListener(new OnFirmwareInfoListener() {

			@Override
			public void onFirmwareInfo(HaleDevice device, String name, final Charset charset, Calendar releaseDate) {
				// Firmware results from other devices are ignored, and the listener stays
				// registered for this printer's reply.
				if (!device.equals(Printer.this)) {
					return;
				}

				// Removed first so this listener handles only the reply that answers this test.
				removeOnFirmwareInfoListener(this);

				PrintJob job = new PrintJob();

				job.setSpacingLines(10);

				// With a known charset, each byte value 0..254 is decoded on its own and kept when
				// it yields one visible character. For example, a byte that decodes to a newline
				// trims to "" and is skipped. Without a charset, a fixed character list is printed
				// instead.
				if (charset != null) {
					for (int i = 0; i < 255; i++) {
						String tmp = new String(new byte[] { (byte) i }, charset).trim();
						if (tmp.length() == 1 && !Character.isISOControl(tmp.charAt(0))) {
							job.append(tmp);
						}
					}
				} else {
					job
							.append(" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u02db\u20ac\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u00ea\u00eb\u00e8\u00ef\u00ee\u00ec\u00c4\u00c5\u00c9\u00c6\u0254\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6\u00dc\u00a2\u00a3\u00a5\u00c2\u0192\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u0151\u0171\u00d3\u00da\u0150\u00bd\u00bc\u0170\u00ab\u00bb\u00cd\u00c1\u2593\u2502\u2524\u0100\u010a\u0112\u012a\u0136\u1e60\u0122\u0145\u00bf\u00a1\u2510\u2514\u2534\u252c\u251c\u2500\u253c\u00c0\u00c7\u255a\u2554\u2569\u2566\u2560\u2550\u256c\u00b8\u00f0\u00d0\u00ca\u00cb\u00c8\u0131\u00f8\u00ce\u00cf\u2518\u250c\u2588\u2584\u00a6\u00cc\u2580\u00e6\u00df\u00d4\u00d2\u03a3@\u00b5\u00fe\u00de\u00d8\u00db\u00d9\u00fd\u00dd\u00af\u00b4\u2a2a\u00b1\u2265\u2264\u00be\u00a7\u00f7\u2248\u00ba\u00a8\u00b7\u00b9\u00b3\u00b2\u00a9\u02c7");
				}

				try {
					// Runs on the result callback. If the printer is no longer connected, the
					// exception is swallowed and nothing is printed.
					print(job);
				} catch (NotYetConnectedException e) {
				}
			}
		});
		fetchFirmwareInfo();
	}

	public void fetchFirmwareInfo() throws NotYetConnectedException {
		execute(new PrinterFirmwareInfo());
	}

	@Override
	public void fetchBluetoothVersion() throws NotYetConnectedException, CommandCurrentlyUnavailableException {
		super.fetchBluetoothVersion();
	}

	@Override
	public void fetchTransmitPower() throws NotYetConnectedException, CommandCurrentlyUnavailableException {
		super.fetchTransmitPower();
	}
	
	@Override
	public void setTransmitPower(int dbm) throws NotYetConnectedException, CommandCurrentlyUnavailableException {
		// Unlike the other overrides here, this uses the printer's own SetTransmitPower command
		// instead of the inherited behaviour.
		execute(new SetTransmitPower(dbm));
	}
	
	@Override
	public void setTransmitPower(at.hale.toolkit.HaleDevice.Power transmitPower) throws NotYetConnectedException, CommandCurrentlyUnavailableException {
		super.setTransmitPower(transmitPower);
	}

	@Override
	public void fixBluetoothModuleConf() throws NotYetConnectedException {
		// FixConfMode is queued before the inherited fix runs.
		execute(new FixConfMode(), true);
		super.fixBluetoothModuleConf();
	}
	
	@Override
	public void fetchStoredTrip() throws NotYetConnectedException {
		execute(new StoredTrip());
	}

	@Override
	protected void onCommandResult(Class<?> command, String response) {
		super.onCommandResult(command, response);

		// Every status poll notifies the status listeners. Change listeners fire only when the
		// value differs from mLastStatus, which is updated after the STOPPED to FOR_HIRE check so
		// that check still sees the old status.
		if (command == TaxiStatusViaPrinter.class) {
			Status status = Status.valueOf(response);
			for (OnStatusListener listener : mOnStatusListeners.values()) {
				listener.onStatus(this, status);
			}
			if (mLastStatus != status) {
				if (mLastStatus == Status.STOPPED && status == Status.FOR_HIRE) {
					try {
						mIsAutoTripTrigger = true;
						// If the printer is not connected, the flag is reset because no automatic
						// trip will arrive.
						fetchStoredTrip();
					} catch (NotYetConnectedException e) {
						mIsAutoTripTrigger = false;
					}
				}
				mLastStatus = status;
				for (OnStatusChangeListener listener : mOnStatusChangeListeners.values()) {
					listener.onStatusChange(this, mLastStatus);
				}
			}
			return;
		}

		if (command == StoredTrip.class) {
			Trip trip = null;
			Exception exception = null;

			try {
				trip = new Trip(response);
				if (Settings.getBoolean(Settings.TRIP_AUTO_SANITIZE)) {
					trip.sanitize(mContext);
				}
			} catch (Exception e) {
				Log.w(e);
				// Bad trip data before any trip was ever received is reported as
				// TripNotFoundException. Every other failure is passed to the error listeners
				// unchanged.
				if (mLastTrip == null && e instanceof InvalidTripDataException) {
					exception = new TripNotFoundException("There is no stored trip, yet!", e);
				} else {
					exception = e;
				}
			}

			if (exception != null) {
				for (OnErrorListener listener : mOnErrorListeners.values()) {
					listener.onError(this, exception);
				}
			}

			if (trip != null) {
				// Only automatic fetches are deduplicated against the last trip. A manual
				// fetchStoredTrip always reports the trip, even if it is unchanged.
				if (mIsAutoTripTrigger && mIsAutoTripTrigger == true) {
					mIsAutoTripTrigger = false;
					if (trip.equals(mLastTrip)) {
						return;
					}
				}
				mLastTrip = trip;
				Log.i(trip.toString());
				for (OnTripListener listener : mOnTripListeners.values()) {
					listener.onTrip(this, trip);
				}
			}
			return;
		}

		if (command == Print.class) {
			for (OnFinishedListener listener : mOnFinishedListeners.values()) {
				listener.onFinished(this, response);
			}
			return;
		}

		// The reply is the "name\ncharset\nmillis" string built by PrinterFirmwareInfo. A null
		// reply leaves all three values null. An empty charset line or an unparsable time gives
		// null for that value. An unknown charset name makes Charset.forName throw.
		if (command == PrinterFirmwareInfo.class) {
			String name = null;
			Charset charset = null;
			Calendar releaseDate = null;
			if (response != null) {
				String[] data = response.split("\n");
				if (data.length > 0) {
					name = data[0];
				}
				if (data.length > 1 && !TextUtils.isEmpty(data[1])) {
					charset = Charset.forName(data[1]);
				}
				if (data.length > 2) {
					releaseDate = new GregorianCalendar();
					try {
						releaseDate.setTimeInMillis(Long.parseLong(data[2]));
					} catch (NumberFormatException e) {
						releaseDate = null;
					}
				}
			}
			for (OnFirmwareInfoListener listener : mOnFirmwareInfoListeners.values()) {
				listener.onFirmwareInfo(this, name, charset, releaseDate);
			}
		}
	}

	@Override
	protected void onData(String data) {
		// Printer does not return unsolicited data!
		Log.i("Printer sent unsolicited data for an unknown reason: \"%s\"", data);
		return;
	}

	@Override
	protected WatchThread getNewWatchThread() {
		// Supplies the printer watch thread, so each new or reconnected connection runs the
		// printer's polling loop.
		return new MyWatchThread();
	}

	protected class MyConnectionTask extends ConnectionTask {

		@Override
		protected Exception doInBackground(BluetoothDeviceProvider... bluetoothDevices) {

			// If the inherited connect step fails, its exception is returned and the loop never
			// starts.
			Exception exception = super.doInBackground(bluetoothDevices);
			if (exception != null) {
				return exception;
			}

			// Queued only once per connection. The guard avoids adding a second copy when one is
			// already waiting.
			if (!isCommandQueued(TurnOffEcho.class)) {
				mCommands.add(new TurnOffEcho());
			}

			while (!isCancelled()) {
				// A status request is added at most once per interval and never while one is still
				// queued, so a slow printer does not pile up polls.
				if (System.nanoTime() > mNextPoll) {
					if (!isCommandQueued(TaxiStatusViaPrinter.class)) {
						mCommands.add(new TaxiStatusViaPrinter());
					}
					mNextPoll = System.nanoTime() + STATUS_POLLING_INTERVAL;
				}

				// When the command queue reports failure, the task ends normally with null instead
				// of an exception.
				if (!workCommandQueue()) {
					return null;
				}

				try {
					// Short pause between queue passes. An interrupt ends the loop.
					Thread.sleep(READ_DATA_TIMEOUT / 100);
				} catch (InterruptedException e) {
					break;
				}
			}

			return null;
		}

	}

	protected class MyWatchThread extends WatchThread {

		@Override
		protected ConnectionTask getNewConnectionTask() {
			return new MyConnectionTask();
		}

	}
	
	/**
	 * Listeners are stored by hash code in mOnFirmwareInfoListeners and called once per
	 * PrinterFirmwareInfo result.
	 */
	public interface OnFirmwareInfoListener {

		/**
		 * <p>
		 * Notification that will be called when a {@link PrinterFirmwareInfo} has
		 * finished.
		 * </p>
		 * 
		 * @param device
		 *            The device this command was sent to. Use this parameter to
		 *            determine whether you need to handle this event. It will
		 *            probably be the {@link HaleDevice} whose
		 *            <code>fetchFirmwareInfo()</code> method you called.
		 * @param name
		 *            The name of this firmware (aka. release config). Will be
		 *            <code>null</code> if printer reponse was malformed.
		 * @param charset
		 *            The {@link Charset} that should be used to encode text data
		 *            with this firmware. Will be <code>null</code> if printer
		 *            reponse was malformed.
		 * @param releaseDate
		 *            The date and time this firmware was released. Will be
		 *            <code>null</code> if printer reponse was malformed.
		 */
		abstract public void onFirmwareInfo(HaleDevice device, String name, Charset charset, Calendar releaseDate);

	}

	
	public interface OnFinishedListener {

		/**
		 * <p>
		 * Notification that will be called when a {@link Print} command has
		 * finished.
		 * </p>
		 * 
		 * @param device
		 *            The device this command was sent to. Use this parameter to
		 *            determine whether you need to handle this event. It will
		 *            probably be the {@link HaleDevice} whose <code>print()</code>
		 *            method you called.
		 * @param response
		 *            The task's response.
		 */
		abstract public void onFinished(HaleDevice device, String response);

	}

}
