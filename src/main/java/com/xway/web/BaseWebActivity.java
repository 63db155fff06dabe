package com.xway.web;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.function.Function;

/** An activity around a PowerWebView: the page's progress, loading state, errors and messages come to its hooks. */
public abstract class BaseWebActivity extends AppCompatActivity {
    /** Takes a page's errors and requests in place of the activity. */
    public interface WebResourceHandler {
        boolean onError(WebView webView, WebResourceRequest request, WebResourceError error);

        WebResourceResponse intercept(WebView webView, WebResourceRequest request);
    }

    protected PowerWebView webView;

    /** A page sends a message with bridge.postMessage(text). */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    protected void setupWebView(Function<BaseWebActivity, WebViewClient> clientFactory) {
        // webView must be assigned before this call. The factory gets this activity, for example
        // DefaultWebClient::new, and JavaScript is on for every page loaded.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(clientFactory.apply(this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                BaseWebActivity.this.onProgressChanged(view, progress);
            }
        });
        // JavascriptInterface methods are called on a WebView thread, not the UI thread. onMessage
        // must switch threads before touching views.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String message) {
                onMessage(message);
            }
        }, "bridge");
    }

    /** true when a page starts loading, false when it has finished. */
    protected abstract void onLoadingStateChanged(boolean first);

    public abstract void onMessage(String message);

    /**
     * Return true once handled. false lets DefaultWebClient run WebViewClient's default handling.
     */
    public abstract boolean onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error);

    /**
     * Called off the UI thread. Returning null lets the WebView load the request itself.
     */
    public abstract WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request);

    /** The URL of filename on the game server; a page's base. */
    public abstract String resolveUrl(String filename);

    /**
     * progress runs from 0 to 100.
     */
    public abstract void onProgressChanged(WebView webView, int progress);
}
