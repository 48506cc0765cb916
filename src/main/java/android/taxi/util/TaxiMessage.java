/*
 * Contract for a message to the server: a type name, a JSON body, and parsers that turn the
 * server's reply, either an object or an array, into a TaxiMessageResponse.
 */
package android.taxi.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Definition für grundlegende Nachrichten an 
 * den NetCabServer
 */

public interface TaxiMessage {
	
	public abstract String getType();
	public abstract String toJson() throws JSONException;
	public abstract TaxiMessageResponse parseResponseFromJson(JSONObject obj);
	public abstract TaxiMessageResponse parseResponseFromJsonArray(JSONArray array);

}
