package com.xway.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** A WebView that shows html with a base on the game server, and the home page that ships in assets/. */
public class PowerWebView extends WebView {
    public PowerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows html; with no base given, the activity's resolveUrl("") is the base. */
    public void load(Context context, String html, String base) {
        if (base == null) {
            // With no base given, context must be a BaseWebActivity, or the cast throws
            // ClassCastException.
            base = ((BaseWebActivity) context).resolveUrl("");
        }
        loadDataWithBaseURL(base, html, "text/html", "UTF-8", null);
    }

    public String getHomeContent(Context context) {
        // An unreadable asset gives an empty home page.
        try (InputStream in = context.getAssets().open("home.html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** Shows the home page with the screen's type as its body's class, "type-N". */
    public void applyType(Context context, int type) {
        // Only a bare "<body>" gains the class. Type 3 gives <body class="type-3">, and a body tag
        // with attributes is left as it is.
        load(context, getHomeContent(context).replace("<body>", "<body class=\"type-" + type + "\">"), null);
    }
}
