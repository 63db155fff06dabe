package com.oblania.app;

import android.content.Context;

import res.app.values.AppStrings;

/** The game server's base URL: the base_url string, unless the "settings" preferences hold another. */
public class AppSettings {
    private static String baseUrl;

    /**
     * Call this before any server request: until then getBaseUrl returns null, and Bumper's
     * requests answer null.
     */
    public static void init(Context context) {
        baseUrl = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("base_url", context.getString(AppStrings.base_url));
    }

    public static String getBaseUrl() {
        return baseUrl;
    }
}
