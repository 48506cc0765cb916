package android.taxi.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The phone's SystemClock.sleep, for the host (robolectric.properties): it blocks the thread for that time, as on a
 * phone. Robolectric's only moves the phone's clock on, so the HALE toolkit, which sleeps while it waits for the
 * printer's answer, spun and moved the clock on by minutes in a moment (sanity checks, GPS-off, timeouts).
 */
@DoNotInstrument
@Implements(SystemClock.class)
public class SleepingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        boolean interrupted = false;
        for (long end = System.nanoTime() + millis * 1000000L, left; (left = end - System.nanoTime()) > 0; ) {
            try {
                Thread.sleep(left / 1000000L, (int) (left % 1000000L));
            } catch (InterruptedException e) {
                interrupted = true; // as SystemClock.sleep does, kept for the next interruptible call
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
