/*
 * Contract for a web-service request: its endpoint name, its JSON body, and how it turns the reply
 * into a response.
 */
package android.taxi.service.webservice;

import org.json.JSONException;
import org.json.JSONObject;

public interface TaxiMessage {

    String getType(boolean aReturnShortType);

    String toJson() throws JSONException;

    TaxiMessageResponse parseResponseFromJson(JSONObject aRoot);
}
