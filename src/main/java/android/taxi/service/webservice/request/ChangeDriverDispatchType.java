/*
 * Request that changes one driver dispatch type setting, and also holds its own result. The
 * reply's d value becomes Success.
 */
package android.taxi.service.webservice.request;

import android.taxi.model.Model;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDriverDispatchType extends TaxiMessageResponse implements TaxiMessage {
    public boolean OptedOut;
    public int IdDriverDispatchType;
    public int IdDispatchType;
    public boolean Success;
    @Override
    public String toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("idDriverDispatchType", IdDriverDispatchType);
        root.put("optedOut", OptedOut);
        // The unit id comes from Model, not from a field of this object.
        root.put("unitId", Model.getUnitId());
        root.put("IdDispatchType", IdDispatchType);
        return root.toString();
    }
    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject aRoot) {
        if (aRoot != null){
            // optBoolean yields false when d is missing, so an empty reply reads as failure.
            Success = aRoot.optBoolean("d");
        }
        // Returns this object, so SendMessageTask hands the same instance to the listener.
        return this;
    }
    @Override
    public String getType(boolean aReturnShortType) {
        return "ChangeDriverDispatchType";
    }
}
