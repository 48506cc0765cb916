/*
 * Wraps a bound Android service that carries push-to-talk voice, SOS calls and a connection state,
 * and relays its events to an IVoIPClientInterface listener. Callers set connection data first,
 * then call setConnected(true), which starts the service with a connect intent and binds to it.
 * onServiceConnected stores the remote interface, registers mBIPRCallback and pushes the current
 * state. After that, the PTT, SOS, mute and getter methods go through the stored interface, doing
 * nothing or returning a fallback while it is null.
 */
package com.galdavex.ivoip.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.taxi.util.NetCabSettings;
import android.util.Log;

import bipr.client.service.IBIPRChannel;
import bipr.client.service.IBIPRService;
import bipr.client.service.IBIPRServiceResult;
import bipr.client.service.IBIPRUser;

import java.util.List;

public class IVoIPClient {

    private static final String TAG = "iVoIP";
    /**
     * Last PTT state asked for; the one-second timeout checks reschedule themselves only while
     * this is true.
     */
    private boolean bPTTRequested = false;

    /**
     * State values from the service are passed through unchanged; this class itself also sends -1
     * for PTT and 0 or 1 for SOS.
     */
    public interface IVoIPClientInterface {
        void pttUpdate(int state, String msg);
        void sosUpdate(int state, String msg);
        void connectionStateChange(int state);
    }

    private Context context;
    private IVoIPClientInterface callback;

    private boolean bConnectionDataSet = false; //this must be true for setConnected(true) to connect
    /**
     * Time of the latest pressPTT call, in milliseconds, compared against the PTT timeout.
     */
    private long timerStarted = 0;

    public IVoIPClient(Context context, IVoIPClientInterface callback) {
        this.context = context;
        this.callback = callback;
    }

    /***** BiPR Service connection Start *****/
    public boolean bind (){

        Intent intent = new Intent();
        intent.setClassName("de.vontis.vontis", "de.vontis.vontis.service.MumbleService");
        intent.setAction("bipr.client.service.UI_CONNECTED");

        // The result is kept so that unBind and connect know whether a binding exists.
        bServiceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        return bServiceBound;
    }

    public void unBind (){
        // Unbinding happens only after a successful bind, while the flag is cleared either way.
        if (bServiceBound && serviceConnection != null){
            context.unbindService(serviceConnection);
        }
        bServiceBound = false;
    }

    protected IBIPRService mBIPRService;
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Service connected");

