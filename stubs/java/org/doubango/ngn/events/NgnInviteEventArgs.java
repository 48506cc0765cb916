/*
 * Stand-in for the doubango NGN SIP stack's invite (call) event (see org.doubango.ngn.NgnEngine): it
 * names the call whose state changed; the state is read from the session (NgnAVSession.getSession).
 */
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnInviteEventArgs extends NgnEventArgs {
    public static final String ACTION_INVITE_EVENT = "org.doubango.ngn.events.ACTION_INVITE_EVENT";

    private final long sessionId;

    public NgnInviteEventArgs(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
    }

    public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
        @Override
        public NgnInviteEventArgs createFromParcel(Parcel in) {
            return new NgnInviteEventArgs(in.readLong());
        }

        @Override
        public NgnInviteEventArgs[] newArray(int size) {
            return new NgnInviteEventArgs[size];
        }
    };
}
