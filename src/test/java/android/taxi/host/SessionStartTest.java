package android.taxi.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.taxi.model.Model;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Jobs A1 and A2 from the start: the app in its host, as a driver sees and taps it, against the server stand-in
 * (stubs/server/server.py) on free ports, whose operator this test plays.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    private static final String DEVICE = "a1b2c3d4e5f60718";

    private final List<String> fromApp = new CopyOnWriteArrayList<String>();
    private Process server;
    private OutputStream operator;
    private AppHost phone;
    private String host, port, serviceHost;

    @Before
    public void start() throws Exception {
        int dispatchPort = freePort(), httpPort = freePort();
        server = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "" + dispatchPort, "--http-port", "" + httpPort)
                .redirectErrorStream(true).start();
        operator = server.getOutputStream();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("<- ")) fromApp.add(line.substring(3));
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        SettingsFactory.getInstance(RuntimeEnvironment.getApplication());
        host = BaseSettings.host;
        port = BaseSettings.port;
        serviceHost = BaseSettings.serviceHost;
        BaseSettings.host = "127.0.0.1";
        BaseSettings.port = "" + dispatchPort;
        BaseSettings.serviceHost = "127.0.0.1:" + httpPort;
        Thread.sleep(500); // the stand-in opens its ports
        phone = new AppHost();
        phone.start();
        await(() -> fromApp.contains("$ZI" + DEVICE + "*"));
    }

    @After
    public void stop() {
        phone.stop();
        server.destroy();
        BaseSettings.host = host;
        BaseSettings.port = port;
        BaseSettings.serviceHost = serviceHost;
    }

    @Test
    public void aDriverStillLoggedInIsRecoveredWithItsUnit() throws Exception {
        assertEquals("", Model.getUnitId());

        type("$ZI77*");

        await(() -> "77".equals(Model.getUnitId()));
        assertEquals(Model.DriverState.Available, Model.getDriverState());
    }

    @Test
    public void aDriverLogsInAfterOneBadPassword() throws Exception {
        type("$X*");
        await(() -> Model.getDriverState() == Model.DriverState.LoggedOut);
        phone.command("tap rlLogin");
        login("0000");
        await(() -> ShadowToast.getLatestToast() != null && !phone.screen().contains("[btnLogin]"));
        assertTrue(fromApp.stream().noneMatch(m -> m.startsWith("$Z" + DEVICE + ",")));

        phone.command("tap rlLogin");
        login("1234");
        await(() -> fromApp.stream().anyMatch(m -> m.startsWith("$Z" + DEVICE + ",1234||496||")));
        type("$Z77*");
        await(() -> Model.getDriverState() == Model.DriverState.Available);
        assertEquals("77", Model.getUnitId());
    }

    private void login(String password) throws Exception {
        await(() -> phone.screen().contains("[btnLogin]"));
        phone.command("type etPassword " + password);
        phone.command("type etDistance 1000");
        phone.command("tap btnLogin");
    }

    /** The operator types a line in the stand-in's terminal. */
    private void type(String line) throws Exception {
        operator.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        operator.flush();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            phone.step();
            if (condition.call()) return;
        }
        throw new AssertionError("timed out; the app sent " + fromApp + "; the last toast: " + ShadowToast.getTextOfLatestToast() + "; the screen:\n" + phone.screen());
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
