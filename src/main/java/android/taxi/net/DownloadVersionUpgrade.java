/*
 * Downloads an upgrade package with the Apache HttpClient into external storage while holding a
 * partial wake lock. The caller executes it with the URL and the destination name relative to the
 * external storage root. The constructor's file name and version are only passed back through the
 * callback. onPreExecute takes the lock and reports the start, and onProgressUpdate forwards
 * percentages. onPostExecute releases the lock and reports failure for a non-null result or
 * completion for null.
 */
package android.taxi.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * An AsyncTask to get and save package from given location.
 */
public class DownloadVersionUpgrade extends AsyncTask<String, Integer, String> {
    private static final String TAG = "DownloadVersionUpgrade";
    private DownloadVersionUpgradeInterface downloadCallback;
    private PowerManager.WakeLock mWakeLock;
    private String fileName;
    private Context context;
    private int version;

    /**
     * Ctor.
     * @param context Activity context, used for power manager.
     * @param callback Callback to report finish or errors.
     * @param filePath File name reported to the callback on completion.
     * @param version Version reported to the callback on completion.
     */
    public DownloadVersionUpgrade(Context context, DownloadVersionUpgradeInterface callback, String filePath, int version) {
        this.context = context;
        this.downloadCallback = callback;
        this.fileName = filePath;
        this.version = version;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(sUrl[0]);
        InputStream inputStream = null;
        OutputStream fos = null;
        Log.d(TAG,"Getting ready to download new version.");

        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // A non-200 status comes back as short text such as "HTTP 404", which
                // onPostExecute treats as failure.
                return "HTTP " + httpResponse.getStatusLine().getStatusCode();
            }
            HttpEntity httpEntity = httpResponse.getEntity();
            //checking for null value
            if (httpEntity != null) {
                inputStream = httpEntity.getContent();
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
                float fileLength = httpEntity.getContentLength();
                Log.d(TAG, "sdAvailSize "+sdAvailSize+" fileLength "+fileLength);
                // The check demands 10% headroom: a 50 MB package needs 55 MB free.
                // getContentLength gives -1 when the length is unknown, and then the check passes
                // for any free space.
                if (sdAvailSize < fileLength * 1.10f) {
                    Toast.makeText(context,"Not enough free space on external memory.",Toast.LENGTH_LONG).show();
                }
                else {
                    Log.d(TAG,"Attempting download!");
                    // The target comes from the second execute argument, not from the
                    // constructor's fileName.
                    File file = new File(Environment.getExternalStorageDirectory(), sUrl[1]);
                    file.createNewFile();
                    fos = new FileOutputStream(file);
                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    Log.d(TAG,"Reading data!");
                    while ((count = inputStream.read(data)) != -1) {
                        // stop if the task was cancelled
                        if (isCancelled()) {
                            // After a break on cancellation the partly written file stays;
                            // AsyncTask then calls onCancelled instead of onPostExecute, so no
                            // callback runs.
                            break;
                        }
                        // With fileLength of 12 MB, 3 MB read gives progress 25; the long total is
                        // divided in float arithmetic.
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        fos.write(data, 0, count);
                    }
                    inputStream.close();
                } }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return e.toString();
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        Log.d(TAG,"onPreExecute()");
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
        downloadCallback.onDownloadStart();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Runs on the UI thread, so the callback can update views directly.
        downloadCallback.onDownloadProgressUpdate(progress[0]);
    }


    @Override
    protected void onCancelled() {
        // AsyncTask calls exactly one of onCancelled and onPostExecute, so the lock acquired in
        // onPreExecute is released once either way.
        mWakeLock.release();
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        if (result != null) {
            Log.d(TAG,"Download error: " + result);
            downloadCallback.onDownloadFail();
        } else {
            Log.d(TAG,"File downloaded");
            downloadCallback.onDownloadComplete(fileName, version);
        }
    }
}
