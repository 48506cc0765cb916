/*
 * Adapts an Android BluetoothSocket to BluetoothSocketProvider, passing stream, close and state
 * calls through to whichever socket is current. connect() may swap that socket: if the first
 * attempt fails, it builds a socket on RFCOMM channel 1 by reflection, secure or insecure as set
 * in the constructor. If that socket connects, it closes and replaces the original, so streams
 * should be taken only after connect().
 */
package at.hale.toolkit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AndroidBluetoothSocket implements BluetoothSocketProvider
{
	
	/**
	 * Not final because connect() can replace it with the fallback socket.
	 */
	private BluetoothSocket mBluetoothSocket;
	private final boolean mSecure;
	
	public AndroidBluetoothSocket(BluetoothSocket socket, boolean secure)
	{
		mBluetoothSocket = socket;
		mSecure = secure;
	}

	@Override
	public void connect() throws IOException
	{
		try
		{
			try
			{
				mBluetoothSocket.connect();
			}
			catch(NullPointerException e)
			{
				// Turns a NullPointerException from the platform connect into an IOException so it
				// takes the same fallback path.
				throw new IOException(e);
			}
		}
		catch(IOException originalException)
		{
			//We could not connect. Fall back to an RFCOMM socket on channel 1, created via reflection.
			BluetoothDevice bluetoothDevice = mBluetoothSocket.getRemoteDevice();
			
			BluetoothSocket bluetoothSocket = null;
			try
			{
				Method m = bluetoothDevice.getClass().getMethod(mSecure ? "createRfcommSocket" : "createInsecureRfcommSocket", new Class[] {int.class});
				BluetoothSocket fallbackSocket = (BluetoothSocket) m.invoke(bluetoothDevice, 1);
				// An IOException from this connect() closes the fallback socket and leaves connect() in
				// place of the original exception.
				try
				{
					fallbackSocket.connect();
				}
				catch(IllegalArgumentException e)
				{}
				catch(IOException e)
				{
					try
					{
						fallbackSocket.close();
					}
					catch(IOException closeException)
					{}
					throw e;
				}
				bluetoothSocket = fallbackSocket;
			}
			catch(NoSuchMethodException e)
			{}
			catch(IllegalAccessException e)
			{}
			catch(IllegalArgumentException e)
			{}
			catch(InvocationTargetException e)
			{}
			catch(NullPointerException e)
			{}
			
			// Null here means a reflection step threw, since a fallback IOException has already
			// left the method.
			if(bluetoothSocket == null)
			{
				//Reflection did not work. Throw original exception
				throw originalException;
			}
			
			try
			{
				// The first socket is closed only after the fallback connected; a failure closing
				// it is ignored.
				mBluetoothSocket.close();
			}
			catch(IOException e)
			{}
			mBluetoothSocket = bluetoothSocket;
		}
	}
	
	@Override
	public boolean isConnected()
	{
		//isConnected() is only available from ICE_CREAM_SANDWICH on
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Below API 14 the state cannot be queried, so the socket is reported as connected.
			return true;
		}
		
		return mBluetoothSocket.isConnected();
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return mBluetoothSocket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return mBluetoothSocket.getOutputStream();
	}

	@Override
	public void close() throws IOException
	{
		mBluetoothSocket.close();
	}
	
	@Override
	public void finalize()
	{
		try
		{
			// Closes the current socket when the object is collected, discarding any IOException.
			close();
		}
		catch(IOException e)
		{}
	}
}
