package com.xway.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/** GET requests that run on their own thread and call back with the status and the body. */
public class HttpRequest {
    public interface Callback {
        void onResponse(int statusCode, String response);
    }

    public static boolean get(String url, Callback callback) {
        // Connects within 8 s and reads within 30 s.
        return getWithTimeout(url, 8000, 30000, callback);
    }

    /** Returns false where the request could not start; the callback gets -1 where no answer came. */
    public static boolean getWithTimeout(String url, int connectTimeout, int readTimeout, Callback callback) {
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
        // The callback runs on this worker thread. The body is null for any status other than 200.
        new Thread(() -> {
            int[] status = {-1};
            String body = fetch(url, connectTimeout, readTimeout, status);
            callback.onResponse(status[0], body);
        }).start();
        return true;
    }

    /** Runs a GET on this thread: status[0] gets the status (-1 without an answer); returns the body of a 200, else null. */
    static String fetch(String url, int connectTimeout, int readTimeout, int[] status) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Once an answer arrives, its status is stored even when it is not 200. When no answer
            // comes, status[0] keeps the value the caller set.
            status[0] = connection.getResponseCode();
            if (status[0] != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the answer declares.
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
