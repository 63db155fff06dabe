/*
 * Forwards WebViewClient events to its BaseWebActivity: resource errors, request interception, and
 * page start and finish as onLoadingStateChanged(true) and onLoadingStateChanged(false). Its
 * constructor fits the factory argument of setupWebView.
 */
package com.xway.web;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Hands a page's errors, requests and loading state to its BaseWebActivity. */
public class DefaultWebClient extends WebViewClient {
    private final BaseWebActivity activity;

    public DefaultWebClient(BaseWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The platform's default error handling runs only when the activity returns false.
        if (!activity.onReceivedError(view, request, error)) {
            super.onReceivedError(view, request, error);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The WebView calls this on a background thread; a null answer lets the WebView load the
        // request itself.
        return activity.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.onLoadingStateChanged(true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.onLoadingStateChanged(false);
    }
}
