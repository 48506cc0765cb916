/*
 * An AsyncTask whose background step uploads the given paths one after another, logging each
 * failure and going on to the next. onPostExecute then calls the listener once on the main thread
 * after the last file, whether or not any upload failed. Each upload streams the file as a
 * fixed-length body.
 */
package android.taxi.net;

import android.os.AsyncTask;
import android.taxi.util.NetCabSettings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads the log zips that Model.sendLog made to the app's web service, each as the body of a
 * POST to http://<service host>/NetCabAppServer.asmx/UploadLog?file=<zip name>. Empty paths are
 * skipped.
 */
public class SendLogZip extends AsyncTask<String, Void, Void> {

    private static final String TAG = "SendLogZip";

    public interface OnSendLogZipListener {
        void onFinishedUploading();
    }

    /**
     * Called on the main thread; it must be non-null because onPostExecute calls it without a
     * check.
     */
    private final OnSendLogZipListener listener;

    public SendLogZip(OnSendLogZipListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... files) {
        for (String path : files) {
            // Null or empty entries are skipped, so a caller may pass unused slots.
            if (path == null || path.isEmpty())
                continue;
            try {
                upload(new File(path));
            } catch (IOException e) {
                Log.d(TAG, "Upload of " + path + " failed: " + e.getMessage());
            }
        }
        return null;
    }

    private void upload(File zip) throws IOException {
        // The zip name is URL-encoded, so "log 1.zip" is sent as "log+1.zip".
        URL url = new URL("http://" + NetCabSettings.getServiceHost() + "/NetCabAppServer.asmx/UploadLog?file="
                + URLEncoder.encode(zip.getName(), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/zip");
            // The length is fixed from the file size before sending, so the body is streamed
            // without buffering; if the file's size changes during the upload, the write or close
            // throws.
            connection.setFixedLengthStreamingMode(zip.length());
            try (InputStream in = new FileInputStream(zip); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            // Reading the response code completes the request; a non-2xx status is only logged and
            // does not count as a failure.
            Log.d(TAG, "Uploaded " + zip.getName() + ": " + connection.getResponseCode());
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs once, after every path has been tried.
        listener.onFinishedUploading();
    }
}
