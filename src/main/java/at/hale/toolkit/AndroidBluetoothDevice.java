/*
 * Adapts BluetoothDevice to BluetoothDeviceProvider. Each RFCOMM socket is wrapped in an
 * AndroidBluetoothSocket whose flag is true for the secure variant and false for the insecure one.
 */
package at.hale.toolkit;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Wraps an Android BluetoothDevice; its sockets are AndroidBluetoothSockets that know whether
 * they were made secure.
 */
public class AndroidBluetoothDevice implements BluetoothDeviceProvider {

	private final BluetoothDevice mDevice;

	public AndroidBluetoothDevice(BluetoothDevice device) {
		mDevice = device;
	}

	@Override
	public String getAddress() {
		return mDevice.getAddress();
	}

	@Override
	public BluetoothSocketProvider createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// The secure variant asks for an authenticated, encrypted link; the insecure one does not,
		// and the second argument records which kind was made.
		return new AndroidBluetoothSocket(mDevice.createRfcommSocketToServiceRecord(uuid), true);
	}

	@Override
	public BluetoothSocketProvider createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return new AndroidBluetoothSocket(mDevice.createInsecureRfcommSocketToServiceRecord(uuid), false);
	}
}
