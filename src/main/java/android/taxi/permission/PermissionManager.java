/*
 * Requests a fixed list of Android runtime permissions and answers, through static checks, whether
 * particular ones are held. There are two entry paths: the constructor that takes an activity, and
 * onCreate when the class runs as its own activity. Each stores the application context in the
 * shared static field and requests whatever is missing. In onCreate, the app's launch activity
 * then opens at once if nothing was missing, or after the permission result arrives if a request
 * went out. The static check methods read the stored context, so they return false until one of
 * those paths has run.
 */
package android.taxi.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions the app uses and answers whether each group is granted. Created
 * with an activity, it asks on that activity's behalf; started as an activity (at boot), it asks
 * and then opens the main activity.
 */
public class PermissionManager extends Activity {

    /**
     * This is the only request this class makes, and onRequestPermissionsResult does not compare
     * it, so any result it receives opens the main activity.
     */
    private static final int REQUEST_CODE = 1001;
    /**
     * Every entry is checked on each request, but only the ones not yet granted are asked for, all
     * in a single dialog request; the check methods below test smaller subsets.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.SEND_SMS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS};

    /**
     * Static, so every instance shares it; granted() returns false while it is still null.
     */
    private static Context context;

    public PermissionManager() {
    }

    public PermissionManager(Activity activity) {
        // The application context is stored rather than the activity, so the static field does not
        // hold on to the activity after it is gone.
        context = activity.getApplicationContext();
        requestMissing(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        // requestMissing returns false when everything is already granted; no result callback will
        // follow then, so the main activity has to be opened here.
        if (!requestMissing(this))
            openMainActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whether the user granted or denied, so the app continues either way.
        openMainActivity();
    }

    private void openMainActivity() {
        // Launches this app's own launcher intent; finish removes this activity so Back does not
        // return to it.
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }

    /**
     * @return whether anything was asked for
     */
    private static boolean requestMissing(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS)
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        // An empty array is never passed to requestPermissions; the return value tells onCreate
        // whether to wait for the result.
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return !missing.isEmpty();
    }

    /**
     * True only if every listed permission is held; for example, checkPhonePermission is false
     * when CALL_PHONE is denied even if READ_PHONE_STATE is granted. With no arguments the loop
     * does not run and the result is true.
     */
    private static boolean granted(String... permissions) {
        if (context == null)
            return false;
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    public static boolean checkLocationPermission() {
        return granted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean checkPhonePermission() {
        return granted(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
    }

    public static boolean checkCallLogPermission() {
        return granted(Manifest.permission.WRITE_CALL_LOG);
    }

    public static boolean checkStoragePermission() {
        return granted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
