/*
 * Stand-in for Splunk MINT crash reporting (com.splunk.mint.Mint), which no registry serves: it sends
 * no reports; it keeps the extra data and the user identifier that util.CrashReporting gives it.
 */
package com.splunk.mint;

import android.app.Application;

import java.util.HashMap;

public class Mint {
    private static final HashMap<String, String> extraData = new HashMap<>();
    private static String userIdentifier;

    public static synchronized HashMap<String, String> getExtraData() {
        return extraData;
    }

    public static synchronized void addExtraData(String key, String value) {
        extraData.put(key, value);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    /** No session is started: there is no report server. */
    public static void initAndStartSession(Application application, String apiKey) {
    }
}
