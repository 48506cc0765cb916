/*
 * Stand-in for the doubango NGN SIP stack's audio/video call (see org.doubango.ngn.NgnEngine). With no
 * SIP on the wire, a call comes in through incomingCall() (what an INVITE from the registrar would
 * do); accepting and hanging up change its state. Mute, microphone and speaker are kept as flags.
 */
package org.doubango.ngn.sip;

import org.doubango.ngn.NgnEngine;

import java.util.HashMap;
import java.util.Map;

public class NgnAVSession extends NgnInviteSession {
    private static final Map<Long, NgnAVSession> sessions = new HashMap<>();

    private boolean onMute;
    private boolean microphoneMute;
    private boolean speakerphoneOn;

    public static synchronized NgnAVSession getSession(long id) {
        return sessions.get(id);
    }

    /** A call to this registered client; null while the engine is not registered. */
    public static NgnAVSession incomingCall() {
        NgnEngine engine = NgnEngine.getInstance();
        if (engine == null || !engine.isStarted() || !engine.getSipService().isRegistered())
            return null;
        NgnAVSession session = new NgnAVSession();
        synchronized (NgnAVSession.class) {
            sessions.put(session.id, session);
        }
        session.setState(InviteState.INCOMING);
        return session;
    }

    /** Ends every call (the engine stops). */
    public static synchronized void releaseAll() {
        sessions.clear();
    }

    public boolean acceptCall() {
        if (getState() != InviteState.INCOMING)
            return false;
        setState(InviteState.INCALL);
        return true;
    }

    public boolean hangUpCall() {
        if (getState() == InviteState.TERMINATED)
            return false;
        setState(InviteState.TERMINATED);
        return true;
    }

    public void setOnMute(boolean onMute) {
        this.onMute = onMute;
    }

    public boolean isOnMute() {
        return onMute;
    }

    public void setMicrophoneMute(boolean microphoneMute) {
        this.microphoneMute = microphoneMute;
    }

    public boolean isMicrophoneMute() {
        return microphoneMute;
    }

    public void setSpeakerphoneOn(boolean speakerphoneOn) {
        this.speakerphoneOn = speakerphoneOn;
    }
}
