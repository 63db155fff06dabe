package com.xway.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblania.app.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.zip.CRC32;

/**
 * The game's shared helpers: text and file checks, the update flag, and the calls to the game server at
 * AppSettings' base URL (handlers/bumper), each carrying the active code and the session.
 */
public class Bumper {
    public interface CheckCallback {
        void onResult(int result);
    }

    private static final String DATA_FILE = "data.pak";
    private static final String DATA_UPDATE = "data_update";
    /**
     * Volatile: these are set on one thread and read by request threads.
     */
    private static volatile String activeCode = "";
    private static volatile String session = "";

    /** Splits at every separator, keeping empty pieces. */
    public static String[] split(String text, char separator) {
        // Unlike String.split, this uses no regex and keeps trailing empty pieces: "a,,b," gives
        // "a", "", "b", "". Text with no separator gives one piece.
        ArrayList<String> pieces = new ArrayList<>();
        int start = 0;
        for (int at = text.indexOf(separator); at >= 0; at = text.indexOf(separator, start)) {
            pieces.add(text.substring(start, at));
            start = at + 1;
        }
        pieces.add(text.substring(start));
        return pieces.toArray(new String[0]);
    }

    /** Lowercase hex MD5 of the file's bytes, or null. */
    public static String fileHash(String path) {
        // Any failure gives null, including a missing file. Each byte becomes two digits, so 0x0a
        // gives "0a" and the result is always 32 characters.
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Hex CRC32 of the file's bytes, or null. */
    public static String fileChecksum(File file) {
        try (InputStream in = new FileInputStream(file)) {
            CRC32 crc = new CRC32();
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                crc.update(buffer, 0, n);
            }
            // Padded to eight digits: a CRC of 0x1f gives "0000001f".
            return String.format("%08x", crc.getValue());
        } catch (Exception e) {
            return null;
        }
    }

    /** The one data file (type 2). */
    public static String dataFilePath(Context context) {
        return new File(context.getFilesDir(), DATA_FILE).getAbsolutePath();
    }

    public static String getStoragePath(Context context) {
        return dataFilePath(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("bumper", Context.MODE_PRIVATE);
    }

    public static void markDataUpdate(Context context) {
        // commit writes synchronously, so the flag is stored before the caller goes on.
        prefs(context).edit().putBoolean(DATA_UPDATE, true).commit();
    }

    public static void markUpToDate(Context context) {
        prefs(context).edit().putBoolean(DATA_UPDATE, false).commit();
    }

    /** False while a data-file update is marked. */
    public static boolean canUpdate(Context context) {
        // True when the flag was never set.
        return !prefs(context).getBoolean(DATA_UPDATE, false);
    }

    /** Where FileDownloader.start fetches the queue's files from. */
    public static String downloadTarget(Context context) {
        // Ends with "/", so entry names append directly. It is null before AppSettings.init.
        return baseUrl();
    }

    public static void SetActiveCode(String code) {
        activeCode = code;
    }

    public static void setSession(String value) {
        session = value;
    }

    /** The download queue for the '|'-joined names, base64 of the deflated "id,name,place|..."; null without an answer. */
    public static String Figure(String files, String progress) {
        return ask("action=figure&files=" + encode(files) + "&progress=" + encode(progress));
    }

    public static String RemoteCall(int id, String argument) {
        return ask("action=call&id=" + id + "&arg=" + encode(argument));
    }

    /** The manual page, or "" without an answer. */
    public static String Manual(int id) {
        String page = ask("action=manual&id=" + id);
        return page == null ? "" : page;
    }

    /** Asks for the target off the UI thread: 0 or more when the server answered, -1 when not. */
    public static void runCheck(Context context, String target, CheckCallback callback) {
        // The callback runs on this worker thread, not the UI thread.
        new Thread(() -> {
            String answer = ask("action=check&target=" + encode(target));
            int result = -1;
            if (answer != null) {
                try {
                    // Only a missing answer gives -1. "-5" gives 0, " 3\n" gives 3, and a
                    // non-number gives 0.
                    result = Math.max(0, Integer.parseInt(answer.trim()));
                } catch (NumberFormatException e) {
                    result = 0;
                }
            }
            callback.onResult(result);
        }).start();
    }

    private static String baseUrl() {
        String url = AppSettings.getBaseUrl();
        return url == null || url.endsWith("/") ? url : url + "/";
    }

    private static String ask(String query) {
        String url = baseUrl();
        if (url == null) {
            return null;
        }
        // Every query carries the code and the session. It connects within 8 s and reads within 60
        // s, and any status other than 200 gives null.
        return HttpRequest.fetch(url + "handlers/bumper?" + query + "&code=" + encode(activeCode)
                + "&session=" + encode(session), 8000, 60000, new int[1]);
    }

    private static String encode(String value) {
        try {
            // null is sent as an empty value. This is form encoding, so a space becomes "+". UTF-8
            // is always supported.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
