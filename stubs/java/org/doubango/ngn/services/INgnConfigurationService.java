/*
 * Stand-in for the doubango NGN SIP stack's configuration service (see org.doubango.ngn.NgnEngine):
 * entries set with put* take effect on commit().
 */
package org.doubango.ngn.services;

public interface INgnConfigurationService {
    boolean putString(String entry, String value);

    boolean putInt(String entry, int value);

    boolean putBoolean(String entry, boolean value);

    boolean commit();
}
