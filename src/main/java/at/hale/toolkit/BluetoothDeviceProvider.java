package at.hale.toolkit;

import java.io.IOException;
import java.util.UUID;

/**
 * A remote Bluetooth device as HaleDevice uses it.
 */
public interface BluetoothDeviceProvider {

	String getAddress();

	BluetoothSocketProvider createRfcommSocketToServiceRecord(UUID uuid) throws IOException;

	BluetoothSocketProvider createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
}
