/*
 * Sends one TaxiMessage to the web service on a background thread and returns the parsed reply on
 * the main thread. onPreExecute may build a progress dialog. doInBackground posts the message's
 * JSON to an endpoint named by its short type and lets the message parse the reply. onPostExecute
 * dismisses the dialog and calls the response listener. Along the way, codes from the
 * OnTaxiServiceProgressListener constants go to an optional progress listener. If the host name
 * cannot be resolved, the task starts a fresh copy of itself after 500 ms instead of reporting, up
 * to three times.
 */
package android.taxi.service.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.taxi.AndroidTaxiActivity;
import android.taxi.dialog.IndeterminateProgressDialog;
import android.taxi.http.HttpRequest;
import android.taxi.util.NetCabSettings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.UnknownHostException;

public class SendMessageTask extends AsyncTask<TaxiMessage, Integer, TaxiMessageResponse> {

    private static final String TAG = "SendMessageTask";
    private OnTaxiServiceResponseListener mResponseListener;
    private Context mContext;

    private TaxiMessage mMessage;
    private IndeterminateProgressDialog dialog;
    /**
     * Only doInBackground sets this, when the failure is an UnknownHostException. onPostExecute
     * reads it to decide between retrying and reporting.
     */
    private boolean executionFailedDueToUnresolvedHost = false;

    /**
     * Counts how many times this message has already been re-sent. Each retry task receives it,
     * which is what lets the chain stop at 3.
     */
    private int reRunTaskCount = 0;

    /**
     * Defaults to true. Only the boolean constructor can turn it off, and retries use the private
     * constructor, so a retry always gets the default.
     */
    private boolean showProgressDialog = true;

    public SendMessageTask(OnTaxiServiceResponseListener aListener, Context aContext){
        this.mResponseListener = aListener;
        this.mContext = aContext;
    }

    /**
     * Used internally to re-run the task when the host could not be resolved.
     * @param aReRunTaskCount counter to indicate re-run count
     */
    private SendMessageTask(OnTaxiServiceResponseListener aListener, Context aContext, int aReRunTaskCount){
        this(aListener, aContext);
        this.reRunTaskCount = aReRunTaskCount;
    }

    public SendMessageTask(OnTaxiServiceResponseListener aListener, Context aContext, boolean aShowProgressDialog){
        this(aListener, aContext);
        this.showProgressDialog = aShowProgressDialog;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();

        if(mContext != null) {
            if (showProgressDialog) {
                this.dialog = new IndeterminateProgressDialog(mContext, AndroidTaxiActivity.selectedTheme, this);
            }
        }
    }

    @Override
    protected TaxiMessageResponse doInBackground(TaxiMessage ... aMsgs) {
        Log.d(TAG,"started fetching data");
        String url = "http://"+ NetCabSettings.getServiceHost() + "/NetCabAppServer.asmx/";

        mMessage = aMsgs[0];

        // only AddTarget messages are logged with their body
        String jsonMessage = "";
        try {

            if(mMessage.getType(true).compareTo("AddTarget") == 0){
                jsonMessage = mMessage.toJson();
            }
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }

        Log.d(TAG,"message "+mMessage.getType(true)+" "+jsonMessage);

        TaxiMessageResponse outMsg = null;


        try{

            publishProgress(0);
            HttpRequest httpRqst = new HttpRequest(url + mMessage.getType(true), mMessage.toJson());
            String httpResponse = httpRqst.execute();

            // Appending an empty string turns a null response into the text null. That text is not
            // a JSON object, so parsing fails and the error path below runs.
            JSONObject obj = new JSONObject(httpResponse+"");

            // The message builds its own result. The request classes in this package return
            // themselves, so the request and its result are usually the same object.
            outMsg = mMessage.parseResponseFromJson(obj);

            publishProgress(OnTaxiServiceProgressListener.SERVICE_RESPONSE_RECIEVED);
        }
        catch (Exception ex){
            Log.d(TAG, "SERVICE_ERROR");
            ex.printStackTrace();
            if (ex instanceof UnknownHostException) {
                executionFailedDueToUnresolvedHost = true;
            }
            if (outMsg != null) {
                outMsg.setResponse((TaxiMessageResponse.RESPONSE_ERROR_SERVICE_UNKNOWN));
            }
            publishProgress(OnTaxiServiceProgressListener.SERVICE_ERROR);
        }

        return outMsg;
    }

    @Override
    protected void onPostExecute(TaxiMessageResponse result){
        super.onPostExecute(result);
        if(dialog != null){
            dialog.dismiss();
        }

        // Trace: the first run fails with count 0 and retries carry counts 1, 2 and 3. The run
        // with count 3 no longer retries, so there are at most four attempts, and only the last
        // one reaches the listener.
        if ((executionFailedDueToUnresolvedHost) && (reRunTaskCount < 3)){
            reRunTaskCount++;
            // A Handler built without a looper binds to the calling thread, which here is the main
            // thread. Retries run on the thread pool and do not inherit mProgressListener.
            new Handler().postDelayed(()->{
                Log.d(TAG, "executing " +mMessage.getType(true)+ " for the " +(reRunTaskCount+1)+". time");
                new SendMessageTask(mResponseListener, mContext, reRunTaskCount).executeOnExecutor(THREAD_POOL_EXECUTOR, mMessage);}, 500);
            return;
        }

        try{
            // A cancelled task stays silent. Exceptions thrown by the listener are logged so they
            // do not escape onPostExecute.
            if(mResponseListener != null && !isCancelled()){
                mResponseListener.onResponse(mMessage,result);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }


    @Override
    protected void onProgressUpdate(Integer ... values){
        try {
            // values[0] is 0, 2 or 3, as published in doInBackground.
            if (mProgressListener != null) {
                mProgressListener.onProgressChanged(values[0]);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        super.onProgressUpdate(values);
    }




    private OnTaxiServiceProgressListener mProgressListener;

    /**
     * Package-private. The listener is not copied into retry tasks, so it receives no progress
     * from resent attempts.
     */
    void setProgressListener(OnTaxiServiceProgressListener aListener){
        this.mProgressListener = aListener;
    }

    public interface OnTaxiServiceResponseListener {
        void onResponse(TaxiMessage aMsg,TaxiMessageResponse aResponse);
    }

    interface OnTaxiServiceProgressListener {

        static final int SERVICE_CONNECTED				= 0;
        static final int SERVICE_RESPONSE_RECIEVED		= 2;
        static final int SERVICE_ERROR = 3;

        void onProgressChanged(int aMsg);
    }


}
