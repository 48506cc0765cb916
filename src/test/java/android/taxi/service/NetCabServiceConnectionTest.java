/*
 * Starts NetCabService against a loopback ServerSocket that plays the dispatch server, then reads
 * what the app sends and writes server messages back. Setup grants location, sets Android ID 42,
 * points the static host and port at the socket, and waits for the connection. appSends steps the
 * main looper in 500 ms steps while reading with a short timeout. received keeps everything sent
 * across calls. The tests cover server messages that arrive joined or split, a location report,
 * and a trip record kept in the message queue until the server confirms it.
 */
package android.taxi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.taxi.database.DataManager;
import android.taxi.permission.PermissionManager;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The service's jobs on the dispatch server connection, against a server socket
 * of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class NetCabServiceConnectionTest {

    /**
     * The static port before the test, put back once this service has connected.
     */
    private final String port = BaseSettings.port;
    private ServerSocket server;
    private Socket socket;
    private ServiceController<NetCabService> controller;
    private final StringBuilder received = new StringBuilder();

    @Before
    public void connect() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsFactory.getInstance(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new PermissionManager(activity);
        // Android ID 42 appears zero-padded to sixteen digits in the identifiers the assertions
        // expect.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "42");
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        BaseSettings.host = "127.0.0.1";
        BaseSettings.port = String.valueOf(server.getLocalPort());
        BaseSettings.enableImr = false; // the push-to-talk app can't be bound here
        BaseSettings.useCommunicationBuffering = true;
        // Creating the service starts its connection, and accept then blocks until it arrives.
        controller = Robolectric.buildService(NetCabService.class).create();
        socket = server.accept();
        // A 100 ms read timeout keeps a read with no data from blocking, so the loop can go on
        // stepping the app's looper.
        socket.setSoTimeout(100);
        // Services that other tests leave running reconnect with the settings: not to this server.
        BaseSettings.port = port;
    }

    @After
    public void close() throws Exception {
        controller.destroy();
        socket.close();
        server.close();
    }

    /** Runs the app for up to a minute of its time until it has sent text; returns all it sent. */
    private String appSends(String text) throws Exception {
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[4096];
        // 120 steps of 500 ms give one minute of app time. Because received accumulates, text sent
        // before an earlier call still counts.
        for (int step = 0; step < 120 && received.indexOf(text) < 0; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                int count = in.read(buffer);
                if (count > 0)
                    received.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
            } catch (SocketTimeoutException ignored) {
            }
        }
        return received.toString();
    }

    private void serverSends(String text) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Test
    public void theServerIsAnsweredWhateverTheReadsJoinOrSplit() throws Exception {
        assertTrue(appSends("$P0000000000000042,").contains("$P0000000000000042,"));
        // Two whole messages and the start of a third in one write; "ST||3*" completes the third
        // later.
        serverSends("$TEST||1*$TEST||2*$TE");
        // Waiting for the second answer ensures the third message's tail comes in a separate read.
        appSends("$TESTCOMPLETE||2*");
        serverSends("ST||3*");
        // each answer goes out on a thread of its own, so their order is not fixed
        assertTrue(appSends("$TESTCOMPLETE||3*").contains("$TESTCOMPLETE||1*"));
    }

    @Test
    public void aFixIsReportedOnceTheUpdateIntervalHasPassed() throws Exception {
        appSends("$P");
        // 20 s of app time pass before the fix, so the interval since the connection start is
        // over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.05);
        fix.setLongitude(14.5);
        shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Degrees are written with three integer digits and six decimals: 46.05 becomes
        // 046.050000N and 14.5 becomes 014.500000E.
        assertTrue(appSends("$I").contains("$I0000000000000042,046.050000N,014.500000E,"));
    }

    @Test
    public void aTripRecordIsKeptUntilTheServerConfirmsIt() throws Exception {
        DataManager queue = new DataManager(controller.get());
        appSends("$P");
        // The record goes into the queue table and out with the TR prefix and the padded device
        // id.
        controller.get().sendTripRecordToServer("trip*");
        appSends("$TR0000000000000042||trip*");
        assertEquals(1, queue.selectUnconfirmedMessages().size());
        // The server's "$TR*" confirms it. Once the app has sent $CD, the queue holds no
        // unconfirmed message.
        serverSends("$TR*");
        appSends("$CD");
        assertEquals(0, queue.selectUnconfirmedMessages().size());
    }
}
