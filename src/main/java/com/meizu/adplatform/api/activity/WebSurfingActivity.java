package com.meizu.adplatform.api.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meizu.advertise.api.AdData;
import com.meizu.advertise.api.WebHandler;

/**
 * The in-app web page an ad opens: the intent's "url", with the download bridge for its "adData".
 */
public class WebSurfingActivity extends Activity {
    private WebHandler webHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // links open in this page, not in the browser
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        // A missing "adData" extra reaches WebHandler as null.
        webHandler = new WebHandler(webView, (AdData) getIntent().getSerializableExtra("adData"));
        // Added before loadUrl, because a WebView injects a JavaScript interface only into pages
        // loaded after it is added.
        webHandler.addJavascriptInterface();
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        webHandler.onResume();
    }

    @Override
    protected void onPause() {
        // The handler pauses before the activity does, the reverse of the resume order.
        webHandler.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        webHandler.onDestroy();
        super.onDestroy();
    }
}
