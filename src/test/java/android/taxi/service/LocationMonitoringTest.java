/*
 * Feeds one unchanging GPS fix to TaxiLocationListener while advancing Robolectric's system clock,
 * and runs LocationMonitoring on its own thread. The listener's calls go into a blocking queue.
 * The test checks that fixes are reported only at the reporting interval, that steady fixes never
 * raise gpsInactive, and that once fixes stop for the update interval plus the keep-GPS time it
 * does. Clearing shouldRun ends the monitoring thread.
 */
package android.taxi.service;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;
import android.taxi.util.NetCabSettings;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LocationMonitoringTest {

    @Test
    public void aSteadyFixNeverCountsAsLostAndTheNoGpsPingGoesOutOnceFixesStop() throws Exception {
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        LocationMonitoring.LocationMonitoringListener service = new LocationMonitoring.LocationMonitoringListener() {
            @Override
            public void sendLocation(double lat, double lon, double speed, int locProvider, float bearing, double altitude) {
                calls.add("sendLocation");
            }

            @Override
            public void gpsInactive() {
                calls.add("gpsInactive");
            }

            @Override
            public void performSanityCheck() {
                calls.add("performSanityCheck");
            }

            @Override
            public void stoppedLocationMonitoring() {
                calls.add("stoppedLocationMonitoring");
            }
        };
        // NetCabSettings is initialized from the application before any of its intervals is read
        // below.
        new NetCabSettings(RuntimeEnvironment.getApplication()).initialize();
        NetCabService.TaxiLocationListener locationListener =
                new NetCabService.TaxiLocationListener(service, null, RuntimeEnvironment.getApplication());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A fix every 2 s: the listener reports the sixth, 12 s after it started.
        for (int i = 0; i < 6; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            locationListener.onLocationChanged(fix);
        }
        // Only one report is queued after the six fixes; poll returns null at once if none came.
        assertEquals("sendLocation", calls.poll());
        // Monitoring starts only after the first report, on a separate thread that reads the
        // shadowed clock.
        LocationMonitoring monitoring = new LocationMonitoring(service, null);
        Thread thread = new Thread(monitoring);
        thread.start();
        for (int i = 0; i < 5; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            locationListener.onLocationChanged(fix);
        }
        // Just before the next fix, nearly 12 s after the last report, the GPS still counts as fixed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1900));
        // Five fixes 2 s apart plus 1.9 s make 11.9 s since the last report. A 1.5 s real-time
        // wait with no call shows neither a report nor gpsInactive.
        assertEquals(null, calls.poll(1500, TimeUnit.MILLISECONDS));
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        locationListener.onLocationChanged(fix);
        // Another 0.1 s reaches 12 s since the last report, so this fix is reported.
        assertEquals("sendLocation", calls.poll());

        // The fixes stop.
        ShadowSystemClock.advanceBy(Duration.ofMillis(NetCabSettings.getLocationUpdateInterval()
                + NetCabSettings.getKeepGpsAfterNoSignal()));
        // The clock now jumps past the update interval plus the keep-after-no-signal time with no
        // fix. The thread must report gpsInactive within 3 s of real time.
        assertEquals("gpsInactive", calls.poll(3, TimeUnit.SECONDS));

        // Clearing the flag lets the loop end, which reports stoppedLocationMonitoring before the
        // thread exits.
        monitoring.shouldRun = false;
        thread.join(3000);
        assertEquals("stoppedLocationMonitoring", calls.poll(1, TimeUnit.SECONDS));
    }
}
