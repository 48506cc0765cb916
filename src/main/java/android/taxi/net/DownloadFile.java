/*
 * Downloads one URL with HttpURLConnection into a file named by the constructor under AndroidTaxi
 * in external storage, on an AsyncTask background thread. doInBackground returns null on success
 * or cancellation and an error string otherwise. onPostExecute logs failures and, only for a null
 * result, sends the caller's handler a message. The message object is the file name, or an Advert
 * carrying the impression link when one was given, so the handler has to check its type.
 */
package android.taxi.net;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.taxi.adverts.Advert;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class can download a file into local external storage.
 * Only a successful download is reported to the caller's handler.
 */
public class DownloadFile extends AsyncTask<String, Integer, String> {
    private static final String TAG = "DownloadFile";
    private Handler callerHandler;
    private String fileName;
    /**
     * A double, so the percentage and megabyte arithmetic below divides in floating point; holds
     * -1 when the server sends no length.
     */
    private double lengthOfFile;
    private String location;
    private long downloadStartTime;
    private String logImpression;    // Impression link attached to the downloaded advert.
    /**
     * Starts at -1 so the first reported percent, even 0, is logged.
     */
    private int lastProgress = -1;  // Track last percent progress.

    public DownloadFile(Handler callerHandler, String fileName) {
        this.callerHandler = callerHandler;
        this.fileName = fileName;
        this.location = "/AndroidTaxi/";
        this.logImpression = null;
    }

    public DownloadFile(Handler callerHandler, String fileName, String logImpression) {
        this.callerHandler = callerHandler;
        this.fileName = fileName;
        this.location = "/AndroidTaxi/";
        this.logImpression = logImpression;
    }

    /**
     * Download some file.
     * @param sUrl URL of the file, first element
     * @return error description, or null on success or cancel
     */
    @Override
    protected String doInBackground(String ... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        long total = 0;
        try {
            URL url = new URL(sUrl[0]);
            Log.d(TAG, "Downloading: " + url.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", "Basic");
            connection.connect();

            // this will be useful to display download percentage  might be -1:
            // server did not report the length
            lengthOfFile = connection.getContentLength();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }

            // download the file
            input =  connection.getInputStream();

            // Local resource location or storage space.
            File tFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    location + fileName);

            // For fileName "ads/a.mp4" the target is <external storage>/AndroidTaxi/ads/a.mp4, so
            // the parent created here can be several levels deep.
            File parent = tFile.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                throw new IllegalStateException("Couldn't create dir: " + parent);
            }

            tFile.createNewFile();

            output = new FileOutputStream(tFile);

            byte data[] = new byte[4096];
            while (true) {
                int count = input.read(data);
                if (count == -1) break;

                // With a reported length of 8192 bytes, two 4096-byte chunks publish progress 50
                // then 100.
                total += count;
                // The chunk just read is counted but not written. Because the task is cancelled,
                // AsyncTask calls onCancelled instead of onPostExecute, so the handler gets no
                // message.
                if (isCancelled()) {
                    input.close();
                    break;
                }

                // Publishing progress...
                publishProgress((int) (total * 100 / lengthOfFile));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any failure, including the directory exception above, becomes the task result, which
            // onPostExecute logs without notifying the handler.
            return e.toString();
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
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        downloadStartTime = System.currentTimeMillis();
        Log.d(TAG, "Starting download.");
    }

    @Override
    protected void onProgressUpdate(Integer ... progress) {
        super.onProgressUpdate(progress);

        // Consecutive 4096-byte chunks often map to the same percent, so only increases are
        // logged.
        if (progress[0] > lastProgress) {
            lastProgress = progress[0];
            String logMsg = String.format(
                    "progress of %s is %s percent", fileName, progress[0]
            );
            Log.d(TAG, logMsg);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            Log.e(TAG, "Download of " + fileName + " failed: " + result);
            return;
        }
        // Integer division truncates the minutes, so a 90-second download logs 1 minute and
        // anything under 60 seconds logs 0.
        String logMsg = String.format(
                "Download of %s done. Download of %.2f MB took %d minutes.", fileName,
                lengthOfFile / 1024 / 1024, (System.currentTimeMillis() - downloadStartTime) / 1000 / 60
        );
        Log.d(TAG, logMsg);

        Message msg = Message.obtain();
        msg.obj = fileName;

        // The Advert replaces the plain name only when the three-argument constructor got a
        // non-null impression link.
        if (null != logImpression) {
            Advert advert = new Advert(fileName, 0);
            advert.setImpressionLink(logImpression);
            msg.obj = advert;
        }

        callerHandler.sendMessage(msg);
    }
}
