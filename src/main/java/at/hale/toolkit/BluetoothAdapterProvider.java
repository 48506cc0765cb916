package at.hale.toolkit;

/**
 * The local Bluetooth adapter as HaleDevice uses it.
 */
public interface BluetoothAdapterProvider {

	BluetoothDeviceProvider getRemoteDevice(String address);

	boolean cancelDiscovery();
}
