/*
 * Stand-in for the doubango NGN SIP stack's event arguments (see org.doubango.ngn.NgnEngine): each
 * event broadcast carries them in the extra EXTRA_EMBEDDED.
 */
package org.doubango.ngn.events;

import android.os.Parcelable;

public abstract class NgnEventArgs implements Parcelable {
    public static final String EXTRA_EMBEDDED = "org.doubango.ngn.events.EXTRA_EMBEDDED";

    @Override
    public int describeContents() {
        return 0;
    }
}