            mBIPRService = IBIPRService.Stub.asInterface(service);
            bServiceConnected = true;
            try {
                // The callback is registered before the state is read, so later state changes
                // arrive through mBIPRCallback.
                mBIPRService.registerCallBack(mBIPRCallback);
                int connectionState = mBIPRService.getConnectionState();
                callback.connectionStateChange(connectionState);
                if (connectionState != 0)
                {
                    // The current user is fetched only in state 3, so getCurrentUserId returns its
                    // session from then on; other states leave any earlier user in place.
                    if (connectionState == 3) {
                        currentUser = mBIPRService.getCurrentUser();
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service disconnected");

            bServiceConnected = false;
            mBIPRService = null;
            int state = 0;
            try {
                state = mBIPRService.getConnectionState();

            } catch (Exception e) {
                e.printStackTrace();
                // Dropping the binding here lets a later connect() bind again, since it binds only
                // when bServiceBound is false.
                unBind();
            }
            callback.connectionStateChange(state);
        }
    };

    public boolean bServiceBound;

    private boolean bShouldBeConnected = false;

    private boolean bServiceConnected;
    protected IBIPRServiceResult mBIPRCallback = new IBIPRServiceResult.Stub() {

        @Override
        public void updateUser(IBIPRUser user) throws RemoteException {

        }

        @Override
        public void updateChannel(IBIPRChannel chan) throws RemoteException {

        }

        @Override
        public void onPttUpdate(int state, String msg) {
            Log.d(TAG, "PTT update: " + state + "," + msg);
            callback.pttUpdate(state, msg);
        }

        @Override
        public void onConnectionState(int state) throws RemoteException {
            Log.d(TAG, "Connection state " + state);
            callback.connectionStateChange(state);
            // Keeps currentUser in step with state changes that happen after the initial connect.
            if (state == 3) {
                currentUser = mBIPRService.getCurrentUser();
            }
        }

        @Override
        public void onCallReqReceived(IBIPRUser Issuer, List<IBIPRUser> callees, int channelId) throws RemoteException {
            // Automatically accept all incoming calls
            mBIPRService.sendCallResponse(true);
            // And display something on the screen
            callback.sosUpdate(1, Issuer.name);
        }

        @Override
        public void onCallEndReceived(int Issuer, int channelId) {
            // A call end clears the SOS display with 0 and resets PTT with -1, the same PTT reset
            // the SOS methods send.
            callback.sosUpdate(0, "");
            callback.pttUpdate(-1, "");
        }

        @Override
        public void onCallResReceived(int channelId, int response) {
        }

        @Override
        public void onCallMissedWhenBusyReceived(int Issuer) {
        }
    };

    private void connect() {
        Log.d(TAG, "Connect");
        // The logging folder under external storage is handed to the service as an intent extra.
        String loggingPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com/galdavex/bipr/service/";
        Intent intent = new Intent();
        intent.setClassName("de.vontis.vontis", "de.vontis.vontis.service.MumbleService");
        intent.setAction("mumbleclient.action.CONNECT");
        intent.putExtra("mumbleclient.extra.HOST", this.host);
        intent.putExtra("mumbleclient.extra.PORT", this.port);
        intent.putExtra("mumbleclient.extra.USERNAME", this.username);
        intent.putExtra("mumbleclient.extra.PASSWORD", this.password);
        // The username doubles as the alias, and the keystore, application name and package extras
        // are sent empty.
        intent.putExtra("mumbleclient.extra.NAME_ALIAS", this.username);
        intent.putExtra("mumbleclient.extra.APPLICATION_TYPE", 0);
        intent.putExtra("mumbleclient.extra.KEYSTORE_FILE", "");
        intent.putExtra("mumbleclient.extra.KEYSTORE_PASSWORD", "");
        intent.putExtra("mumbleclient.extra.APPLICATION_NAME", "");
        intent.putExtra("mumbleclient.extra.APPLICATION_PACKAGE", "");
        intent.putExtra("mumbleclient.extra.LOGGING_FOLDER", loggingPath);
        intent.putExtra("mumbleclient.extra.AUDIO_STREAM", AudioManager.STREAM_MUSIC);
        // Splunk
        intent.putExtra("mumbleclient.extra.USE_SPLUNK_MINT",true);
        // The service is started first and then bound only if no binding is held, so a connect
        // after a successful bind() does not bind twice.
        context.startService(intent);
        if (!bServiceBound) {
            Log.d(TAG, "Binding service in connect()");
            bind();
        }
    }

    private void disconnect() {
        // Clearing bConnectionDataSet means setConnectionData must be called again before a later
        // setConnected(true) reconnects.
        bShouldBeConnected = false;
        bConnectionDataSet = false;
        try {
            if (mBIPRService != null)
                mBIPRService.disconnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void pressPTT(boolean state) {
        Log.d(TAG, "pressPTT " + state);

        bPTTRequested = state;
        // Each call, a release included, restarts the timeout window and schedules a check one
        // second later.
        timerStarted = System.currentTimeMillis();
        timerActive(); // starts timeout counter
        try {
            if (mBIPRService != null)
                mBIPRService.sendPttRequest(bPTTRequested);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void timerActive() {
        // The no-argument Handler uses the calling thread's Looper, so pressPTT must run on a
        // thread that has one, such as the main thread.
        Handler handler = new Handler();
        Runnable checkOneSecond = () -> {
            if (bPTTRequested) {
                // Example: with a timeout of 30000 ms, a press that is still held fails this test
                // at the first check after 30000 ms have passed, and pressPTT(false) releases it.
                // The check that this release schedules then stops, because the flag is now false.
                if (System.currentTimeMillis() - timerStarted < NetCabSettings.getPttTimeout()) {
                    timerActive();
                } else {
                    pressPTT(false);
                }
            }

        };
        handler.postDelayed(checkOneSecond, 1000);
    }

    private IBIPRUser currentUser;
    public void triggerSOSBroadcast() {
        Log.d(TAG, "triggerSOSBroadcast");
        try {
            if (mBIPRService != null) {
                mBIPRService.individualCall("", 4);
                // The PTT display is reset right after the request is sent, not on a reply from
                // the service.
                callback.pttUpdate(-1, "");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void endSOSBroadcast() {
        Log.d(TAG, "endSOSBroadcast");
        try {
            if (mBIPRService != null) {
                mBIPRService.sendCallEnd();
                callback.pttUpdate(-1, "");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getCurrentUserId() {
        if (currentUser != null) {
            // Returns the session of the user fetched in state 3, or 0 before any has been
            // fetched.
            return currentUser.session;
        } else {
            return 0;
        }
    }

    /***** BiPR Service connection End *****/

    /***** Public routines *****/

    private String host;
    private int port;
    private String username;
    private String password;

    public void setConnectionData(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        // Only stores the values; nothing connects until setConnected(true) is called.
        bConnectionDataSet = true;
    }

    // do checks on connectionDataSet
    public void setConnected(boolean connected) {

        // Trace: with data set and the flag false, a true call connects and the flag becomes true.
        // A second true call skips connect. A false call disconnects, which also clears the data
        // flag.
        if (connected && bConnectionDataSet && !bShouldBeConnected) {
            connect();
        } else if (!connected) {
            disconnect();
        }
        // Stays false when no data is set, so a later true call after setConnectionData still
        // reaches connect.
        bShouldBeConnected = connected && bConnectionDataSet;
    }

    public String getServiceVersion() {
        try {
            // A null interface raises NullPointerException here, which is caught and returned as
            // the text "exception".
            return mBIPRService.getServiceVersion();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            return "exception";
        }
    }

    public String getServiceVersionCode() {
        String versionCode = "";
        try {
            // versionCode stays empty when the interface is null or the remote call fails.
            versionCode = mBIPRService.getServiceVersionCode();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "versionCode = " + versionCode);
        return versionCode;
    }

    public int getConnectionState() {

        try {
            // The state is queried once for the log and again for the result, so the two values
            // can differ if the state changes in between.
            Log.d(TAG, "getConnectionState: " + mBIPRService.getConnectionState());
        } catch (RemoteException e) {
            Log.d(TAG, "getConnectionState: ?");
            e.printStackTrace();
        } catch (NullPointerException e) {}

        try {
            return mBIPRService.getConnectionState();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {}

        // -1 is returned when the interface is null or the remote call failed.
        return -1;
    }

    public void setOutputMuted(boolean muted) {
        Log.d(TAG, "setOutputMuted: " + muted);
        try {
            // Muting is skipped while the service interface is null.
            if (mBIPRService != null)
                mBIPRService.setOutputMutted(muted);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
