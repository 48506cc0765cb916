/*
 * Adapts android.bluetooth.BluetoothAdapter to BluetoothAdapterProvider, wrapping each remote
 * device it hands out in an AndroidBluetoothDevice.
 */
package at.hale.toolkit;

import android.bluetooth.BluetoothAdapter;

/**
 * Wraps an Android BluetoothAdapter, by default the device's default adapter.
 */
public class AndroidBluetoothAdapter implements BluetoothAdapterProvider {

	private final BluetoothAdapter mAdapter;

	public AndroidBluetoothAdapter() {
		// getDefaultAdapter returns null on a device without Bluetooth, and the calls below then
		// throw NullPointerException.
		this(BluetoothAdapter.getDefaultAdapter());
	}

	public AndroidBluetoothAdapter(BluetoothAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public BluetoothDeviceProvider getRemoteDevice(String address) {
		return new AndroidBluetoothDevice(mAdapter.getRemoteDevice(address));
	}

	@Override
	public boolean cancelDiscovery() {
		return mAdapter.cancelDiscovery();
	}
}
