/*
 * Requests the dispatch types for a unit and turns the reply's d array into DriverDispatchType
 * objects. Each parse replaces DriverDispatchTypes with a new list.
 */
package android.taxi.service.webservice.request;

import android.taxi.model.DispatchType;
import android.taxi.model.DriverDispatchType;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchTypes extends TaxiMessageResponse implements TaxiMessage {

    public String UnitId;
    public ArrayList<DriverDispatchType> DriverDispatchTypes;

    @Override
    public String toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("unitId", UnitId);
        return root.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject aRoot) {
        if (aRoot != null){
            // Each element of d is one driver dispatch type, which holds its own ids, an opt-out
            // flag and a nested DispatchType object.
            JSONArray array = aRoot.optJSONArray("d");
            DriverDispatchTypes = new ArrayList<DriverDispatchType>();

            for (int i = 0; i < array.length(); i++){
                try {
                    // getJSONObject throws JSONException for a non-object element. The catch below
                    // then skips only that element, and the loop goes on.
                    JSONObject obj = array.getJSONObject(i);
                    DriverDispatchType d = new DriverDispatchType();
                    d.IdDriverDispatchType = obj.optInt("IdDriverDispatchType");
                    d.IdDriver = obj.optInt("IdDriver");
                    d.IdDispatchType = obj.optInt("IdDispatchType");
                    d.OptedOut = obj.optBoolean("OptedOut");
                    JSONObject dt = obj.optJSONObject("DispatchType");

                    DispatchType dispatchType = new DispatchType();
                    // The title comes from the nested DispatchType object.
                    dispatchType.Title = dt.optString("Title");

                    // DriverMayOptOut is read from the outer entry, not from the nested object.
                    dispatchType.DriverMayOptOut = obj.optBoolean("DriverMayOptOut");
                    d.DispatchType = dispatchType;

                    DriverDispatchTypes.add(d);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return this;
    }

    @Override
    public String getType(boolean aReturnShortType) {
        return "DispatchTypes";
    }

}
