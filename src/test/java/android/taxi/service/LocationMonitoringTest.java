package android.taxi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.taxi.util.NetCabSettings;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationMonitoringTest {

    private final long interval = NetCabSettings.locationUpdateInterval;
    private final int keepGps = NetCabSettings.keepGpsAfterNoSignal;

    @After
    public void restoreSettings() {
        NetCabSettings.locationUpdateInterval = interval;
        NetCabSettings.keepGpsAfterNoSignal = keepGps;
    }

    @Test
    public void withoutAFixTheNoGpsPingGoesOutOnceTheKeptGpsTimeIsOver() throws Exception {
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        LocationMonitoring monitoring = new LocationMonitoring(new LocationMonitoring.LocationMonitoringListener() {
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
        }, null);
        // The app's clock under Robolectric stands still near the epoch.
        NetCabSettings.locationUpdateInterval = 1000;
        NetCabSettings.keepGpsAfterNoSignal = 60000;
        LocationMonitoring.lastLocationSent = new Date(-5000);
        LocationMonitoring.lastRealLocationSent = new Date(0);
        Thread thread = new Thread(monitoring);
        thread.start();

        assertEquals(null, calls.poll(1500, TimeUnit.MILLISECONDS));
        LocationMonitoring.lastRealLocationSent = new Date(-60000);
        assertEquals("gpsInactive", calls.poll(3, TimeUnit.SECONDS));
        assertTrue(LocationMonitoring.lastLocationSent.getTime() > -5000);

        monitoring.shouldRun = false;
        thread.join(3000);
        assertEquals("stoppedLocationMonitoring", calls.poll(1, TimeUnit.SECONDS));
    }
}
