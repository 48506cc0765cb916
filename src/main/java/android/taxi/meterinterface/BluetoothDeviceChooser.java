package android.taxi.meterinterface;

import android.bluetooth.BluetoothDevice;
import android.taxi.util.NetCabSettings;
import android.util.Log;

public class BluetoothDeviceChooser
{
    private static final String TAG = "BluetoothDeviceChooser";

    /**
     * @param deviceName Device name you want to pair with.
     * @return Pairing code for device if device is supported, or an empty string.
     */
    public static String getDevicePasword(String deviceName)
    {
        if (deviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[0]))
        {
            try
            {
                int serialNumber = Integer.parseInt(deviceName.substring(NetCabSettings.DEVICE_NAMES[0].length() + 4, NetCabSettings.DEVICE_NAMES[0].length() + 8));
                int date = Integer.parseInt(deviceName.substring(NetCabSettings.DEVICE_NAMES[0].length() + 8, deviceName.length()));
                return getPassword(serialNumber, date);
            }
            catch (Exception e)
            {
                return "";
            }
        }
        else if(deviceName.startsWith(NetCabSettings.DEVICE_NAMES[1]))
        {
            //SAM should do nothing
        }
        return "";
    }
    /**
     * Calculates password from serial number and date
     *
     * @param serial Serial number of device
     * @param date Date part of the device name.
     * @return Pairing code
     */
    private static String getPassword(int serial, int date)
    {
        Log.d(TAG, "serial " + serial + " date " + date);
        int serialNumber = serial + date;
        int x1, x2, x3, x4; // Pozicije cifre od MSB -> LSB
        int p1, p2, p3, p4; // Namotaj

        // x1 je najlevlja
        x1 = serialNumber / 1000;

        // Preostala cifra bez x1
        serialNumber = serialNumber - (x1 * 1000);

        x2 = serialNumber / 100;

        serialNumber = serialNumber - (x2 * 100);

        x3 = serialNumber / 10;

        // x4 je najdesnija
        x4 = serialNumber - (x3 * 10);

        p1 = 1 * x1 + 3 * x2 + 6 * x3 + 7 * x4;
        p2 = 4 * x1 + 2 * x2 + 3 * x3 + 5 * x4;
        p3 = 2 * x1 + 7 * x2 + 5 * x3 + 6 * x4;
        p4 = 9 * x1 + 1 * x2 + 2 * x3 + 3 * x4;

        Log.d(TAG, "x1 " + x1 + " x2 " + x2 + " x3 " + x3 + " x4 " + x4);
        Log.d(TAG, "p1 " + p1 + " p2 " + p2 + " p3 " + p3 + " p4 " + p4);

        // Uzmi LSB svih p-ova i napravi nesto poput sifre
        return Integer.toString(p1 % 10) + Integer.toString(p2 % 10) + Integer.toString(p3 % 10) + Integer.toString(p4 % 10);
    }

    public static boolean isDeviceValid(BluetoothDevice device)
    {
        boolean deviceValid = false;
        String name = device.getName();
        if (name == null)
        {
            return false;
        }
        name = name.toUpperCase();

        for (int i = 0; i < NetCabSettings.DEVICE_NAMES.length; i++)
        {
            if (name.startsWith(NetCabSettings.DEVICE_NAMES[i]))
            {
                deviceValid = true;
                Log.d(TAG, "Validated device " + name);
                break;
            }
        }

        return deviceValid;
    }
}
