/*
 * Stand-in for the MPT-58 printer's vendor SDK (defaultPackage.PRTAndroidPrint), which no registry
 * serves. It does the work with Android's Bluetooth API: an RFCOMM (serial port profile) connection
 * to the paired printer at bluetoothAddress, and ESC/POS bytes written to it: the caller's bytes as
 * they are, line feeds, and the commands for reset, print mode and QR code.
 */
package defaultPackage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

public class PRTAndroidPrint {
    /** The printer to connect to; set before PRTConnectDevices(). */
    public static String bluetoothAddress;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** The text encoding of the callers (printing.PrintServiceMPT58). */
    private static final Charset TEXT = Charset.forName("ISO-8859-2");
    private static final byte ESC = 0x1B, GS = 0x1D, LF = 0x0A;

    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private OutputStream out;

    public void PRTInitLib() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** Connects to the printer at bluetoothAddress; true when connected. */
    public synchronized boolean PRTConnectDevices() {
        close();
        if (adapter == null || bluetoothAddress == null)
            return false;
        try {
            adapter.cancelDiscovery();
            socket = adapter.getRemoteDevice(bluetoothAddress).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            out = socket.getOutputStream();
            return true;
        } catch (IOException | RuntimeException e) {
            close();
            return false;
        }
    }

    /** ESC @: the printer's settings back to their defaults. */
    public void PRTReset() {
        send(ESC, '@');
    }

    /** ESC ! n: print mode, from the flags bold, double height, double width, underline and small font. */
    public void PRTFormatString(boolean bold, boolean doubleHeight, boolean doubleWidth, boolean underline, boolean small) {
        int mode = (small ? 0x01 : 0) | (bold ? 0x08 : 0) | (doubleHeight ? 0x10 : 0)
                | (doubleWidth ? 0x20 : 0) | (underline ? 0x80 : 0);
        send(ESC, '!', mode);
    }

    public void PRTSendBuffer(byte[] buffer, int length) {
        write(Arrays.copyOf(buffer, length));
    }

    public void PRTSendString(String text) {
        write(text.getBytes(TEXT));
    }

    public void PRTFeedLines(int lines) {
        byte[] feeds = new byte[Math.max(lines, 0)];
        Arrays.fill(feeds, LF);
        write(feeds);
    }

    /**
     * Prints data as a barcode; type 0 is a QR code (model 2, the only type the callers print), with the
     * given module size (1-16 dots), error correction level (0 L, 1 M, 2 Q, 3 H) and alignment (0 left,
     * 1 centre, 2 right). The symbol version follows from the data.
     */
    public void PRTPrintBarcode2(int type, int moduleSize, int version, int errorCorrection, int alignment, String data) {
        if (type != 0)
            return;
        byte[] bytes = data.getBytes(TEXT);
        int length = bytes.length + 3;
        send(ESC, 'a', alignment);
        send(GS, '(', 'k', 4, 0, '1', 'A', '2', 0);
        send(GS, '(', 'k', 3, 0, '1', 'C', moduleSize);
        send(GS, '(', 'k', 3, 0, '1', 'E', '0' + errorCorrection);
        send(GS, '(', 'k', length % 256, length / 256, '1', 'P', '0');
        write(bytes);
        send(GS, '(', 'k', 3, 0, '1', 'Q', '0');
    }

    private void send(int... command) {
        byte[] bytes = new byte[command.length];
        for (int i = 0; i < command.length; i++)
            bytes[i] = (byte) command[i];
        write(bytes);
    }

    private synchronized void write(byte[] bytes) {
        if (out == null)
            return;
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }
}
