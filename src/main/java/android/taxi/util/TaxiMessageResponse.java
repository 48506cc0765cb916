package android.taxi.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract class for a response message from the server
 * Typically this will be parsed from a JSON object but there
 * is no restriction on the format of the incoming data
 */

public abstract class TaxiMessageResponse {
  private static final String TAG = "TaxiMessageResponse";
  private static final String mExceptionTag = "ExceptionType";

  /**
   * Values for response. Only 0 means success.
   */
  public static final int RESPONSE_OK = 0;
  public static final int RESPONSE_ERROR_NO_CONNECTIVITY = 1;
  public static final int RESPONSE_ERROR_SERVICE_NOT_AVAILABLE = 2;
  public static final int RESPONSE_ERROR_SERVICE_UNKNOWN = 3;

  /**
   * Value indicating whther the response is OK or why it is not
   * possible to get a response at all
   */
  protected int response;

  public int getResponse() {
    return response;
  }

  public void setResponse(int response) {
    this.response = response;
  }

  /**
   * A null object or one carrying an ExceptionType key counts as a service error. Everything else
   * is OK.
   */
  public void fromJson(JSONObject obj)
  {
    if (obj == null || obj.has(mExceptionTag))
      response = RESPONSE_ERROR_SERVICE_UNKNOWN;
    else
      response = RESPONSE_OK;
  }

  /**
   * Only null counts as failure. An empty array is OK.
   */
  public void fromJsonArray(JSONArray array) {
    if (array == null)
      response = RESPONSE_ERROR_SERVICE_UNKNOWN;
    else
      response = RESPONSE_OK;
  }
}
