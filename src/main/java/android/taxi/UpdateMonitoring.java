/*
 * Polls every five seconds while shouldRun is true. Once more than
 * NetCabSettings.getUpdateCycleTime() milliseconds have passed since the static lastUpdateCheck,
 * it resets that time and calls checkForUpdate on the activity's UI thread. lastUpdateCheck must
 * be set before run starts, since a null value throws and the loop ends after logging.
 */
package android.taxi;

import android.taxi.util.NetCabSettings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

/**
 * This class implements a thread that checks if newer version of app is available
 */
public class UpdateMonitoring implements Runnable {
	
	public static Date lastUpdateCheck;
	
	/**
	 * Volatile so that a false written from another thread stops the loop within one five-second
	 * sleep.
	 */
	public volatile boolean shouldRun = true;

	private AppCompatActivity _act;
	UpdateMonitoringListener _listener;

	protected static final String TAG = "UpdateMonitoring";

	public interface UpdateMonitoringListener {
		void checkForUpdate();
	}

	public UpdateMonitoring(UpdateMonitoringListener listener, AppCompatActivity act) {
		_listener = listener;
		_act = act;
		Log.d(TAG, "UpdateMonitoring initialized");
	}

	public synchronized void run() {
		try {
			while (shouldRun) {
				long nowTime = new Date(System.currentTimeMillis()).getTime(); //in milliseconds
				long timeElapsed = nowTime - lastUpdateCheck.getTime();
				if (timeElapsed > NetCabSettings.getUpdateCycleTime())	{
					lastUpdateCheck = new Date(System.currentTimeMillis());
					_act.runOnUiThread(() -> {
						Log.d(TAG, "checkForUpdate");
						_listener.checkForUpdate();
					});
				}
				Thread.sleep(5 * 1000);
			}
		}

		catch(Exception e) {
			Log.d(TAG, "Error in monitoring: " + e.getMessage());
		}
	}


}
