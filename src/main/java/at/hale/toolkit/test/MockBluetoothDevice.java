/*
 * Gives code under test a Bluetooth device without a radio: the address passed in is the only
 * state it keeps, and both socket factories ignore the UUID and return a new MockBluetoothSocket
 * built with two nulls.
 */
package at.hale.toolkit.test;

import at.hale.toolkit.BluetoothDeviceProvider;
import at.hale.toolkit.BluetoothSocketProvider;

import java.util.UUID;

/**
 * A device whose sockets are MockBluetoothSockets.
 */
public class MockBluetoothDevice implements BluetoothDeviceProvider {

	private final String mAddress;

	public MockBluetoothDevice(String address) {
		mAddress = address;
	}

	@Override
	public String getAddress() {
		return mAddress;
	}

	@Override
	public BluetoothSocketProvider createRfcommSocketToServiceRecord(UUID uuid) {
		return new MockBluetoothSocket(null, null);
	}

	@Override
	public BluetoothSocketProvider createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		return new MockBluetoothSocket(null, null);
	}
}
