/*
 * Stand-in for the doubango NGN SIP stack's SIP service (see org.doubango.ngn.NgnEngine): registration
 * with the configured registrar, announced by NgnRegistrationEventArgs broadcasts.
 */
package org.doubango.ngn.services;

import android.content.Context;

import org.doubango.ngn.events.NgnRegistrationEventArgs.NgnRegistrationEventTypes;

public interface INgnSipService {
    boolean register(Context context);

    boolean unRegister();

    boolean isRegistered();

    NgnRegistrationEventTypes getRegistrationState();
}
