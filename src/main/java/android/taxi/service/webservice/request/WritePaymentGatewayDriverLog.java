/*
 * Logs a payment-gateway result for a target. It sends the payment fields wrapped in one object
 * and reads back the id of the new log entry.
 */
package android.taxi.service.webservice.request;

import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class WritePaymentGatewayDriverLog extends TaxiMessageResponse implements TaxiMessage {
    public String UnitId;
    public int IdTarget;
    public Double PaymentAmount;
    public String PaymentDateTime;
    public String ResponseCode;
    public int IdPaymentGatewayDriverLog;

    @Override
    public String toJson() throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject obj = new JSONObject();
        obj.put("UnitId",UnitId);
        obj.put("IdTarget",IdTarget);
        // For org.json, put with a null value drops the key, so a null PaymentAmount leaves it out
        // of the body.
        obj.put("PaymentAmount",PaymentAmount);
        obj.put("ResponseCode",ResponseCode);
        // The service receives a single paymentGatewayDriver object, not top-level fields.
        root.put("paymentGatewayDriver",obj);
        return root.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject aRoot) {
        if(aRoot != null) {
            JSONObject dObj = aRoot.optJSONObject("d");
            // Handles both reply shapes: {"d":42} and {"d":{"d":42}} each yield 42. A missing
            // value gives 0.
            IdPaymentGatewayDriverLog = dObj != null ? dObj.optInt("d",0) : aRoot.optInt("d",0);
        }
        return this;
    }

    @Override
    public String getType(boolean aReturnShortType) {
        return "WritePaymentGatewayDriverLog";
    }
}
