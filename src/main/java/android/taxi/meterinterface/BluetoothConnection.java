/*
 * Picks a taxi-meter protocol from a paired Bluetooth device's name, then opens an RFCOMM socket
 * on a background task and runs a reader thread that feeds incoming bytes to that protocol. The
 * chosen protocol answers through sendAck and sendCommand, which write through the reader's output
 * stream. The calls run in this order: the constructor calls determineProtocol, takes the device's
 * first advertised UUID and calls startConnection. ConnectBT then connects, and on success
 * InputOutput starts reading. stopConnection runs DisConnectBT, which waits for the reader to end,
 * closes the socket and reports Disconnected. The static protocol and connection flag are shared
 * with the static printer callbacks.
 */
package android.taxi.meterinterface;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.ParcelUuid;
import android.taxi.meterinterface.protocol.BaseProtocol;
import android.taxi.meterinterface.protocol.HaleMCT06Protocol;
import android.taxi.meterinterface.protocol.ITaksiIPrintProtocol;
import android.taxi.meterinterface.protocol.ITaksiM12Protocol;
import android.taxi.meterinterface.protocol.InterElektronik;
import android.taxi.meterinterface.protocol.MiniTaxV5EnglishProtocol;
import android.taxi.meterinterface.protocol.MiniTaxV5EnglishProtocolPlusPlus;
import android.taxi.meterinterface.protocol.MiniTaxV5Protocol;
import android.taxi.meterinterface.protocol.NetCabProtocol;
import android.taxi.meterinterface.protocol.TypBT04Protocol;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serves as the BaseProtocolInterface the protocol objects write through; one instance wraps one
 * device.
 */
public class BluetoothConnection implements BaseProtocol.BaseProtocolInterface
{
    private BluetoothDevice btDevice;
    private BluetoothSocket mBTSocket;
    private InputOutput ioThread;
    private Service service;

    private boolean haleProtocol = false;
    private boolean mpt58Protocol = false;
    private boolean blueToothPrinterProtocol = false;

    /**
     * Static, so it is shared by every instance; startConnection and stopConnection only act
     * according to it, and the printer callbacks set it too.
     */
    private static boolean mIsBluetoothConnected = false;
    private InputStream mmInStream;
    private OutputStream mmOutStream;
    private UUID uuid;
    /**
     * Static so the static PrinterDisconnected can reach it; each new instance replaces it, and it
     * stays null when no name rule matched.
     */
    private static BaseProtocol protocol;

    private static String ENCODING_UTF8 = "UTF-8";
    /**
     * Measured in milliseconds of idle polling, compared against timeToRead in the reader loop.
     */
    private static final long BT_CONNECTION_TIMEOUT = 12000;

    private static final String TAG = "BluetoothConnection";
    private char netcabInterfaceType = '0';
    private static PrinterHelper ph;
    /**
     * A NETCAB-prefixed name must be exactly this long before its type character is read at
     * NETCAB_VERSION_POSITION.
     */
    private static int NETCAB_EXPECTED_LENGTH = 18;
    private static int NETCAB_VERSION_POSITION = 7;
    /**
     * Milliseconds of idle polling between repeated start commands in the reader loop.
     */
    private static final long READ_INTERVAL = 1000;
    private static final long READ_INTERVAL_HALE = 2000;

