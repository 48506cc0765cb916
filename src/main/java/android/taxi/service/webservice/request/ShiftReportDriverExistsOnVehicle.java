/*
 * Asks whether a shift is open for a device's vehicle and copies the shift details from the
 * reply's d object into public fields.
 */
package android.taxi.service.webservice.request;

import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ShiftReportDriverExistsOnVehicle extends TaxiMessageResponse implements TaxiMessage {


    public String DeviceId;

    public boolean ShiftExists;
    public Double PreviousShiftEndKm;
    public Double ActiveShiftStartKm;

    public String DriverName;
    public int VehicleNumber;
    public String ActiveShiftStartDateTime;


    @Override
    public String toJson() throws JSONException {
        JSONObject rootObj = new JSONObject();
        // The device id is the only request parameter.
        rootObj.put("deviceId", this.DeviceId);

        return rootObj.toString();
    }


    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject aRoot) {

        if(aRoot != null) {
            JSONObject dObj = aRoot.optJSONObject("d");
            // Each absent key falls back to a default: false, 0.0, an empty string or 0. The
            // Double fields are therefore never null after a parse with a reply.
            this.ShiftExists = dObj.optBoolean("ShiftExists", false);
            this.PreviousShiftEndKm = dObj.optDouble("PreviousShiftEndKm", 0.0);
            this.ActiveShiftStartKm = dObj.optDouble("ActiveShiftStartKm", 0.0);
            this.DriverName = dObj.optString("DriverName","");
            this.VehicleNumber = dObj.optInt("VehicleNumber", 0);
            this.ActiveShiftStartDateTime = dObj.optString("ActiveShiftStartDateTime","");
        }
        // With a null reply no field changes, so ShiftExists keeps its earlier value.
        return this;
    }


    @Override
    public String getType(boolean aReturnShortType) {
        return "ShiftReportDriverExistsOnVehicle";
    }

}
