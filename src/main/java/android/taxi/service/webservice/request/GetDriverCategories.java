/*
 * Requests a unit's driver categories and turns the reply's d array into DriverCategory objects.
 * Entries whose name is empty after cleaning are left out.
 */
package android.taxi.service.webservice.request;

import android.taxi.model.DriverCategory;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDriverCategories extends TaxiMessageResponse implements TaxiMessage{

    public String UnitId;
    public ArrayList<DriverCategory> DriverCategories;
    @Override
    public String toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("unitId", UnitId);
        return root.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject aRoot) {
        if (aRoot != null){
            // A new list on each parse, so results from earlier calls do not accumulate.
            DriverCategories = new ArrayList<DriverCategory>();
            JSONArray array = aRoot.optJSONArray("d");
            for (int i = 0; i < array.length(); i++){
                JSONObject obj = array.optJSONObject(i);
                DriverCategory category = new DriverCategory();
                category.IsCategoryChecked = obj.optBoolean("IsCategoryChecked");
                // Every & is removed, so A&B becomes AB. A name missing from the reply comes back
                // as an empty string.
                category.CategoryName = obj.optString("CategoryName").replace("&","");
                category.CategoryNumber = obj.optInt("CategoryNumber");
                // Example: a name of just & becomes empty and is dropped, as is an entry with no
                // name.
                if(category.CategoryName.length() > 0) {
                    DriverCategories.add(category);
                }
            }
        }

        return this;
    }

    @Override
    public String getType(boolean aReturnShortType) {
        return "GetDriverCategories";
    }
}
