/*
 * Receives connect and close callbacks from a HALE device, logs each one, forwards it to
 * BluetoothConnection and records the result in connected.
 */
package android.taxi.meterinterface;

import android.content.Context;
import android.util.Log;

import at.hale.toolkit.HaleDevice;

public class PrinterHelper implements HaleDevice.OnConnectListener, HaleDevice.OnCloseListener {
	/**
	 * Set true by onConnect and false by onClose.
	 */
	protected boolean connected = false;

	public PrinterHelper(Context context) {
		
	}

	@Override
	public void onConnect(HaleDevice device) {
		Log.i("Listen", "Printer connected");
		BluetoothConnection.PrinterConnected();
		connected = true;
	}
	
	@Override
	public void onClose(HaleDevice device) {
		Log.i("Listen", "Printer disconnected");
		BluetoothConnection.PrinterDisconnected();
		connected = false;
	}
}
