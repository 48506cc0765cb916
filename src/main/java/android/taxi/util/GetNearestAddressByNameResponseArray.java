/*
 * Holds the server's nearby-address matches as five parallel arrays, one slot per JSON element,
 * filled by fromJsonArray. getResultList joins the slots back into rows.
 */
package android.taxi.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNearestAddressByNameResponseArray extends TaxiMessageResponse {
  private static final  String mIdTag = "Id";
  private static final  String mLatTag = "Lat";
  private static final  String mLonTag = "Lon";
  private static final  String mStreetTag = "Street";
  private static final  String mDistanceTag = "Distance";
  private int[] id;
  private double[] lat;
  private double[] lon;
  private String[] street;
  private int[] distance;

  public int[] getId() {return id;}

  public double[] getLat() { return lat; }

  public double[] getLon() {
    return lon;
  }

  public String[] getStreet() {
    return street;
  }

  public int[] getDistance() {
    return distance;
  }

  /**
   * All arrays are sized to the full JSON length before parsing. If any element lacks a field or
   * has the wrong type, the JSONException stops the loop silently, and the remaining slots keep 0
   * or null.
   */
  public void fromJsonArray(JSONArray array) {
    try {
      id = new int[array.length()];
      lat = new double[array.length()];
      lon = new double[array.length()];
      street = new String[array.length()];
      distance = new int[array.length()];

      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.getJSONObject(i);
        id[i] = obj.getInt(mIdTag);
        lat[i] = obj.getDouble(mLatTag);
        lon[i] = obj.getDouble(mLonTag);
        street[i] = obj.getString(mStreetTag);
        distance[i] = obj.getInt(mDistanceTag);
      }
    } catch (JSONException e) { }
  }

  /**
   * Requires fromJsonArray to have run first. Each row is id, lat, lon, street, distance as boxed
   * values; for example, an element with Id 5 becomes {5, lat, lon, street, distance}.
   */
  public List<Object[]> getResultList() {
    List<Object[]> result = new ArrayList<Object[]>();
    for (int i = 0; i < id.length; i++) {
      result.add(new Object[]{id[i], lat[i], lon[i], street[i], distance[i]});
    }

    return result;
  }
}
