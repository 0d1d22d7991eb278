/*
 * Shows a single web page whose address comes from the "url" extra, and closes at once when that
 * extra is missing or empty. Links clicked inside stay in this WebView, except for two paths under
 * the configured app address. The "mobile-close" path ends the screen with RESULT_OK and an
 * OperationSuccessful flag, and the "terms-and-conditions" path opens in a new instance of this
 * activity. A progress bar shows while a page loads, a load error closes the screen, and the back
 * key walks the page history before leaving.
 */
package com.syvemex.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvemex.common.R;
import com.syvemex.common.account.Configuration;

public class WebViewActivity extends Activity {

    private WebView webView;
    private TextView closeButton;
    private boolean isLoaded = false;
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.r);

        closeButton = findViewById(R.id.I2);
        webView = findViewById(R.id.T3);
        progressBar = findViewById(R.id.c2);

        webView.setWebViewClient(new MyBrowser());
        webView.getSettings().setJavaScriptEnabled(true);

        final Bundle bundle = getIntent().getExtras();

        // Without a url the screen closes at once.
        String url = bundle!= null ? bundle.getString("url") : "";

        // A missing "url" key gives null rather than an empty string, hence both checks.
        if(url == null || url.isEmpty()) {
            finish();
            return;
        }

        // The cache is cleared on every open, so each page is fetched fresh.
        webView.clearCache(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url);

        Configuration configuration = Configuration.getInstance(this);

        closeButton.setOnClickListener(this::onCloseClicked);
        // Page start and page finish toggle the progress bar; the url hook below routes the
        // special links.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any error reported through this callback closes the screen, returning the user
                // to the caller instead of leaving them on a failed page.
                super.onReceivedError(view, errorCode, description, failingUrl);

                try{
                    finish();
                } catch (Exception ex) {

                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link to the mobile-close path sets RESULT_OK with "OperationSuccessful" and
                // finishes.
                if (configuration.getAppUri() != null && url.contains(configuration.getAppUri().toString() + "mobile-close")) {
                    Intent i = new Intent();
                    i.putExtra("OperationSuccessful", true);
                    setResult(Activity.RESULT_OK, i);

                    finish();
                    return true;
                }

                // Terms links open in a new WebViewActivity stacked on this one, so closing that
                // one returns to the current page.
                if (configuration.getAppUri() != null && url.contains(configuration.getAppUri().toString() + "terms-and-conditions")) {
                    openInNewWebView(url);
                    return true;
                }

                // Every other link loads in this same WebView, and returning true tells the
                // WebView the app has handled the navigation.
                view.loadUrl(url);
                return true;
            }
        });
    }

    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    private void onCloseClicked(View view) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key-down: it steps back in page history when possible, otherwise it
        // closes. Returning true stops the default back handling, so the caller gets no RESULT_OK
        // on this path.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }

                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    private void openInNewWebView(String url) {
        Intent i = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        i.putExtras(bundle);
        startActivity(i);
    }
}
