package at.hale.toolkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Bluetooth RFCOMM socket as HaleDevice uses it.
 */
public interface BluetoothSocketProvider {

	void connect() throws IOException;

	boolean isConnected();

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;
}
