/*
 * Shows a web page with a message line and open, check, close and extra buttons. onCreate loads
 * the "body" extra if present, and otherwise the web view's home content with the "type" extra
 * applied. The open button shows home content at once while a background thread fetches
 * Bumper.Manual(2) and then loads it on the UI thread. The check button runs Bumper.runCheck and
 * restores itself when the callback arrives. Load errors and request interception are passed to
 * the static webResourceHandler when one is set.
 */
package com.oblania.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.xway.app.Bumper;
import com.xway.app.LibStrings;
import com.xway.web.BaseWebActivity;
import com.xway.web.DefaultWebClient;

import res.app.values.AppDrawables;
import res.app.values.AppIds;
import res.app.values.AppLayouts;
import res.app.values.AppStrings;

public class WebViewActivity extends BaseWebActivity implements View.OnClickListener {
    /**
     * Static, so every instance shares it; null means default handling.
     */
    public static BaseWebActivity.WebResourceHandler webResourceHandler = null;
    private TextView messageText;
    private Button openButton;
    private Button checkButton;

    /**
     * Re-enables the open button that onClick disabled, then shows the fetched body.
     */
    private void loadBodyOnUi(String manualBody) {
        openButton.setEnabled(true);
        this.webView.load(this, manualBody, null);
    }

    private void fetchManualContent() {
        String body = Bumper.Manual(2);
        this.runOnUiThread(() -> loadBodyOnUi(body));
    }

    /**
     * The button is restored for every result, but the alert appears only for a negative one.
     */
    private void showFailureAlert(int result) {
        checkButton.setText(LibStrings.check);
        checkButton.setEnabled(true);
        if (result < 0) {
            new AlertDialog.Builder(this).setCancelable(false).setTitle(this.getString(LibStrings.check_failed_title)).setIcon(AppDrawables.app_icon).setMessage(this.getString(LibStrings.check_failed_message)).setPositiveButton(this.getString(LibStrings.ok), (dialog, which) -> {
            }).create().show();
        }
    }

    private void showResultOnUi(int result) {
        this.runOnUiThread(() -> showFailureAlert(result));
    }

    private void setMessageOnUi(String message) {
        messageText.setText(message);
    }

    @Override
    protected void onLoadingStateChanged(boolean first) {
    }

    @Override
    public void onMessage(final String message) {
        this.runOnUiThread(() -> setMessageOnUi(message));
    }

    @Override
    public boolean onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        // Read once into a local so the null check and the call use the same handler even if the
        // field changes in between.
        BaseWebActivity.WebResourceHandler handler = webResourceHandler;
        if (handler != null) {
            return handler.onError(webView, request, error);
        }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        BaseWebActivity.WebResourceHandler handler = webResourceHandler;
        if (handler != null) {
            return handler.intercept(webView, request);
        }
        // Returning null lets the WebView load the request normally.
        return null;
    }

    /**
     * Joins base and filename with exactly one slash: base "a" or "a/" with "b" or "/b" always
     * gives "a/b".
     */
    @Override
    public String resolveUrl(String filename) {
        String baseUrl = AppSettings.getBaseUrl();
        if (!baseUrl.endsWith("/") && !filename.startsWith("/")) {
            return baseUrl + "/" + filename;
        }
        if (baseUrl.endsWith("/") && filename.startsWith("/")) {
            return baseUrl + filename.substring(1);
        }
        return baseUrl + filename;
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppIds.close_button) {
            finish();
        } else if (id == AppIds.extra_button) {
            finish();
        } else if (id == AppIds.open_button) {
            openButton.setEnabled(false);
            // The manual content is fetched off the UI thread, and home content is shown until it
            // arrives.
            new Thread(() -> fetchManualContent()).start();
            this.webView.load(this, this.webView.getHomeContent(this), null);
        } else if (id == AppIds.check_button) {
            checkButton.setEnabled(false);
            checkButton.setText(LibStrings.checking);
            Bumper.runCheck(this, this.getString(AppStrings.check_target), result -> showResultOnUi(result));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialized first because resolveUrl reads the base URL from AppSettings.
        AppSettings.init(this);
        this.setContentView(AppLayouts.activity_web_view);
        this.findViewById(AppIds.close_button).setOnClickListener(this);
        Button extraButton = this.findViewById(AppIds.extra_button);
        extraButton.setOnClickListener(this);
        extraButton.setVisibility(View.VISIBLE);
        this.messageText = this.findViewById(AppIds.message_text);
        this.webView = this.findViewById(AppIds.web_view);
        this.openButton = this.findViewById(AppIds.open_button);
        this.openButton.setOnClickListener(this);
        this.checkButton = this.findViewById(AppIds.check_button);
        this.checkButton.setOnClickListener(this);
        this.openButton.setVisibility(View.VISIBLE);
        this.checkButton.setVisibility(View.VISIBLE);
        this.setupWebView(DefaultWebClient::new);
        Intent intent = this.getIntent();
        String body = intent.getStringExtra("body");
        if (body != null && !body.isEmpty()) {
            this.webView.load(this, body, "");
        } else {
            this.webView.load(this, this.webView.getHomeContent(this), null);
            int type = intent.getIntExtra("type", 0);
            // The type is applied only when home content is shown, not for a supplied body.
            this.webView.applyType(this, type);
        }
        int port = intent.getIntExtra("port", 0);
        // A "port" extra of 1 locks the screen to portrait, following the sensor between normal
        // and upside-down portrait.
        if (port == 1) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }
}
