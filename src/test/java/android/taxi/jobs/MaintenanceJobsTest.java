/*
 * Robolectric tests of the app's background upkeep: self-update and the update of a second
 * package, logging and sending logs, crash-report data, adverts, and the offer that follows a
 * login. start() overrides the base class and only saves the two static advert flags. Each test
 * must therefore set any flags it needs first and then call onDuty(), which copies the served
 * files into a temporary directory and only then calls the base start(). stopFiles() restores the
 * static update cycle and the advert flags after every test. Tests change the copied files while
 * the app runs and wait for the requests logged in atServer.
 */
package android.taxi.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;

import com.splunk.mint.Mint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The maintenance jobs from the start. The server stand-in serves a copy of its plain files, which each test changes as the
 * company would.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceJobsTest extends OnDuty {

    /**
     * These hold the static advert flags as they were before the test, so stopFiles() can put them
     * back.
     */
    private boolean useOldAdvertisements, oldAdvertisementFragment;

    @Override
    public void start() {
        // each test starts the app (onDuty), the advert tests once they have chosen their kind of advert
        SettingsFactory.getInstance(RuntimeEnvironment.getApplication());
        useOldAdvertisements = BaseSettings.useOldAdvertisements;
        oldAdvertisementFragment = BaseSettings.oldAdvertisementFragment;
    }

    /** The app starts with the driver on duty; the update, advert and log files come from a copy of the plain files. */
    private void onDuty() throws Exception {
        files = Files.createTempDirectory("files");
        // Copying "." copies the directory's contents into the new one. waitFor() makes sure the
        // copy is finished before the app starts reading the files.
        new ProcessBuilder("cp", "-r", "stubs/server/files/.", files.toString()).start().waitFor();
        super.start();
    }

    @After
    public void stopFiles() {
        // The static cycle time is put back to 600000, the value the update test overrides.
        BaseSettings.updateCycleTime = 600000;
        BaseSettings.useOldAdvertisements = useOldAdvertisements;
        BaseSettings.oldAdvertisementFragment = oldAdvertisementFragment;
    }

    @Test
    public void aNewerAppAndThenANewerPushToTalkAppAreDownloadedAndInstalled() throws Exception {
        onDuty();
        paced = true; // the update thread looks every 5 s of real time
        BaseSettings.updateCycleTime = 1000; // so each look checks
        // The app's own version is 496, the value written back below, so 497 counts as newer.
        Files.write(files.resolve("update/version.txt"), "497".getBytes());
        // a package that the host lacks is not installed, but asked for again
        await(() -> atServer.stream().filter(l -> l.contains("GET /update/AndroidTaxi_497.apk")).count() >= 2);
        Files.write(files.resolve("update/AndroidTaxi_497.apk"), "apk".getBytes());
        Files.write(files.resolve("update/version-imr.txt"), "12".getBytes());
        Files.write(files.resolve("update/IMRService_12.apk"), "apk".getBytes());
        // The second package's version and file are written before the first install completes, so
        // they are ready for the next check.
        await(() -> "AndroidTaxi_497.apk".equals(installed()));

        // Once the version file matches the app's own 496, the main app stops updating and the
        // second package's install follows.
        Files.write(files.resolve("update/version.txt"), "496".getBytes()); // as the new app would find
        await(() -> "IMRService_12.apk".equals(installed()));
    }

    /** The package installer the app last started, with the file it was given. */
    private String installed() {
        String apk = null;
        // The loop drains every started Intent and keeps the last package-archive one. It returns
        // null if none was started.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if ("application/vnd.android.package-archive".equals(i.getType())) apk = i.getData().getLastPathSegment();
        }
        return apk;
    }

    @Test
    public void theAppLogsToItsFileAndSendsTheLogsOnRequest() throws Exception {
        onDuty();
        File log = new File(NetCabSettings.getLoggingfolder(), "log.log");
        // The test waits until the log file exists and holds the activity's creation line.
        await(() -> log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("AndroidTaxiActivity onCreate()"));

        type("$J{\"msg\":\"LogRequest\"}*");
        // The pattern "\d{3,}" requires at least 100 bytes, well above the 22 bytes of an empty
        // zip.
        await(() -> atServer.stream().anyMatch(l -> l.matches("-- log zip logZip.zip: \\d{3,} bytes"))); // an empty zip has 22
    }

    @Test
    public void crashReportsNameTheDeviceAndCompany() throws Exception {
        onDuty();
        assertEquals(DEVICE, Mint.getExtraData().get("IMEI"));
        // The company id is compared as a string because the extra data holds strings.
        assertEquals("" + NetCabSettings.getCompanyId(), Mint.getExtraData().get("CompanyId"));
    }

    @Test
    public void aDriverIdleOnARideSeesTheAdvertsAndEachShowingIsCounted() throws Exception {
        onDuty();
        // The advert list points to an image on the served files and to an impression URL on the
        // same host.
        Files.write(files.resolve("AndroidTaxiAdverts.xml"), ("<advertlist><advert><file>adverts/advert1.png</file><impressionLink>http://"
                + BaseSettings.serviceHost + "/adverts/impression</impressionLink></advert></advertlist>").getBytes());
        // An impression file is served so that the counting POST gets an answer.
        Files.write(files.resolve("adverts/impression"), "ok".getBytes());
        await(() -> atServer.stream().anyMatch(l -> l.contains("GET /adverts/advert1.png"))); // with the first update check
        // The advert only shows once the driver is in the Driving state with no job.
        type("$RC03||Slovenska 1*");
        await(() -> Model.getDriverState() == Model.DriverState.Driving);

        await(() -> showsAdvert("advert1.png"));
        // Each showing posts to the impression link with the device id as uid.
        await(() -> atServer.stream().anyMatch(l -> l.contains("POST /adverts/impression;uid=" + DEVICE)));
    }

    @Test
    public void aDriverIdleOnARideSeesTheIPromAdvertsAndEachShowingIsCounted() throws Exception {
        // The flag is set before onDuty() so that the app starts with this advert kind.
        BaseSettings.useOldAdvertisements = false;
        onDuty();
        Files.copy(files.resolve("adverts/advert1.png"), files.resolve("adverts/iprom1.png"));
        // The creative URL is protocol-relative and starts with "//host".
        Files.write(files.resolve("iprom"), ("{\"ads\":[{\"adSettings\":{\"creative\":\"//" + BaseSettings.serviceHost
                + "/adverts/iprom1.png\"},\"logImpression\":\"http://" + BaseSettings.serviceHost + "/adverts/impression\"}]}").getBytes());
        Files.write(files.resolve("adverts/impression"), "ok".getBytes());
        await(() -> atServer.stream().anyMatch(l -> l.contains("GET /adverts/iprom1.png"))); // with the first update check
        type("$RC03||Slovenska 1*");
        await(() -> Model.getDriverState() == Model.DriverState.Driving);

        await(() -> showsAdvert("iprom1.png"));
        await(() -> atServer.stream().anyMatch(l -> l.contains("POST /adverts/impression;uid=" + DEVICE)));
    }

    @Test
    public void aDriverIdleOnARideSeesTheAdvertPage() throws Exception {
        // The flag is cleared before onDuty(), so the app shows the advert web page instead of the
        // image fragment.
        BaseSettings.oldAdvertisementFragment = false;
        onDuty();
        type("$RC03||Slovenska 1*");
        await(() -> Model.getDriverState() == Model.DriverState.Driving);

        await(() -> {
            try {
                WebView page = (WebView) phone.view("adWebView");
                return page.isShown() && ("http://" + BaseSettings.serviceHost + "/AndroidTaxiAdverts.aspx").equals(shadowOf(page).getLastLoadedUrl());
            } catch (IllegalArgumentException notYet) {
                // Until the view exists, the lookup throws, which counts as not yet shown.
                return false;
            }
        });
    }

    /** The advert screen shows that downloaded advert, not the company's default picture. */
    private boolean showsAdvert(String file) {
        try {
            ImageView image = (ImageView) phone.view("advertisementImage");
            // The bitmap's source path must end in the downloaded advert's file. The company's
            // default picture does not match.
            return image.isShown() && image.getDrawable() instanceof BitmapDrawable && String.valueOf(shadowOf(
                    ((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath()).endsWith("AndroidTaxi/adverts/" + file);
        } catch (IllegalArgumentException notYet) {
            return false;
        }
    }

    @Test
    public void afterALoginTheCarWashAppIsOffered() throws Exception {
        onDuty();
        // A "$Z" login for unit 77 brings up the car wash offer.
        type("$Z77*");
        shows("car wash");
        phone.command("tap button1");
        await(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Confirming the offer must start an Intent with the store link.
            return i != null && String.valueOf(i.getData()).equals("market://details?id=com.ready2wash.app");
        });
    }
}
