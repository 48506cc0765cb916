package android.taxi.host;

import android.content.Intent;
import android.os.RemoteException;

import bipr.client.service.IBIPRChannel;
import bipr.client.service.IBIPRHistoryEvent;
import bipr.client.service.IBIPRService;
import bipr.client.service.IBIPRServiceResult;
import bipr.client.service.IBIPRUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the push-to-talk app (de.vontis.vontis, its MumbleService) that IVoIPClient binds: no voice goes
 * anywhere. It keeps its connection state (connected once the app's CONNECT intent arrives, disconnected on
 * disconnect), the current user and the PTT state, and tells the registered callback of each change.
 */
class PushToTalkStandIn extends IBIPRService.Stub {

    static final int CONNECTED = 3;

    private int state = 0;
    private boolean muted;
    private IBIPRUser user;
    private IBIPRServiceResult callback;

    /** The app's "mumbleclient.action.CONNECT" intent: log in as its user. */
    void connect(Intent intent) throws RemoteException {
        user = new IBIPRUser();
        user.name = intent.getStringExtra("mumbleclient.extra.USERNAME");
        user.session = 1;
        setState(CONNECTED);
    }

    private void setState(int newState) throws RemoteException {
        state = newState;
        System.out.println("push-to-talk: connection state " + state + (user != null ? " as " + user.name : ""));
        if (callback != null) callback.onConnectionState(state);
    }

    @Override public void registerCallBack(IBIPRServiceResult result) { callback = result; }
    @Override public void unregisterCallBack(IBIPRServiceResult result) { callback = null; }
    @Override public int getConnectionState() { return state; }
    @Override public IBIPRUser getCurrentUser() { return user; }
    @Override public void disconnect() throws RemoteException { setState(0); }
    @Override public void setOutputMutted(boolean flag) { muted = flag; System.out.println("push-to-talk: muted " + muted); }

    @Override
    public void sendPttRequest(boolean flag) throws RemoteException {
        System.out.println("push-to-talk: PTT " + (flag ? "pressed" : "released"));
        // the talker's session while the driver holds the channel, -1 once it is free
        if (callback != null) callback.onPttUpdate(flag ? user.session : -1, flag ? user.name : "");
    }

    @Override public boolean IsIndividualCallActive() { return false; }
    @Override public void SOSCall(boolean flag) { System.out.println("push-to-talk: SOS call " + flag); }
    @Override public void controledCrash() { }
    @Override public List<IBIPRHistoryEvent> getCallHistoryList() { return new ArrayList<IBIPRHistoryEvent>(); }
    @Override public IBIPRChannel getChannel(int i) { return null; }
    @Override public List<IBIPRChannel> getChannelList() { return new ArrayList<IBIPRChannel>(); }
    @Override public List<IBIPRChannel> getCurrentChannelList() { return new ArrayList<IBIPRChannel>(); }
    @Override public String getError() { return ""; }
    @Override public String getServiceVersion() { return "1"; }
    @Override public String getServiceVersionCode() { return "1"; }
    @Override public IBIPRUser getUser(int i) { return null; }
    @Override public IBIPRUser getUserById(int i) { return null; }
    @Override public List<IBIPRUser> getUserList() { return new ArrayList<IBIPRUser>(); }
    @Override public void individualCall(String s, int i) { System.out.println("push-to-talk: call " + s); }
    @Override public void joinChannel(int i) { }
    @Override public void resetMissedCallsCount() { }
    @Override public void sendCallEnd() { System.out.println("push-to-talk: call ended"); }
    @Override public boolean sendCallResponse(boolean flag) { return flag; }
    @Override public void setupCall(List<String> list, int i) { System.out.println("push-to-talk: call " + list); }
}