    // Constructor.
    public BluetoothConnection(BluetoothDevice device, Service service)
    {
        Log.d(TAG, "BluetoothConnection");

        this.service = service;
        this.btDevice = device;
        ioThread = null;
        TaxiMeterInterface.reconnectMPT58 = false;

        // determineProtocol also sets the haleProtocol and mpt58Protocol flags, and it may set
        // blueToothPrinterProtocol, so it must run before the check below reads them.
        protocol = determineProtocol(device);

        // Hale devices get their own adapter and device in HaleMCT06Protocol, and MPT58 and
        // printer devices start the print service, so no RFCOMM socket is opened here for them.
        if(!(haleProtocol || mpt58Protocol || blueToothPrinterProtocol))
        {
            try
            {
                // getUuids can return null when the device's services are not cached; the loop
                // then throws the NullPointerException handled below, and no connection is
                // attempted.
                ParcelUuid[] uuids = btDevice.getUuids();
                for (ParcelUuid uid : uuids)
                {
                    Log.d(TAG, uid.getUuid().toString());
                    try
                    {
                        // The break keeps only the first advertised UUID; with an empty array uuid
                        // stays null when startConnection runs.
                        uuid = uid.getUuid();
                        break;
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                startConnection();
            }
            catch(NullPointerException e)
            {
                e.printStackTrace();
                NetCabService.log.error("BluetoothConnection..ctor() exception: "+e.getMessage(),e);
                StackTraceElement[] elements = e.getStackTrace();
                for (StackTraceElement elem: elements
                        ) {
                    TaxiMeterInterface.log(elem.toString());
                }
                // Reports the shutdown so the rest of the meter interface learns that no
                // connection will come from this instance.
                TaxiMeterInterface.bluetoothConnectionHasShutDown();
            }
        }
    }

    /**
     * Marks the link as connected without opening a socket here, and reports the meter as ForHire;
     * cancelling discovery stops an ongoing scan from slowing the Bluetooth link.
     */
    public static void PrinterConnected()
    {
        TaxiMeterInterface.bluetoothConnectionStatus(true);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.cancelDiscovery();
        mIsBluetoothConnected = true;
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
    }

    /**
     * Ends communication on whichever protocol the most recent instance stored, then reports
     * Disconnected and the shutdown.
     */
    public static void PrinterDisconnected()
    {
        protocol.endComm();
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Disconnected);
        TaxiMeterInterface.bluetoothConnectionHasShutDown();
    }

    /**
     * Determines valid protocol based on bluetooth device name.
     * @param device Valid BT Device instance.
     * @return BaseProtocol implementation, or null if none applies.
     */
    private BaseProtocol determineProtocol(BluetoothDevice device)
    {
        // Branches are tested top to bottom and the first matching prefix wins, so a name that
        // matches an index listed in an earlier branch never reaches a later branch with the same
        // index.
        haleProtocol = false;
        mpt58Protocol = false;
        String name = device.getName();
        Log.d(TAG, "Determining protocol");
        TaxiMeterInterface.log("Determining protocol");

        // if it's NETCAB compliant
        if (name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[0]))
        {
            // For example, an 18-character name whose character at index 7 is '1' selects
            // NetCabProtocol; any other length, or a type character other than '0' or '1', falls
            // through to the null return.
            if(name.length() == NETCAB_EXPECTED_LENGTH)
            {
                // gets the 8th character (version/nodename)
                netcabInterfaceType = name.charAt(NETCAB_VERSION_POSITION);

                if (netcabInterfaceType == '0')
                {
                    // Any company id outside 160, 111, 121 and 101 gets TypBT04.
                    if(   (NetCabSettings.getCompanyId() != 160)
                            && (NetCabSettings.getCompanyId() != 111)
                            && (NetCabSettings.getCompanyId() != 121)
                            && (NetCabSettings.getCompanyId() != 101))
                    {
                        TaxiMeterInterface.log("Starting TypBT04 protocol");
                        return new TypBT04Protocol(this);
                    }
                    else
                    {
                        // Here the id is one of 160, 111, 121 or 101; only 160 passes this test
                        // and gets InterElektronik, while the other three get NetCabProtocol.
                        if((NetCabSettings.getCompanyId() != 111)
                                && (NetCabSettings.getCompanyId() != 121)
                                && (NetCabSettings.getCompanyId() != 101))
                        {
                            TaxiMeterInterface.log("Starting InterElektronik protocol");
                            return new InterElektronik(this);
                        }
                        else
                        {
                            TaxiMeterInterface.log("Starting NETCAB protocol");
                            return new NetCabProtocol(this);
                        }
                    }
                }
                else if(netcabInterfaceType == '1')
                {
                    TaxiMeterInterface.log("Starting NETCAB protocol");
                    return new NetCabProtocol(this);
                }
            }
            // With a null protocol the constructor still connects, but the reader thread's run
            // does nothing and ends at once.
            return null;
        }
        // else if it's MiniTaxV5 compliant
        else if (       name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[2])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[3])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[4])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[5])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[15])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[20])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[21])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[23])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[24])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[25])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[27])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[29])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[30])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[31])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[32])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[34])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[35])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[36])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[37]))
        {
            TaxiMeterInterface.log("Starting MiniTaxV5 protocol");
            return new MiniTaxV5Protocol(this);
        }
        else if(name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[5]))
        {
            TaxiMeterInterface.log("Starting iTaksi protocol");
            return new ITaksiM12Protocol(this);
        }
        else if (name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[6]))
        {
            TaxiMeterInterface.log("Starting HALE protocol");
            // Setting this flag makes the constructor skip its own socket setup.
            haleProtocol = true;
            return new HaleMCT06Protocol(this, this.service.getApplicationContext(), BluetoothAdapter.getDefaultAdapter(), device);
        }
        else if (name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[7])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[10])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[18]))
        {
            //This is same thing - iTaksi Printe - just named differently
            TaxiMeterInterface.log("Starting iTaksiIPrint protocol");
            return new ITaksiIPrintProtocol(this);
        }
        else if (name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[8])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[11]))
        {
            // Returns no meter protocol; the print service is started in mode 1 only if none
            // exists yet, and the flag keeps the constructor from opening a socket.
            mpt58Protocol = true;
            TaxiMeterInterface.log("Starting MPT58-LV protocol");
            if(NetCabService.printService == null)
            {
                NetCabService.initializePrintingService(1, null, device, null);
            }
            return null;
        }
        else if (name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[9])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[12])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[14]))
        {
            // Same pattern as MPT58, but the print service is started in mode 3.
            blueToothPrinterProtocol = true;
            TaxiMeterInterface.log("Starting BlueTooth Printer protocol");
            if(NetCabService.printService == null)
            {
                NetCabService.initializePrintingService(3, null, device, null);
            }
            return null;
        }
        else if (name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[13])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[16])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[17]))
        {
            TaxiMeterInterface.log("Starting MiniTaxV5English protocol");
            // These company ids get the PlusPlus variant, which the reader loop exempts from the
            // idle timeout while the meter is Hired.
            if(   (NetCabSettings.getCompanyId() == 680)
                    || (NetCabSettings.getCompanyId() == 700)
                    || (NetCabSettings.getCompanyId() == 710)
                    || (NetCabSettings.getCompanyId() == 720)
                    || (NetCabSettings.getCompanyId() == 690)
                    || (NetCabSettings.getCompanyId() == 780))
            {
                return new MiniTaxV5EnglishProtocolPlusPlus(this);
            }
            else
            {
                return new MiniTaxV5EnglishProtocol(this);
            }
        }
        else if (name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[19]))
        {
            // Names of this kind reuse the TypBT04 protocol.
            TaxiMeterInterface.log("Starting TypHC05 protocol");
            return new TypBT04Protocol(this);
        }
        else if(name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[22])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[26])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[28])
                || name.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[33]))
        {
            TaxiMeterInterface.log("Starting InterElektronik protocol");
            return new InterElektronik(this);
        }
        // No flag is set here, so the constructor still opens a socket even though no protocol
        // will read it.
        TaxiMeterInterface.log("UNKNOWN protocol");
        Log.e(TAG, "UNKNOWN protocol");
        return null;
    }

    /**
     * The connect runs on the thread pool because connect() blocks; its result is handled in
     * ConnectBT.onPostExecute on the main thread.
     */
    public void startConnection()
    {
        Log.d(TAG, "startConnection");
        TaxiMeterInterface.log("Establishing Bluetooth connection!");
        if (mBTSocket == null || !mIsBluetoothConnected)
        {
            new ConnectBT().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * The reader thread calls this and then breaks out of its loop; that exit lets DisConnectBT's
     * wait for the thread to finish return.
     */
    protected void stopConnection()
    {
        Log.d(TAG, "Terminating connection");
        TaxiMeterInterface.log("Terminating Bluetooth connection!");
        if (mBTSocket != null&&mIsBluetoothConnected )
        {
            new DisConnectBT().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class DisConnectBT extends AsyncTask<Void, Void, Void>
    {
        /**
         * Each call creates a new task, so this flag only guards re-entry within one task object.
         */
        private boolean isExecuting = false;
        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if(!isExecuting)
            {
                isExecuting = true;
                if (ioThread != null)
                {
                    // stop() only raises the flag; this loop spins until the reader thread is no
                    // longer alive, then nulls ioThread so sendAck and sendCommand stop writing.
                    ioThread.stop();
                    while(ioThread != null)
                    {
                        if(!ioThread.isRunning())
                        {
                            ioThread = null;
                        }
                    }
                }
                try
                {
                    if (mBTSocket != null)
                    {
                        // The reader has already closed the streams on its way out; closing the
                        // socket releases the RFCOMM channel itself.
                        mBTSocket.close();
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Runs on the main thread whether or not the socket was open, so Disconnected and the
            // shutdown are always reported.
            mIsBluetoothConnected = false;
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Disconnected);
            TaxiMeterInterface.bluetoothConnectionHasShutDown();
            isExecuting = false;
        }
    }

    private class ConnectBT extends AsyncTask<Void, Void, Void>
    {
        /**
         * Starts true and becomes false only when socket creation or connect throws IOException.
         */
        private boolean mConnectSuccessful = true;
        private boolean isExecuting = false;

        @Override
        protected void onPreExecute()
        {
            Log.d(TAG, "ConnectBT onPreExecute()");
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if(!isExecuting)
            {
                isExecuting = true;
                Log.d(TAG, "ConnectBT doInBackground()");
                try
                {
                    // Checked again because the state may have changed between startConnection and
                    // this background run.
                    if (mBTSocket == null || !mIsBluetoothConnected)
                    {
                        // Uses the UUID chosen in the constructor to look up the device's service
                        // record and build a secure RFCOMM socket.
                        mBTSocket = btDevice.createRfcommSocketToServiceRecord(uuid);
                        if (mBTSocket != null)
                        {
                            Log.d(TAG, "Socket created");
                        }
                        // An ongoing discovery scan slows a connect attempt, so it is cancelled
                        // first.
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                        // Blocks until the link is up or throws IOException, which marks the task
                        // as failed.
                        mBTSocket.connect();
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                    Log.d(TAG, "ConnectBT mConnectSuccessful = false");
                    mConnectSuccessful = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            Log.d(TAG, "ConnectBT onPostExecute()");
            if (!mConnectSuccessful)
            {
                try
                {
                    // The socket may be null if creation itself failed, hence the
                    // NullPointerException in the catch.
                    mBTSocket.close();
                }catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "ConnectBT failed to connect");
                TaxiMeterInterface.log("Bluetooth connection failed!");
                TaxiMeterInterface.bluetoothConnectionHasShutDown();
            }
            else
            {
                Toast.makeText(service, "Bluetooth povezan.", Toast.LENGTH_LONG).show();
                TaxiMeterInterface.log("Bluetooth connection established!");
                // The flag is set before the reader starts, so startConnection will not start a
                // second connect while reading is under way.
                mIsBluetoothConnected = true;
                ioThread = new InputOutput();
            }
            isExecuting = false;
        }
    }

    private class InputOutput implements Runnable
    {
        /**
         * Volatile so the flag written by stop() on another thread is seen by the loop in run.
         */
        private volatile boolean bStop = false;
        private Thread t;

        public InputOutput()
        {
            Log.d(TAG, "Comm channel open");
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects
            try
            {
                // The streams go into the outer fields, where run reads from them and write sends
                // through them.
                tmpIn = mBTSocket.getInputStream();
                tmpOut = mBTSocket.getOutputStream();
            } catch (IOException e)
            {
                e.printStackTrace();
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;

            // Start the thread
            t = new Thread(this, "Input Thread");
            // Starting the thread here means creating an InputOutput is enough to begin reading.
            t.start();
        }

        /**
         * Checks for input thread state.
         *
         * @return True if thread is running, false otherwise.
         */
        public boolean isRunning()
        {
            return this.t.isAlive();
        }

        public void run()
        {
            // Time without incoming data, used for the connection timeout
            int timeToRead = 0;
            // Idle time since the last start command was sent
            int timeSinceQuery = 0;
            // Each read passes up to 1024 bytes and the actual byte count to processTraffic.
            byte[] buffer= new byte[1024];
            if(protocol != null)
            {
                // A protocol with a start command gets it once up front; one without it, and with
                // direction 0, reports ForHire at once.
                if(protocol.hasStartCommand())
                {
                    Log.d(TAG, "Writing start command");
                    protocol.startComm();
                }
                else
                {
                    Log.d(TAG, "Protocol does not have start command");
                    if(protocol.getProtocolDirection() == 0)
                    {
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                    }
                }
                TaxiMeterInterface.bluetoothConnectionStatus(true);
                // Keep listening to the InputStream while connected
                while (!bStop)
                {

                    // Worked example: with no data, ten 100 ms sleeps make timeSinceQuery reach
                    // 1000, a start command is sent and timeToRead grows by 1000; after 13 such
                    // rounds timeToRead is 13000, which exceeds 12000, and the link is stopped.
                    // Connection type 1 never builds up timeToRead.
                    if (timeToRead> BT_CONNECTION_TIMEOUT
                            && protocol.getConnectionType() != 1)
                    {
                        boolean regRun =true;

                        // While a PlusPlus meter is Hired, the timeout is skipped and polling
                        // continues.
                        if((protocol instanceof MiniTaxV5EnglishProtocolPlusPlus) && (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Hired))
                        {
                            regRun = false;
                        }
                        if(regRun)
                        {
                            Log.d(TAG, "stopping conn, timeout = " + timeToRead);
                            TaxiMeterInterface.log("Stopping Bluetooth conn, timeout reached!");
                            TaxiMeterInterface.log("Timeout: "+BT_CONNECTION_TIMEOUT+"; time reached: "+timeToRead);
                            stopConnection();
                            break;
                        }
                    }
                    try
                    {
                        // Read from the InputStream
                        if (mmInStream.available() > 0)
                        {
                            try
                            {
                                int readSize = mmInStream.read(buffer);
                                protocol.processTraffic(buffer, readSize);
                                // A fresh array is used for the next read, so the array just given
                                // to processTraffic is not overwritten.
                                buffer = new byte[1024];
                                timeToRead = 0;
                            }
                            catch (IOException e)
                            {
                                TaxiMeterInterface.log("IOException " + e.getLocalizedMessage());
                                stopConnection();
                                break;
                            }
                        }
                        else
                        {
                            // Polls with available() and short sleeps instead of a blocking read,
                            // so bStop is checked about every 100 ms.
                            Thread.sleep(100);
                            timeSinceQuery = timeSinceQuery + 100;
                        }

                        if(timeSinceQuery >= READ_INTERVAL)
                        {
                            // Resends the start command after each second of idle polling, so it
                            // also acts as a periodic query; a successful read resets timeToRead
                            // but not this counter.
                            protocol.startComm();
                            timeSinceQuery = 0;
                            if(protocol != null && ((protocol.getConnectionType()) != 1))
                            {
                                timeToRead =(int) (timeToRead + READ_INTERVAL );
                            }
                        }
                    }catch (IOException e)
                    {
                        e.printStackTrace();
                        TaxiMeterInterface.log("IOException 2 " + e.getLocalizedMessage());
                        stopConnection();
                        break;
                    }catch (InterruptedException e)
                    {
                        TaxiMeterInterface.log("InterruptedException " + e.getLocalizedMessage());
                        e.printStackTrace();
                        Log.d(TAG, "InterruptedException");
                        // An interrupted sleep does not end the loop; only bStop, the timeout or
                        // an IOException does.
                        continue;
                    }

                }
                // All done
                try
                {
                    // The streams are closed here when the loop ends, whatever the cause; the
                    // socket itself is closed by DisConnectBT.
                    Log.d(TAG, "closing streams");
                    mmInStream.close();
                    mmOutStream.close();
                } catch (IOException e)
                {
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        }

        /* Sends data to the remote device */
        public void write(byte[] bytes)
        {
            try
            {
                // Runs on the caller's thread; a failed write is only printed and is not reported
                // to the protocol.
                mmOutStream.write(bytes);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        /* Signals the input thread to stop */
        public void stop()
        {
            Log.d(TAG, "stop");
            // The thread exits at its next loop check, after any sleep or processTraffic call in
            // progress finishes.
            bStop = true;


        }
    }

    @Override
    public void sendAck(byte[] ack)
    {
        // Acks are dropped while no reader thread exists, before connecting or after
        // disconnecting.
        if (ioThread != null)
            ioThread.write(ack);
    }

    @Override
    public void sendCommand(byte[] command)
    {
        if (ioThread != null)
            ioThread.write(command);
    }
}
