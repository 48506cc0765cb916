/*
 * Fetches the list of blacklisted apps and turns the reply's d array into BlacklistedApp objects
 * holding an id and an identifier string.
 */
package android.taxi.service.webservice.request;

import android.taxi.model.BlacklistedApp;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBlacklistedApps extends TaxiMessageResponse implements TaxiMessage {

    public ArrayList<BlacklistedApp> BlacklistedApps;

    @Override
    public String toJson() throws JSONException {
        return "";
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject aRoot) {

        // With no reply, BlacklistedApps keeps its previous value, which is null if nothing was
        // parsed before.
        if(aRoot == null)
            return this;
        BlacklistedApps = new ArrayList<>();

        // From here on the list exists. A missing or non-array d leaves it empty rather than null.
        JSONArray array = aRoot.optJSONArray("d");
        if(array == null)
            return this;

        for(int i=0;i<array.length();i++){
            try {
                // A non-object element throws here and is skipped, and the remaining entries are
                // still read.
                JSONObject blacklisted = array.getJSONObject(i);
                BlacklistedApp bApp = new BlacklistedApp();
                bApp.idBlacklistedApp = blacklisted.optInt("IdBlacklistedApp");
                bApp.blacklistedAppIdentifier = blacklisted.optString("BlacklistedAppIdentifier");

                BlacklistedApps.add(bApp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return this;
    }

    @Override
    public String getType(boolean aReturnShortType) {
        return "GetBlacklistedApps";
    }
}
