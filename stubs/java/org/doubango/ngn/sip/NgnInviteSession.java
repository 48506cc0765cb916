/*
 * Stand-in for the doubango NGN SIP stack's invite session (see org.doubango.ngn.NgnEngine): a call
 * and its state; each change of state is sent as an NgnInviteEventArgs broadcast.
 */
package org.doubango.ngn.sip;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnInviteEventArgs;

public class NgnInviteSession {
    public enum InviteState {
        INCOMING, INCALL, TERMINATING, TERMINATED
    }

    private static long lastId;

    protected final long id;
    private InviteState state;

    protected NgnInviteSession() {
        synchronized (NgnInviteSession.class) {
            id = ++lastId;
        }
    }

    public InviteState getState() {
        return state;
    }

    protected void setState(InviteState newState) {
        state = newState;
        NgnEngine.getInstance().sendEvent(NgnInviteEventArgs.ACTION_INVITE_EVENT, new NgnInviteEventArgs(id));
    }
}
