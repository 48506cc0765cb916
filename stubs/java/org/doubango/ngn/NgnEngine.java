/*
 * Stand-in for the doubango NGN SIP stack's engine (org.doubango.ngn.NgnEngine), which no registry serves.
 * It does no real SIP: it keeps the configuration and the registration and call state that
 * service.NetCabService sets and reads, and sends the broadcasts that NetCabService listens for.
 */
package org.doubango.ngn;

import android.content.Context;
import android.content.Intent;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs.NgnRegistrationEventTypes;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.INgnSoundService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;

import java.util.HashMap;
import java.util.Map;

public class NgnEngine {
    private static NgnEngine instance;

    private final Context context;
    private boolean started;
    private final ConfigurationService configurationService = new ConfigurationService();
    private final SipService sipService = new SipService();
    private final INgnSoundService soundService = new INgnSoundService() {
        // nothing rings: the stand-in plays no tones
        @Override
        public void stopRingTone() {
        }

        @Override
        public void stopRingBackTone() {
        }
    };

    private NgnEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NgnEngine getInstance(Context context) {
        if (instance == null)
            instance = new NgnEngine(context);
        return instance;
    }

    public static synchronized NgnEngine getInstance() {
        return instance;
    }

    /**
     * Here start only sets the flag and always returns true, while the library's engine starts its
     * SIP, sound and network services and can fail.
     */
    public boolean start() {
        started = true;
        return true;
    }

    public boolean isStarted() {
        return started;
    }

    /** Stops the engine: registration and calls end with it. */
    public void stop() {
        sipService.registered = false;
        NgnAVSession.releaseAll();
        started = false;
    }

    public INgnConfigurationService getConfigurationService() {
        return configurationService;
    }

    public INgnSipService getSipService() {
        return sipService;
    }

    public INgnSoundService getSoundService() {
        return soundService;
    }

    /** Sends an event of the stack as the broadcast its listeners register for. */
    public void sendEvent(String action, NgnEventArgs args) {
        context.sendBroadcast(new Intent(action).putExtra(NgnEventArgs.EXTRA_EMBEDDED, args));
    }

    private static class ConfigurationService implements INgnConfigurationService {
        private final Map<String, Object> entries = new HashMap<>();
        private final Map<String, Object> committed = new HashMap<>();

        @Override
        public boolean putString(String entry, String value) {
            entries.put(entry, value);
            return true;
        }

        @Override
        public boolean putInt(String entry, int value) {
            entries.put(entry, value);
            return true;
        }

        @Override
        public boolean putBoolean(String entry, boolean value) {
            entries.put(entry, value);
            return true;
        }

        @Override
        public boolean commit() {
            committed.putAll(entries);
            return true;
        }
    }

    private class SipService implements INgnSipService {
        private boolean registered;
        private NgnRegistrationEventTypes state = NgnRegistrationEventTypes.UNREGISTRATION_OK;

        /**
         * In this stub the outcome is settled, and both state broadcasts are sent, before register
         * returns, and only committed entries count, while the library only sends the REGISTER and
         * reports the result later.
         */
        @Override
        public boolean register(Context context) {
            Map<String, Object> config = configurationService.committed;
            setState(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS);
            // with no SIP on the wire, the registration holds when the engine runs and an identity and a proxy are set
            registered = started && config.get(NgnConfigurationEntry.IDENTITY_IMPI) != null
                    && config.get(NgnConfigurationEntry.NETWORK_PCSCF_HOST) != null;
            setState(registered ? NgnRegistrationEventTypes.REGISTRATION_OK : NgnRegistrationEventTypes.REGISTRATION_NOK);
            return registered;
        }

        @Override
        public boolean unRegister() {
            setState(NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS);
            registered = false;
            setState(NgnRegistrationEventTypes.UNREGISTRATION_OK);
            return true;
        }

        @Override
        public boolean isRegistered() {
            return registered;
        }

        @Override
        public NgnRegistrationEventTypes getRegistrationState() {
            return state;
        }

        private void setState(NgnRegistrationEventTypes newState) {
            state = newState;
            sendEvent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT, new NgnRegistrationEventArgs(newState));
        }
    }
}
