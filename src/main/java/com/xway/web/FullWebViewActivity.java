package com.xway.web;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the page in the extra "body", full screen (the manifest gives it a full-screen theme). */
public class FullWebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String body = getIntent().getStringExtra("body");
        // A missing extra shows an empty page instead of failing. This WebView never enables
        // JavaScript.
        webView.loadDataWithBaseURL(null, body == null ? "" : body, "text/html", "UTF-8", null);
    }
}
