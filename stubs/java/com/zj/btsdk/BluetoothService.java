/*
 * Stand-in for the Bluetooth printer SDK com.zj.btsdk (its BluetoothService), which no registry serves.
 * It does the work with Android's Bluetooth API: an RFCOMM (serial port profile) connection to the
 * printer, and the bytes it is given written to it. The handler hears MESSAGE_CONNECTION_LOST (5)
 * and MESSAGE_UNABLE_CONNECT (6), as printing.PrintServiceBlueToothPrinter expects.
 */
package com.zj.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothService {
    public static final int MESSAGE_CONNECTION_LOST = 5;
    public static final int MESSAGE_UNABLE_CONNECT = 6;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler;
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    /** Connects to the device (it blocks until connected or failed); an earlier connection is closed. */
    public synchronized void connect(BluetoothDevice device) {
        stop();
        try {
            adapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            out = socket.getOutputStream();
        } catch (IOException | SecurityException e) {
            stop();
            handler.obtainMessage(MESSAGE_UNABLE_CONNECT).sendToTarget();
        }
    }

    /** Writes the bytes to the printer; nothing is written while no printer is connected. */
    public synchronized void write(byte[] data) {
        if (out == null)
            return;
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            stop();
            handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
        }
    }

    /** Prints the text as one line: its bytes in the charset, then a line feed. */
    public void sendMessage(String message, String charset) {
        byte[] text = message.getBytes(Charset.forName(charset));
        byte[] line = Arrays.copyOf(text, text.length + 1);
        line[text.length] = '\n';
        write(line);
    }

    private synchronized void stop() {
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
