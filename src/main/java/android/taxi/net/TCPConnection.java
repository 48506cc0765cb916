package android.taxi.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The connection to the dispatch server. run() connects and reads on its own thread and hands on
 * each "$...*" message whole, however the reads cut or join them, on the main thread, as the
 * listeners' callbacks reach the activity's views.
 */
public class TCPConnection implements Runnable {

    public enum ConnectionState {Connecting, Connected, Disconnected}

    public interface TCPConnectionListener {
        void connectionStateChanged(ConnectionState s);

        void messageReceived(String message);
    }

    private static final String TAG = "TCPConnection";
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * Set on every read that brings data; the service's watchdog clears it.
     */
    public volatile boolean answerReceived = false;

    private final String host;
    private final int port;
    private final TCPConnectionListener listener;
    private final Socket socket = new Socket();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean running = true;
    private OutputStream out;

    public TCPConnection(Context context, String host, int port, TCPConnectionListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    @Override
    public void run() {
        main.post(() -> listener.connectionStateChanged(ConnectionState.Connecting));
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            synchronized (this) {
                out = socket.getOutputStream();
            }
            main.post(() -> listener.connectionStateChanged(ConnectionState.Connected));

            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder pending = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while (running && (count = in.read(buffer)) != -1) {
                answerReceived = true;
                pending.append(buffer, 0, count);
                int end;
                while ((end = pending.indexOf("*")) >= 0) {
                    // Whatever stands before the '$' (a line break, say) is no part of the message.
                    int start = pending.indexOf("$");
                    if (start >= 0 && start < end) {
                        String message = pending.substring(start, end + 1);
                        main.post(() -> listener.messageReceived(message));
                    }
                    pending.delete(0, end + 1);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Connection to " + host + ":" + port + " ended: " + e.getMessage());
        } finally {
            close();
            main.post(() -> listener.connectionStateChanged(ConnectionState.Disconnected));
        }
    }

    /**
     * Ends run() at once: closing the socket breaks its connect or read.
     */
    public void stop() {
        running = false;
        close();
    }

    public synchronized void sendTcp(String msg) {
        if (out == null)
            return;
        try {
            out.write(msg.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Log.d(TAG, "Send failed, disconnecting: " + e.getMessage());
            close();
        }
    }

    private void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
