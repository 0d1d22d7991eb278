/*
 * Shows the web page named by the "url" extra and reports success to its launcher when the page
 * navigates to the configured base URL's "mobile-close" path. onCreate sets up the WebView with
 * JavaScript, DOM storage and a wide viewport, clears its cache and loads the page. It then
 * installs a client that closes on that path, opens terms-and-conditions links in a new instance,
 * and loads other links in place. The progress bar follows page starts and finishes, a load error
 * closes the screen, and Back steps through the page history before closing.
 */
package teltano.lakoparkiraj.com.teltano.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;

public class WebViewActivity extends Activity {
    private WebView webView;
    private TextView backText;
    private ProgressBar progressBar;

    private void onBackClicked(View v){
        finish();
    }

    /**
     * Handles navigations by loading them in the same WebView and returning true.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Starts a new instance without asking for a result, so whatever it sets does not reach this
     * screen's launcher.
     */
    private void openUrl(String url){
        Intent webIntent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        webIntent.putExtras(bundle);
        startActivity(webIntent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        backText = findViewById(R.id.textViewBack);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        webView.setWebViewClient(new MyBrowser());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        Bundle bundle = getIntent().getExtras();


        // A missing extra makes getString return null. A missing bundle leaves the empty default,
        // which triggers finish below.
        String url = "";
        if(bundle != null)
            url = bundle.getString("url");

        // finish only marks the activity to close, so the rest of onCreate still runs.
        if (url != null && url.isEmpty())
            finish();

        webView.clearCache(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.loadUrl(url);

        Configuration configuration = Configuration.getInstance(this);
        backText.setOnClickListener(this::onBackClicked);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches any address containing the base URL followed by "mobile-close". It
                // returns OperationSuccessful to the caller, which SingleAccessActivity checks.
                if (configuration.getBaseUrl() != null && url.contains(configuration.getBaseUrl().toString() + "mobile-close")) {
                    Intent data = new Intent();

                    // You have to send something back here, otherwise it has not been successful
                    data.putExtra("OperationSuccessful", true);
                    setResult(Activity.RESULT_OK, data);

                    finish();
                }
                // Terms pages open in a separate WebViewActivity, so Back from them returns to
                // this page.
                if (configuration.getBaseUrl() != null && url.contains(configuration.getBaseUrl().toString() + "terms-and-conditions"))
                    openUrl(url);
                else
                    view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            // Any reported load error closes the screen. Unless a result was already set, the
            // launcher receives a cancelled result.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                try {
                    finish();
                } catch (Exception exception) {
                }
            }
        });
    }

    // To handle "Back" key press event for WebView to go back to previous screen.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the system does not also close the activity. Back
        // only closes the screen when there is no page history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
