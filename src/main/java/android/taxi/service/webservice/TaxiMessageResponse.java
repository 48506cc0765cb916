/*
 * Base for web-service results: it holds one status code, and the fromJson helpers derive that
 * code from whether a reply exists or carries an ExceptionType key.
 */
package android.taxi.service.webservice;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TaxiMessageResponse {


    public final static int RESPONSE_OK = 0;
    public final static int RESPONSE_ERROR_NO_CONNECTIVITY = 1;
    public final static int RESPONSE_ERROR_SERVICE_UNKNOWN = 3;

    /**
     * An int defaults to 0, which equals RESPONSE_OK, so a fresh object reads as OK until
     * something sets this field.
     */
    protected int response;

    public int getResponse() {
        return response;
    }
    public void setResponse(int response) {this.response = response;}


    private static final String mExceptionTag = "ExceptionType";

    public void fromJson(JSONObject aRoot){
        // A null root or any ExceptionType key gives 3; otherwise the result is 0.
        if(aRoot == null || aRoot.has(mExceptionTag)){
            response = RESPONSE_ERROR_SERVICE_UNKNOWN;
        }
        else{
            response = RESPONSE_OK;
        }
    }


    public void fromJsonArray(JSONArray aArr){
        if(aArr == null){
            response = RESPONSE_ERROR_SERVICE_UNKNOWN;
        }
        else{
            response = RESPONSE_OK;
        }
    }


}
