/*
 * Fetches the body of a URL as text on an AsyncTask background thread and hands it to the
 * constructor's handler as a message object. Failures are logged and produce an empty string, so
 * the handler cannot tell an error from an empty body.
 */
package android.taxi.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads a string from intended web address to the phone, in asynchronous manner.
 */
public class DownloadString extends AsyncTask<String, Integer, String> {
    private static final String TAG = "DownloadString";

    public DownloadString(Handler dsHandler) {
        this.dsHandler = dsHandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    protected String doInBackground(String... args) {
        HttpURLConnection connection = null;
        InputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            URL url = new URL(args[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);             // Don't use caching
            // Only connecting is bounded, at 5 seconds; reading the body has no timeout set here.
            connection.setConnectTimeout(5000);

            // download the file
            connection.connect();
            input = connection.getInputStream();
            output = new ByteArrayOutputStream();

            byte data[] = new byte[1024];
            int count;

            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            // Bytes are turned into text with the platform default charset.
            return output.toString();


        } catch (MalformedURLException e) {
            Log.v(TAG, "MalformedURLException: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.v(TAG, "Generic IOException: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        // Reached only after a caught exception, because a successful read returns from inside the
        // try.
        return "";
    }

    protected void onCancelled(String result) {
        super.onCancelled(result);
    }

    @Override
    protected void onPostExecute(String fileContent) {
        Message msg = Message.obtain();
        msg.obj = fileContent;
        // dispatchMessage handles the message at once on the calling thread, the UI thread in
        // onPostExecute, instead of queueing it as sendMessage would.
        dsHandler.dispatchMessage(msg);
    }

    private Handler dsHandler;
}
