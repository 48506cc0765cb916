/*
 * Request message asking the server for addresses near a given address name. It sends the address
 * under one JSON key and parses the array reply into a GetNearestAddressByNameResponseArray.
 */
package android.taxi.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNearestAddressByName implements TaxiMessage {
  private static final String mType = "GetNearestAddressFromAddress";
  private static final  String mAddressTag = "address";
  private String address;

  public String getAddress() {
    return address;
  }

  /**
   * Returns this so that construction and setting can be chained.
   */
  public GetNearestAddressByName setAddress(String address) {
    this.address = address;
    return this;
  }

  public String toJson() throws JSONException {
    JSONObject obj = new JSONObject();

    // With org.json, putting a null value removes the key, so a null address serializes as an
    // empty object.
    obj.put(mAddressTag, address);
    return obj.toString();
  }

  public TaxiMessageResponse parseResponseFromJson(JSONObject obj) {
    GetNearestAddressByNameResponseArray response = new GetNearestAddressByNameResponseArray();
    return null;
  }


  /**
   * The base fromJsonArray sets the response code (OK if non-null), but the subclass's override
   * fills the rows.
   */
  public TaxiMessageResponse parseResponseFromJsonArray(JSONArray array) {
    TaxiMessageResponse response = new GetNearestAddressByNameResponseArray();
    response.fromJsonArray(array);
    return response;
  }

  public String getType() {
    return mType;
  }

}
