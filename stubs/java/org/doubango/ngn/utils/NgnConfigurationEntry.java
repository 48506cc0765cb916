/*
 * Stand-in for the doubango NGN SIP stack's configuration keys (see org.doubango.ngn.NgnEngine).
 */
package org.doubango.ngn.utils;

/**
 * Names configuration keys as string constants, each set to its own name.
 */
public class NgnConfigurationEntry {
    public static final String IDENTITY_IMPI = "IDENTITY_IMPI";
    public static final String IDENTITY_IMPU = "IDENTITY_IMPU";
    public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD";
    public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST";
    public static final String NETWORK_PCSCF_PORT = "NETWORK_PCSCF_PORT";
    public static final String NETWORK_REALM = "NETWORK_REALM";
    public static final String NETWORK_USE_3G = "NETWORK_USE_3G";
    public static final String NETWORK_USE_WIFI = "NETWORK_USE_WIFI";
    public static final String MEDIA_CODECS = "MEDIA_CODECS";
}
