package android.taxi.jobs;

import android.taxi.host.AppHost;
import android.taxi.model.Model;
import android.taxi.printing.PrintServiceHaleMCT06;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app in its host against the server stand-in (stubs/server/server.py) on free ports:
 * the test plays the operator and the driver, who is logged in as unit 77 (unless recovered() says no) with a GPS fix.
 */
public abstract class OnDuty {

    static final String DEVICE = "a1b2c3d4e5f60718";

    final List<String> fromApp = new CopyOnWriteArrayList<String>();
    /** The stand-in's other lines, such as what the web service was given. */
    final List<String> atServer = new CopyOnWriteArrayList<String>();
    private Process server;
    private OutputStream operator;
    AppHost phone;
    private boolean moving;
    /** Whether the phone's clock keeps pace with the real one while the test waits, for devices that answer in real time. */
    boolean paced;
    /** The folder of plain files that the stand-in serves, if not its own. */
    Path files;
    private String host, port, serviceHost, updateHost, advertisementHost, advertisementHostIprom;

    @Before
    public void start() throws Exception {
        int dispatchPort = freePort(), httpPort = freePort();
        server = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "" + dispatchPort, "--http-port", "" + httpPort,
                "--files", files != null ? files.toString() : "stubs/server/files").redirectErrorStream(true).start();
        operator = server.getOutputStream();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("<- ")) fromApp.add(line.substring(3));
                    else atServer.add(line);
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
        updateHost = BaseSettings.updateHost;
        advertisementHost = BaseSettings.advertisementHost;
        advertisementHostIprom = BaseSettings.advertisementHostIprom;
        BaseSettings.host = "127.0.0.1";
        BaseSettings.port = "" + dispatchPort;
        BaseSettings.serviceHost = "127.0.0.1:" + httpPort;
        BaseSettings.updateHost = BaseSettings.serviceHost + "/update";
        BaseSettings.advertisementHost = BaseSettings.serviceHost;
        BaseSettings.advertisementHostIprom = BaseSettings.serviceHost + "/iprom";
        Thread.sleep(500); // the stand-in opens its ports
        phone = new AppHost();
        phone.start();
        await(() -> fromApp.contains("$ZI" + DEVICE + "*"));
        if (!recovered()) return;
        type("$ZI77*");
        await(() -> "77".equals(Model.getUnitId()));
        if (phone.screen().contains("[button3]")) phone.command("tap button3"); // the hotspot prompt
    }

    /** Whether the server recovers the driver as unit 77 at the start; a test of the start itself says no. */
    boolean recovered() {
        return true;
    }

    /** The phone gets a GPS fix, once the service listens for one, and keeps it. */
    void fix() throws Exception {
        moving = true;
        await(() -> fromApp.stream().anyMatch(m -> m.startsWith("$I")));
    }

    @After
    public void stop() {
        phone.stop();
        // the app's process ends, and the HALE toolkit's watch thread with it: it would take the next test's device
        if (PrintServiceHaleMCT06.printer != null) PrintServiceHaleMCT06.printer.close();
        PrintServiceHaleMCT06.printer = null;
        server.destroy();
        BaseSettings.host = host;
        BaseSettings.port = port;
        BaseSettings.serviceHost = serviceHost;
        BaseSettings.updateHost = updateHost;
        BaseSettings.advertisementHost = advertisementHost;
        BaseSettings.advertisementHostIprom = advertisementHostIprom;
    }

    /** The operator types a line in the stand-in's terminal. */
    void type(String line) throws Exception {
        operator.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        operator.flush();
    }

    /** Waits 20 s of the phone's clock, and at least 20 s of real time for the stand-ins, which answer in real time. */
    void await(Callable<Boolean> condition) throws Exception {
        long realEnd = Instant.now().toEpochMilli() + 20000;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end || Instant.now().toEpochMilli() < realEnd; ) {
            if (moving) phone.command("gps 46.05 14.5");
            if (paced) Thread.sleep(50);
            phone.step();
            if (condition.call()) return;
        }
        throw new AssertionError("timed out; the app sent " + fromApp + "; the last toast: " + ShadowToast.getTextOfLatestToast() + "; the screen:\n" + phone.screen());
    }

    /** Waits until the app has sent that message. */
    void sent(String message) throws Exception {
        await(() -> fromApp.contains(message));
    }

    /** Types the text into that field once the field is on the screen. */
    void enter(String id, String text) throws Exception {
        await(() -> {
            try {
                phone.command("type " + id + " " + text);
                return true;
            } catch (IllegalArgumentException notYet) {
                return false;
            }
        });
    }

    void shows(String text) throws Exception {
        await(() -> phone.screen().contains(text));
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
