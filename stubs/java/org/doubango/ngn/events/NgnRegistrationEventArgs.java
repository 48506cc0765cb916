/*
 * Stand-in for the doubango NGN SIP stack's registration event (see org.doubango.ngn.NgnEngine).
 */
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnRegistrationEventArgs extends NgnEventArgs {
    public static final String ACTION_REGISTRATION_EVENT = "org.doubango.ngn.events.ACTION_REGISTRATION_EVENT";

    public enum NgnRegistrationEventTypes {
        REGISTRATION_OK, REGISTRATION_NOK, REGISTRATION_INPROGRESS,
        UNREGISTRATION_OK, UNREGISTRATION_NOK, UNREGISTRATION_INPROGRESS
    }

    private final NgnRegistrationEventTypes eventType;

    public NgnRegistrationEventArgs(NgnRegistrationEventTypes eventType) {
        this.eventType = eventType;
    }

    public NgnRegistrationEventTypes getEventType() {
        return eventType;
    }

    /**
     * Only the event type is parcelled, by its enum name; the library's registration arguments
     * also carry a session id, SIP code and phrase.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventType.name());
    }

    public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
        @Override
        public NgnRegistrationEventArgs createFromParcel(Parcel in) {
            return new NgnRegistrationEventArgs(NgnRegistrationEventTypes.valueOf(in.readString()));
        }

        @Override
        public NgnRegistrationEventArgs[] newArray(int size) {
            return new NgnRegistrationEventArgs[size];
        }
    };
}
