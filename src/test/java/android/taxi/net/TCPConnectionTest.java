/*
 * Runs a TCPConnection on its own thread against a loopback ServerSocket and queues every state
 * change and message its listener receives. Setup waits for the accept and for Connecting then
 * Connected. next() steps the Robolectric main looper between short polls, since the callbacks
 * arrive through it. The tests cover incoming data, the watchdog flag, a peer close and stop().
 */
package android.taxi.net;

import static android.taxi.net.TCPConnection.ConnectionState.Connected;
import static android.taxi.net.TCPConnection.ConnectionState.Connecting;
import static android.taxi.net.TCPConnection.ConnectionState.Disconnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCPConnectionTest {

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private ServerSocket server;
    private TCPConnection conn;
    private Thread thread;
    private Socket client;

    @Before
    public void connect() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 suits the single client.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        conn = new TCPConnection(RuntimeEnvironment.getApplication(), "127.0.0.1", server.getLocalPort(),
                new TCPConnection.TCPConnectionListener() {
                    @Override
                    public void connectionStateChanged(TCPConnection.ConnectionState s) {
                        events.add(s);
                    }

                    @Override
                    public void messageReceived(String message) {
                        events.add(message);
                    }
                });
        thread = new Thread(conn);
        thread.start();
        // accept blocks until the connection's thread connects, so the thread must be started
        // first.
        client = server.accept();
        assertEquals(Connecting, next());
        assertEquals(Connected, next());
    }

    @After
    public void close() throws Exception {
        client.close();
        server.close();
    }

    /** The next event; messages come through the main looper. */
    private Object next() throws InterruptedException {
        // Up to 500 polls of 10 ms, about five seconds, before null, which then fails the
        // assertion that called it.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) return event;
        }
        return null;
    }

    @Test
    public void dataRaisesTheWatchdogFlagAndAClosedLinkDisconnects() throws Exception {
        // The flag starts false, so its later true comes from the data written here.
        assertFalse(conn.answerReceived);
        client.getOutputStream().write("$SS*".getBytes(StandardCharsets.UTF_8));
        assertEquals("$SS*", next());
        assertTrue(conn.answerReceived);

        client.close();
        assertEquals(Disconnected, next());
    }

    @Test
    public void stopEndsTheConnectionAtOnce() throws Exception {
        conn.stop();
        // The bounded join makes a hung thread fail the assertion instead of hanging the test.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(Disconnected, next());
    }
}
