/*
 * Keeps one static link to a paired HALE device through the toolkit's Printer and prints the
 * taximeter status text on it. initializeAndRun stores the context and reply messenger. If a
 * device is already connected, it schedules a status read three seconds later. Otherwise it drops
 * the old Printer, and connectToHALE opens a new one for the first bonded device whose name
 * matches the printer prefix. getTpdTaximeterStatus reads the device status, maps it to a
 * localized string and prints it. All state is static and shared, so initializeAndRun must run
 * first to set service, which the string lookups and the Printer constructor use.
 */
package android.taxi.meterinterface;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;

import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.PrintJob;
import at.hale.toolkit.Printer;
import at.hale.toolkit.exceptions.NotYetConnectedException;

import java.util.Set;

public class HALEConnection
{
	static Context service;
	private static Messenger mServiceResponse;
	
	private static Printer haletpd;
	
	/**
	 * Volatile because it is written when the posted Runnable or a caller reads the status, and
	 * other threads may read it.
	 */
	private volatile static HaleDevice.Status m_tpdStatus;
	
	/**
	 * Initializes the necessary components for Bluetooth connection and discovery
	 * @param serviceContext
	 * @param serviceResponseHandler
	 */
	public static void initializeAndRun(Context serviceContext, Messenger serviceResponseHandler)
	{			
		service = serviceContext;
		mServiceResponse = serviceResponseHandler;
		if (haletpd != null && haletpd.isConnected()) {
			// new Handler() binds to the calling thread's Looper, so this branch must run on a
			// thread that has one.
			final Handler h = new Handler();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					getTpdTaximeterStatus();
				}};
			h.postDelayed(r, 3000);
		} else {
			if ( !getBluetoothAdapter().isEnabled() ) {
				getBluetoothAdapter().enable();
			}
			// Cleared first because connectToHALEBluetooth only builds a Printer while haletpd is
			// null.
			haletpd = null;
			connectToHALE();
		}
	}

	public static void connectToHALE() {
		BluetoothDevice btd = getBluetoothDevice(getBluetoothAdapter());
		if (btd != null) {
			connectToHALEBluetooth(btd.getAddress());			
		}
	}
	
	/**
	 * Connect to the given bluetooth address as an HALE printer
	 * @param address
	 */
	public static void connectToHALEBluetooth(String address) 
	{
		// The null check keeps an existing Printer from being replaced. If the constructor rejects
		// the address, the trace is printed and haletpd stays null.
		if (address != null && haletpd == null) {
			try {
				haletpd = new Printer(service, address);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}			
		}
	}

	public static void getTpdTaximeterStatus() {
		if (haletpd!= null && haletpd.isConnected()) {
			m_tpdStatus = haletpd.getTaxiStatus();
			
			// A null status prints nothing. Any status other than the three handled below prints
			// the "unknown" string.
			if (m_tpdStatus != null) {
				if (m_tpdStatus == HaleDevice.Status.FOR_HIRE)
					print(service.getString(R.string.status_free));
				else if (m_tpdStatus == HaleDevice.Status.STOPPED) {
					print(service.getString(R.string.status_stopped));
				}
				else if (m_tpdStatus == HaleDevice.Status.HIRED)
					print(service.getString(R.string.status_busy));
				else
					print(service.getString(R.string.status_unknown));
			}
		}
	}

	
	/**
     * Helper to get the Bluetooth Device
     * @param btAdapter 
     * @return
     */
    private static BluetoothDevice getBluetoothDevice(BluetoothAdapter btAdapter)
    {	
	    // Get a list of currently paired devices
	    Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();	
	    // Return the first paired device that is a valid printer
	    if (pairedDevices.size() > 0) 
	    {
	        // If several bonded devices match, the set's iteration order decides which one is
	        // used.
	        for (BluetoothDevice device : pairedDevices) 
	        {
	            if (isDeviceValid(device))
	            	return device;
	        }
	    }
	    return null;
    }

    private static BluetoothAdapter getBluetoothAdapter()
    {
    	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    	if (adapter == null) return null;
    	// An enabled adapter is returned as is. A disabled one is switched on for drivers who are
    	// not logged out or unavailable, and for those drivers only when the force setting is on.
    	if (!adapter.isEnabled())
    	{	
    		// for logged out drivers, it should not re-enable the bluetooth
    		if (Model.getDriverState() == Model.DriverState.LoggedOut ||
    				Model.getDriverState() == Model.DriverState.Unavailable) {
    			if (NetCabSettings.getForceBluetoothConnection() == true)
    				adapter.enable();
    		} else {
    			adapter.enable();
    		}
    	}
    	
    	
    	return adapter;
    }
    
	private static boolean isDeviceValid(BluetoothDevice device)
	{
	    // The prefix is compared with the upper-cased device name, so a configured prefix that
	    // contains lowercase letters never matches.
	    String name = device.getName().toUpperCase();
	    if (name.startsWith(NetCabSettings.PRINTER_NAMES[0] ))
	    {
	    	// Matching has a visible side effect: the driver sees a toast with the device name.
	    	AndroidTaxiActivity.toast("Connecting to: " + name, service);
	    	return true;
	    }
	    
	    return false;
	}

	public static void PrinterConnected() 
	{
		getTpdTripData();
	}

	public static void getTpdTripData() {
		if (haletpd != null) {
			haletpd.isConnected();
		}
	}

	private static void print(String object) 
    {  	 
    	final Message msg = Message.obtain(null, 22);
	
		msg.replyTo = mServiceResponse;
		Bundle extras = new Bundle();
		
		extras.putParcelable("IssuerDetails", Model.getIssuerDetails());
		msg.setData(extras);
		
		// Text is printed only while connected; each call sends one PrintJob holding just the
		// given string. A NotYetConnectedException is only logged.
		if (haletpd!=null && haletpd.isConnected()) {	    	    
	    	PrintJob pj = new PrintJob();
	    	pj.append(object);
	    	try {
	    		haletpd.print(pj);
	    	} catch (NotYetConnectedException e) {
	    		e.printStackTrace();
	    	}
	    }
    }
	
	public static void PrinterDisconnected()
	{ 
	}
	
	/**
	 * Closes only a connected device and keeps the haletpd reference.
	 */
	public static void onHALEDestroy() {
		if (haletpd!=null)
		{
			if (haletpd.isConnected()) {
				haletpd.close();
			}
		}
	}

}
