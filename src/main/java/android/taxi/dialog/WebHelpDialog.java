/*
 * Full-screen help dialog that shows the application user manual page from the configured service
 * host. The page loads in a WebView with JavaScript on and a black background, and a close button
 * dismisses the dialog. The layout's customer-in-reservation panel is hidden. Android runs
 * onCreate on the first show(), so onCreate runs inside TaxiDialog's constructor, or later if the
 * dialog was held back while driving.
 */
package android.taxi.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.util.NetCabSettings;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class WebHelpDialog extends TaxiDialog {
    protected final static String TAG = "WebHelpDialog";
    private WebView webView;
    private ImageButton webViewCloseButton;
    private RelativeLayout rlCustomerInReservation;

    public WebHelpDialog(Context context, int theme) {
        super(context, theme, R.layout.fragment_advertisement_web_view, true, TaxiDialogType.WebHelp);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = findViewById(R.id.adWebView);
        if(webView != null){
            webView.setBackgroundColor(Color.BLACK);
        }

        webViewCloseButton = findViewById(R.id.adWebViewCloseButton);
        if(webViewCloseButton != null){
            // Dismissing also clears the shared WebHelp flag, so help can be opened again.
            webViewCloseButton.setOnClickListener(v -> dismiss());
        }

        rlCustomerInReservation = findViewById(R.id.rlCustomerInReservation);
        // hide customer in reservation layout
        if(rlCustomerInReservation != null){
            rlCustomerInReservation.setVisibility(View.GONE);
        }

        webView.loadUrl("http://"+NetCabSettings.getServiceHost() + "/ApplicationUserManual.aspx");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);


        // Setting a WebViewClient makes links open inside this WebView instead of handing them to
        // a browser; the overridden callbacks do nothing.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });



    }

}
