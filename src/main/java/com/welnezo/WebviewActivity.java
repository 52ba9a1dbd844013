/*
 * openWebsite is the entry point: it stores the URL under EXTRA_URL, and onCreate reads the same
 * key to load the page, so the two must stay in step.
 */
package com.welnezo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page inside the app; back steps through the page history before closing.
 */
public class WebviewActivity extends BaseActivity {
    private static final String EXTRA_URL = "url";
    private WebView mWebView;

    public static void openWebsite(Context context, String url) {
        context.startActivity(new Intent(context, WebviewActivity.class).putExtra(EXTRA_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient makes link taps load inside this view rather than being handed
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void onUnifiedBackPressed() {
        // History is walked one page at a time, and the screen closes only once no earlier page is
        // left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onUnifiedBackPressed();
        }
    }
}
