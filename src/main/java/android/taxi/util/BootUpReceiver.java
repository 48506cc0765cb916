/*
 * When a broadcast arrives, opens PermissionManager in a new task if the start-at-boot setting is
 * on.
 */
package android.taxi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.taxi.permission.PermissionManager;
import android.taxi.util.settings.SettingsFactory;

public class BootUpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Called before NetCabSettings is read, and its return value is discarded.
        	SettingsFactory.getInstance(context);

        	if (NetCabSettings.getAppStartAtBoot()) {
                Intent i = new Intent(context, PermissionManager.class);  
                // A receiver's context is not an activity, so the new-task flag is required to
                // start an activity from it.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
                context.startActivity(i); 
        	}
        }  
}
