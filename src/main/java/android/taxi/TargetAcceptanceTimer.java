/*
 * Wakes the screen, blocks the running thread for the configured target-acceptance delay in
 * milliseconds, then calls disableTargetAcceptance on the activity's UI thread. Because it sleeps,
 * it is meant for a worker thread. An interrupted sleep or any other exception is only logged, and
 * the listener is then not called.
 */
package android.taxi;

import android.content.Context;
import android.os.PowerManager;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

class TargetAcceptanceTimer implements Runnable {
	
	private static final String TAG = "TargetAcceptanceTimer";
	
    private TargetAcceptanceTimerListener _listener;
    
    private AppCompatActivity _act;
    private Context _ctx;
    
    interface TargetAcceptanceTimerListener {
		void disableTargetAcceptance();
    }
    
    TargetAcceptanceTimer(TargetAcceptanceTimerListener listener, AppCompatActivity act, Context ctx) {
        _listener = listener;
        _act = act;
        _ctx = ctx;
    }
    
    public synchronized void run() {
    	
    	try {
        	PowerManager pm = (PowerManager) _ctx.getSystemService(Context.POWER_SERVICE);
        	// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
        	// ON_AFTER_RELEASE keeps it lit briefly after release. Acquiring and releasing at once
        	// wakes the device without holding the lock through the wait.
        	PowerManager.WakeLock wl = pm.newWakeLock( PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "sleeplock");
        	wl.acquire(); wl.release();
    		
	    	NetCabService.log.debug(TAG + "\t" + "sleeping for " + NetCabSettings.getTargetAcceptanceTimer() );
	    	Thread.sleep( NetCabSettings.getTargetAcceptanceTimer() );
	    	_act.runOnUiThread(() -> {
	    		NetCabService.log.debug(TAG + "\t" + "slept for " + NetCabSettings.getTargetAcceptanceTimer() + ", disableTargetAcceptance()" );
                _listener.disableTargetAcceptance();
	        }); 
    	}
    	catch(Exception ex) {
	    	NetCabService.log.error(TAG + "\t" + "Error in target acceptance timer: " + ex.getMessage() + "\tStack trace: " + Log.getStackTraceString(ex));
        }
    }   
}
