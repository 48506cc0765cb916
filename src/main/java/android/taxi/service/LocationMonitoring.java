package android.taxi.service;

import android.content.Context;
import android.taxi.util.NetCabSettings;
import android.util.Log;

import java.util.Date;

/**
 * This class implements a thread that watches the location reports: when none went out within the
 * location update interval, it reports that the GPS is inactive (the listener sends its ping), and
 * now and then it runs the sanity check.
 */
public class LocationMonitoring implements Runnable {

	public static Date lastLocationSent;
	public static Date lastRealLocationSent;

	public volatile boolean shouldRun = true;

	LocationMonitoringListener _listener;

	protected static final String TAG = "LocationMonitoring";
	static final long SANITY_CHECK_INTERVAL = 60 * 1000;

	public interface LocationMonitoringListener {
		void sendLocation(double lat, double lon, double speed, int locProvider, float bearing, double altitude);
		void gpsInactive();
		void performSanityCheck();
		void stoppedLocationMonitoring();
	}

	public LocationMonitoring(LocationMonitoringListener listener, Context ctx) {
		_listener = listener;
		Log.d(TAG, "LocationMonitoring initialized");
	}

	/**
	 * lastLocationSent must be set before run starts.
	 */
	public void run() {
		try {
			long lastSanityCheck = System.currentTimeMillis();
			while (shouldRun) {
				long nowTime = System.currentTimeMillis();
				// Within keep_gps_after_no_signal ms of the last real fix the GPS still counts as fixed.
				if (nowTime - lastLocationSent.getTime() > NetCabSettings.getLocationUpdateInterval()
						&& (lastRealLocationSent == null
						|| nowTime - lastRealLocationSent.getTime() >= NetCabSettings.getKeepGpsAfterNoSignal())) {
					lastLocationSent = new Date(nowTime);
					_listener.gpsInactive();
				}
				if (nowTime - lastSanityCheck > SANITY_CHECK_INTERVAL) {
					lastSanityCheck = nowTime;
					_listener.performSanityCheck();
				}
				Thread.sleep(1000);
			}
		}
		catch(Exception e) {
			Log.d(TAG, "Error in monitoring: " + e.getMessage());
		}
		_listener.stoppedLocationMonitoring();
	}
}
