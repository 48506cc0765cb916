/*
 * Shows a fallback image over an advertisement WebView when the main page fails to load, and
 * serves image and video requests from files in the app cache. A per-page override flag is cleared
 * in onPageStarted, set by a main-frame error and read in onPageFinished, so the fallback is
 * hidden only after a clean load. Both shouldInterceptRequest variants build a cache path and pass
 * it to handleResourceCaching. On a cache miss it downloads the resource into that file, then
 * answers with a stream over the cached file. A null result from either variant lets the WebView
 * fetch the request itself.
 */
package android.taxi.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.gms.common.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Class which controls the WebView in advertisements
 */
public class CustomWebViewClient extends WebViewClient {

    private static final String TAG = "CustomWebViewClient";
    /**
     * Matched as plain suffixes of the whole URL, so only these exact casings count and a query
     * string hides the extension: "a/b.png" matches, "a/b.png?v=2" and "a/b.Png" do not.
     */
    private String[] imageExtensions = new String[]{"jpg","jpeg","png","gif","JPG","JPEG","PNG","GIF"};
    private String[] videoExtensions = new String[]{"mp4", "avi", "MP4", "AVI"};
    private Context context;
    /**
     * True from a main-frame load error until the next onPageFinished, so that callback keeps the
     * fallback image visible instead of hiding it.
     */
    private boolean override;
    private ImageView fallbackImage;
    private ICustomWebView callback;

    public CustomWebViewClient(Context context, ImageView fallbackImage,
                               ICustomWebView callback) {
        this.context = context;
        this.fallbackImage = fallbackImage;
        this.callback = callback;
    }


    @Override
    public void onPageStarted(WebView view, String ad, Bitmap favicon) {
        super.onPageStarted(view, ad, favicon);
        override = false;
        Log.d(TAG, "onPageStarted");
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, String.valueOf(error.getErrorCode()));
            // Errors in sub-resources such as a single image leave the page usable, so only a
            // failure of the top-level document switches to the fallback.
            if (request.isForMainFrame()) {
                override = true;
                fallbackImage.setVisibility(View.VISIBLE);
            }
        } else {
            Log.d(TAG, "Advertisement page was not loaded properly, showing fallback image instead");
            fallbackImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String ad) {
        if(override == false) {
            fallbackImage.setVisibility(View.GONE);
            Log.d(TAG, "Advertisement page " + view.getUrl() + " loaded properly");
        }
        override = false;
    }

    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Log.d(TAG, "shouldInterceptRequest");
        // Newer platforms are handled by the WebResourceRequest variant
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) url = null;
        if(url == null) return null;
        String fileName = url.substring(url.lastIndexOf('/'));
        String absolutePath = context.getCacheDir().getAbsolutePath() + "/" + fileName;
        return handleResourceCaching(url, absolutePath);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Log.d(TAG, "shouldInterceptRequest");
        // getUrl exists only from API 21; on older versions this overload returns null and the
        // string overload does the caching.
        Uri url = Build.VERSION.SDK_INT >= 21 ? request.getUrl() : null;
        if(url == null) return null;
        if(url.getPath() == null) return null;
        // Hashing the full URL, query included, gives each distinct URL its own cache file and
        // keeps slashes out of the file name.
        String fileName = cacheFileName(url.toString());
        String absolutePath = context.getCacheDir().getAbsolutePath() + "/" + fileName;
        return handleResourceCaching(url.toString(), absolutePath);
    }

    /**
     * Returns a stream over the cached file for image or video URLs, or null for other URLs or on
     * any failure. A file that already exists counts as a hit and is never refreshed.
     */
    private WebResourceResponse handleResourceCaching(String url, String absolutePath) {
        try {
            // Handle caching of images
            if (isImage(url)) {
                File file;
                Bitmap bitmap;
                Log.d(TAG, "Image file is: " + url);
                file = new File(absolutePath);
                if (!file.exists()) {
                    try (InputStream input = new URL(url).openStream()) {
                        bitmap = BitmapFactory.decodeStream(input);
                    }
                    // A body that BitmapFactory cannot decode gives null, and nothing is written
                    // to the cache.
                    if (bitmap == null) return null;
                    try (FileOutputStream fileOutput = new FileOutputStream(new File(absolutePath))) {
                        // Every image is re-encoded as PNG whatever its source format, which is
                        // why the response below declares image/png even for jpg and gif URLs; the
                        // quality value is ignored for PNG.
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutput)) {
                            throw new IOException("Image could not be written to cache");
                        }
                    } catch (IOException e) {
                        // Deleting the partial file matters because existence alone marks a cache
                        // hit; a truncated file left here would be served on every later request.
                        file.delete();
                        throw e;
                    }
                    Log.d(TAG, "Writing file " + url + " to cache");
                } else {
                    Log.d(TAG, "Reading file " + url + " from cache");
                }
                FileInputStream fileInput = new FileInputStream(new File(absolutePath));
                return new WebResourceResponse("image/png", "utf-8", fileInput);
            }

            // Handle caching of videos
            else if (isVideo(url)) {
                File file;
                Log.d(TAG, "Video file is: " + url);
                file = new File(absolutePath);
                if (!file.exists()) {
                    try (InputStream input = new URL(url).openStream();
                         FileOutputStream output = new FileOutputStream(new File(absolutePath))) {
                        // Videos are copied byte for byte, unlike images, so the stored file keeps
                        // its original format even though it is served as video/mp4.
                        IOUtils.copyStream(input, output);
                    } catch (IOException e) {
                        file.delete();
                        throw e;
                    }
                    Log.d(TAG, "Writing file " + url + " to cache");
                } else {
                    Log.d(TAG, "Reading file " + url + " from cache");
                }
                FileInputStream fileInput;
                fileInput = new FileInputStream(file);
                return new WebResourceResponse("video/mp4", "utf-8", fileInput);
            }
        } catch (MalformedURLException e) {
            Log.d(TAG, "Malformed URL while loading image!");
        } catch (FileNotFoundException e) {
            Log.d(TAG, "Image not found in persistent memory! CLear app cache and try again...");
        } catch (IOException e) {
            Log.d(TAG, "Unknown IO-error occurred! Try again...");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for URLs that are neither image nor video as well as after any caught error;
        // both leave the request to the WebView.
        return null;
    }

    private static String cacheFileName(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each of the 32 SHA-256 bytes becomes two lowercase hex digits, giving a
                // 64-character name; a negative byte such as -1 prints as "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void showToastWithHandler(String message) {
        // Posting to the main looper lets a caller on a background thread, such as the
        // request-interception thread, show a toast, which needs the UI thread.
        new Handler(context.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Checks if given URL contains an image file
     * @param url string URL
     * @return boolean if URL contains image
     */
    private boolean isImage(String url) {
        for(String i : imageExtensions) {
            if(url.endsWith(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if given URL contains a video file
     * @param url string URL
     * @return boolean if URL contains video
     */
    private boolean isVideo(String url) {
        for(String i : videoExtensions) {
            if(url.endsWith(i)) {
                return true;
            }
        }
        return false;
    }

    public interface ICustomWebView {
        void onVideoError(String msg);
    }
}
