/*
 * Sends a unit's category selections to the service. The request holds only the unit id and a list
 * of category number and checked flag pairs.
 */
package android.taxi.service.webservice.request;

import android.taxi.model.DriverCategory;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDriversCategories extends TaxiMessageResponse implements TaxiMessage {
    public String UnitId;
    public ArrayList<DriverCategory> Categories;
    @Override
    public String toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("unitId", UnitId);
        JSONArray array = new JSONArray();
        // Categories must be set before toJson runs. An empty list sends an empty Categories
        // array.
        for(DriverCategory category : Categories){
            JSONObject obj = new JSONObject();
            // Only the checked flag and number are sent; CategoryName stays on the device.
            obj.put("IsCategoryChecked",category.IsCategoryChecked);
            obj.put("CategoryNumber",category.CategoryNumber);
            array.put(obj);
        }
        root.put("Categories", array);
        return root.toString();
    }

    @Override
    public String getType(boolean aReturnShortType) {
        return "UpdateDriversCategories";
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject aRoot) {
        // The reply is not read, so response stays at its default unless set elsewhere.
        return this;
    }
}
