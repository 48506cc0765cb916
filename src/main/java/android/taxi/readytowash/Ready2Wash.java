/*
 * Offers the car-wash app from a caller's activity, but only when the feature is enabled in
 * NetCabSettings. If the package is installed, the dialog's OK runs the caller's Runnable to open
 * it; if not, OK opens the store page for the package. callAppBindIntent builds a launcher intent
 * limited to that package.
 */
package android.taxi.readytowash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.taxi.util.NetCabSettings;

/**
 * The car-wash app: the intent that opens it, and the offer to open it, or to install it when it
 * is missing.
 */
public class Ready2Wash {

    /**
     * One package name serves the launch intent, the install check and the store link.
     */
    static final String PACKAGE = "com.ready2wash.app";

    public static Intent callAppBindIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
    }

    public static void displayReady2WashInstallationDialog(final Activity activity, final Runnable openApp) {
        // When the setting is off, no dialog appears and the Runnable never runs.
        if (!NetCabSettings.getEnableReady2Wash())
            return;
        boolean installed;
        try {
            // getPackageInfo throws NameNotFoundException for a missing package, and that
            // exception is what selects the install branch.
            activity.getPackageManager().getPackageInfo(PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        // Cancel has no listener, so it only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Ready2Wash")
                .setNegativeButton(android.R.string.cancel, null);
        if (installed) {
            builder.setMessage("Open the car wash app?")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> openApp.run());
        } else {
            builder.setMessage("The car wash app is not installed. Install it?")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE))));
        }
        builder.show();
    }
}
