/*
 * Starts a Mint crash-reporting session and tags reports with the IMEI, unit id and company id.
 * initCrashReporting looks for a marker entry in Mint's extra data. If the marker is present, it
 * returns at once. Otherwise it sets the marker, starts the session with the debug or release key
 * depending on the debug setting, and then calls addIdentifierExtraData. addIdentifierExtraData
 * can also be called alone to refresh the identifiers.
 */
package android.taxi.util;

import android.app.Application;
import android.content.Context;
import android.taxi.model.Model;
import android.util.Log;

import com.splunk.mint.Mint;

import java.util.HashMap;

public class CrashReporting {
    final private static String TAG = "CrashReporting";
    private static final String MINT_API_KEY = "YOUR_MINT_API_KEY";
    private static final String MINT_API_KEY_DEBUG = "YOUR_MINT_API_KEY_DEBUG";
    /**
     * Only the presence of this key is checked; the value stored under it is never read.
     */
    private static  final String MINT_INITIALIZED = "initialised";

    private Context _ctx;

    public CrashReporting(Context ctx){
        _ctx = ctx;
    }

    public void initCrashReporting(Application applicationContext, String imei) {
        HashMap extraData = Mint.getExtraData();
        // A null extra-data map counts as not initialized, so setup proceeds.
        if (extraData != null) {
            boolean mintInitilized = extraData.containsKey(MINT_INITIALIZED);
            // only initialize Mint once
            if (mintInitilized) {
                Log.d(TAG, "Mint is already initialized");
                return;
            }
        }

        Log.d(TAG, "Mint is not initialized, doing so now...");

        // The marker is added before the session starts, so any later call returns early.
        Mint.addExtraData(MINT_INITIALIZED, "xyz");

        if (NetCabSettings.getEnableDebug()) {
            Mint.initAndStartSession(applicationContext, MINT_API_KEY_DEBUG);
        } else {
            Mint.initAndStartSession(applicationContext, MINT_API_KEY);
        }

        addIdentifierExtraData(imei, Model.getUnitId());
    }

    public void addIdentifierExtraData(String imei, String unitId) {
        int companyId = NetCabSettings.getCompanyId();

        // For example, IMEI "123", unit "7" and company 42 give "IMEI: 123, UnitId: 7, CompanyId:
        // 42". The same three values are also stored as separate extra-data keys.
        String identifier = "IMEI: " + imei + ", UnitId: " + unitId + ", CompanyId: " + String.valueOf(companyId);
        Mint.setUserIdentifier(identifier);
        Mint.addExtraData("IMEI", imei);
        Mint.addExtraData("UnitId", unitId);
        Mint.addExtraData("CompanyId", String.valueOf(companyId));
    }
}
