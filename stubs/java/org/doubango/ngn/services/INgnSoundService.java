/*
 * Stand-in for the doubango NGN SIP stack's sound service (see org.doubango.ngn.NgnEngine): the ring
 * and ring-back tones of a call.
 */
package org.doubango.ngn.services;

public interface INgnSoundService {
    void stopRingTone();

    void stopRingBackTone();
}
