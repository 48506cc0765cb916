package android.taxi.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.taxi.util.NetCabSettings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendLogZipTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theLogZipsArePostedToTheServiceHost() throws Exception {
        Map<String, byte[]> uploads = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/NetCabAppServer.asmx/UploadLog", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                uploads.put(exchange.getRequestURI().getQuery(), in.readAllBytes());
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String serviceHost = NetCabSettings.serviceHost;
        try {
            NetCabSettings.serviceHost = "127.0.0.1:" + server.getAddress().getPort();
            File zip = folder.newFile("logZip.zip");
            Files.write(zip.toPath(), new byte[]{'P', 'K', 3, 4, 1, 2});
            boolean[] finished = {false};

            new SendLogZip(() -> finished[0] = true).execute(zip.getPath(), "").get();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, uploads.size());
            assertArrayEquals(new byte[]{'P', 'K', 3, 4, 1, 2}, uploads.get("file=logZip.zip"));
            assertTrue(finished[0]);
        } finally {
            NetCabSettings.serviceHost = serviceHost;
            server.stop(0);
        }
    }
}
