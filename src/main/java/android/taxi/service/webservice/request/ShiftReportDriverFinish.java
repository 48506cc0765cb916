/*
 * Closes a driver's shift. It sends the device, unit and end mileage, and reads an audit result
 * and message back from the reply's d object.
 */
package android.taxi.service.webservice.request;

import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ShiftReportDriverFinish extends TaxiMessageResponse implements TaxiMessage {

    public String DeviceId;
    public String UnitId;
    public String ShiftEndMileage;
    public boolean AuditSuccess;
    public String ErrorMessage;


    @Override
    public String toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("deviceId", this.DeviceId);
        obj.put("unitId", this.UnitId);
        // The mileage is sent exactly as the string held in ShiftEndMileage.
        obj.put("shiftEndMileage", this.ShiftEndMileage);
        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject aRoot) {

        if(aRoot != null) {
            JSONObject dObj = aRoot.optJSONObject("d");
            // An absent AuditSuccess reads as false and an absent ErrorMessage as UNKNOWN_ERROR.
            // The caller therefore sees a failure unless the service confirms success.
            this.AuditSuccess = dObj.optBoolean("AuditSuccess", false);
            this.ErrorMessage = dObj.optString("ErrorMessage", "UNKNOWN_ERROR");
        }
        return this;
    }

    @Override
    public String getType(boolean aReturnShortType) {
        return "ShiftReportDriverFinish";
    }

}
