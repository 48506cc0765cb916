package android.taxi.net;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;

import androidx.annotation.Nullable;

/**
 * Class which controls the video player in advertisements and other features, as needed
 */
public class CustomWebChromeClient extends WebChromeClient {
    private static final String TAG = "CustomWebChromeClient";

    public CustomWebChromeClient() {

    }

    @Nullable
    @Override
    public Bitmap getDefaultVideoPoster() {
        return super.getDefaultVideoPoster();
    }

    @Nullable
    @Override
    public View getVideoLoadingProgressView() {
        return super.getVideoLoadingProgressView();
    }
}
