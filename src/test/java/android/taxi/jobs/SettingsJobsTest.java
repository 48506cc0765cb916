/*
 * Drives the app through its options menu while the driver is on duty, using the phone and server
 * helpers inherited from OnDuty, and checks what each setting changes. Large buttons shrink the
 * logout button's text. The night theme survives a recreated activity, and the screens before it
 * stop their checks. A dispatch type switch and a driver category stay set when their screens
 * reopen. An installed blacklisted package leads to a logout request. Airplane mode leads to its
 * system setting, and a text message brings the main activity forward. Tests that restart the
 * activity share backOnDuty.
 */
package android.taxi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.taxi.AndroidTaxiActivity;
import android.util.TypedValue;
import android.os.Looper;
import android.provider.Settings;
import android.taxi.R;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The settings screen, theme and large buttons, dispatch types and driver categories, from the start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends OnDuty {

    @Test
    public void aDriverTurnsOffLargeButtonsInTheSettings() throws Exception {
        // The logout button's text size in pixels before the change, the baseline the final size
        // must fall below.
        float large = ((Button) phone.view("btnLogout")).getTextSize();
        phone.command("menu action_settings");
        shows("[title] Large buttons");
        // The test relies on large buttons being on at the start, so one tap turns them off.
        phone.command("tap \"Large buttons\"");
        phone.command("back");
        // Leaving settings restarts the activity unavailable, so the driver must be brought back
        // before the button is read again.
        backOnDuty();
        assertTrue(((Button) phone.view("btnLogout")).getTextSize() < large);
    }

    @Test
    public void aDriverSwitchesToTheNightTheme() throws Exception {
        phone.command("menu action_change_theme");
        backOnDuty();
        // OR-ing 0xff000000 forces the alpha byte to opaque, so the resource color compares equal
        // to the resolved opaque background.
        assertEquals(0xff000000 | RuntimeEnvironment.getApplication().getColor(android.taxi.R.color.dark_gray), background());
        AndroidTaxiActivity.selectedTheme = 0; // as in a new process: the saved choice comes back
        ((Activity) phone.view("drawer_layout").getContext()).recreate();
        backOnDuty();
        assertEquals(0xff000000 | RuntimeEnvironment.getApplication().getColor(android.taxi.R.color.dark_gray), background());
        // the screens before it stopped their checks for incompatible apps: one check every 30 s
        long before = blacklistChecks();
        // At one check every 30 s, 90 s of looper time gives three checks. The upper bound of four
        // tolerates one more but fails if the screens before the recreation still check too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        await(() -> blacklistChecks() >= before + 3);
        // The real-time pause lets any extra request reach the server log before the upper bound
        // is checked.
        Thread.sleep(1000);
        assertTrue(blacklistChecks() - before <= 4);
    }

    private long blacklistChecks() {
        // Counts the lines the fake server logged for the blacklist request, across the whole
        // test.
        return atServer.stream().filter(l -> l.contains("POST /NetCabAppServer.asmx/GetBlacklistedApps")).count();
    }

    @Test
    public void aDriverOptsOutOfADispatchTypeAndPicksHisCategories() throws Exception {
        phone.command("menu action_dispatch_type_settings");
        shows("App orders");
        // Child 1 is the list's second row, and its switch starts checked, meaning the type is not
        // opted out.
        CompoundButton appOrders = row("rvDispatchTypes", 1, R.id.switchDispatchTypeEnabled);
        assertTrue(appOrders.isChecked());
        appOrders.performClick(); // opted out, on the server
        Thread.sleep(1000); // the change has no answer to wait for
        phone.command("tap btnClose");
        phone.command("menu action_dispatch_type_settings");
        shows("App orders");
        // The reopened screen is filled again, so the unchecked state is awaited rather than
        // asserted at once.
        await(() -> !row("rvDispatchTypes", 1, R.id.switchDispatchTypeEnabled).isChecked());
        phone.command("tap btnClose");

        phone.command("menu action_driver_categories_settings");
        shows("Child seat");
        // Child 2 is the third row; clicking its checkbox toggles that category before it is
        // accepted.
        row("rvDriverCategories", 2, R.id.cbxCategory).performClick();
        phone.command("tap btnAccept");
        // Waiting for the list to leave the screen proves the accept closed it before the screen
        // is opened again.
        await(() -> !phone.screen().contains("Child seat"));
        phone.command("menu action_driver_categories_settings");
        shows("Child seat");
        assertTrue(row("rvDriverCategories", 2, R.id.cbxCategory).isChecked());
    }

    @Test
    public void aDriverWithABlacklistedAppIsLoggedOut() throws Exception {
        PackageInfo fakeGps = new PackageInfo();
        fakeGps.packageName = "com.lexa.fakegps";
        fakeGps.applicationInfo = new ApplicationInfo();
        fakeGps.applicationInfo.packageName = fakeGps.packageName;
        fakeGps.applicationInfo.nonLocalizedLabel = "Fake GPS";
        // The package is installed on the shadowed package manager mid-test, after the app has
        // already started its periodic checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(fakeGps);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the check every 30 s finds it
        sent("$J{msg:\"LogoutRequest\", imei:\"" + DEVICE + "\"}*");
    }

    @Test
    public void aDriverInAirplaneModeIsSentToItsSetting() throws Exception {
        // Airplane mode is set before the activity comes back, so its return shows a button3
        // prompt instead of the duty screen.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        phone.comeBack();
        shows("[button3]");
        phone.command("tap button3");
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, started(Settings.ACTION_AIRPLANE_MODE_SETTINGS).getAction());
    }

    @Test
    public void aTextMessageWakesThePhoneAndBringsTheAppToTheFront() throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // what the start opened
        type("$M Hello*");
        // The message must start the main activity, matched here by class name.
        Intent front = started("android.taxi.AndroidTaxiActivity");
        // The reorder-to-front flag moves an existing instance forward instead of stacking a new
        // one.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    /** The next activity the app started that names that action or class. */
    private Intent started(String what) throws Exception {
        // A one-element array lets the lambda hand its match out. Each poll drains the whole queue
        // of started activities and keeps the last match, so non-matching entries are consumed and
        // gone for later calls.
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The control in that row of the list on the screen. */
    private CompoundButton row(String list, int row, int id) {
        // getChildAt returns null when the group has no child at that index, and then findViewById
        // throws a NullPointerException.
        return ((ViewGroup) phone.view(list)).getChildAt(row).findViewById(id);
    }

    /** The activity starts anew (the theme or button size changed), unavailable: the server recovers the driver, who closes the prompts. */
    private void backOnDuty() throws Exception {
        shows("Unavailable");
        // Two messages typed as if from the server; the JSON one reports status 0 with no
        // requested status.
        type("$ZI77*$J{\"msg\":\"State\",\"status\":0,\"requested_status\":0,\"driver_at_location\":false}*");
        await(() -> {
            // Every poll taps any prompt showing button3 until the logout button is on screen, so
            // several prompts in a row are closed one by one.
            if (phone.screen().contains("[button3]")) phone.command("tap button3");
            return phone.screen().contains("[btnLogout]");
        });
    }

    private int background() {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference to a color resource is followed, so data holds the
        // color value itself.
        phone.view("drawer_layout").getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }
}
