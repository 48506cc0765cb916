package android.taxi.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.taxi.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The service's sanity check, once a minute, connects a meter that the driver paired while the app ran, after a check that found none. */
@RunWith(RobolectricTestRunner.class)
public class SanityCheckJobTest extends OnDuty {

    private Socket meter;

    @After
    public void unpair() throws Exception {
        meter.close();
    }

    /** The phone's clock goes on by that much at once; the service's monitoring thread looks at it each real second. */
    private void live(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Thread.sleep(1500);
        phone.step();
    }

    @Test
    public void aMeterPairedLaterIsConnectedByTheSanityCheck() throws Exception {
        live(6); // the service starts its monitoring thread, which checks once a minute
        live(65); // the first check finds no meter
        try (ServerSocket device = new ServerSocket(0)) {
            new AppHost().command("pair BROS1 " + device.getLocalPort());
            meter = device.accept();
        }
        Thread hired = new Thread(() -> { // the meter keeps reporting that it is hired
            try {
                for (; ; Thread.sleep(500)) meter.getOutputStream().write("Z;1;3.00\r".getBytes(StandardCharsets.US_ASCII));
            } catch (Exception closed) {
            }
        });
        hired.setDaemon(true);
        hired.start();
        live(60);
        sent("$C" + DEVICE + ",M*");
    }
}
