/*
 * Fetches files over HTTP and reports the transfer through Listener callbacks. download runs one
 * transfer on a new thread and ends with onComplete or onError. setQueue parses "id,name,place"
 * pairs, and start then fetches each entry on the calling thread into a .tmp file that is renamed
 * into place; it reports per entry and calls onTotals and onFinish at the end. Both paths share
 * transfer, which writes a 200 body to disk and aborts as soon as its Progress returns false.
 * setQueue must run before start.
 */
package com.xway.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Fetches one file on its own thread (download), or the queue that Bumper.Figure returned (setQueue,
 * start), reporting the transfer to a Listener.
 */
public class FileDownloader {
    /** All callbacks are optional. */
    public interface Listener {
        default void onStart() {}
        default void onFileList(ArrayList<String[]> list) {}
        default void onUpToDate() {}
        default void onTotals(int count, long totalSize) {}
        /**
         * Returning false skips the entry with no part or entry result. It is only asked for
         * entries whose place resolves to a folder.
         */
        default boolean checkEntry(DownloadEntries.Entry item, String part) { return true; }
        default void onEntryProgress(DownloadEntries.Entry item, int index, int total, int progress, int speed) {}
        default void onEntryResult(DownloadEntries.Entry item, int index, int message) {}
        default void onPartResult(int index, DownloadEntries.Entry item, DownloadParts.Part info, int message) {}
        /** type 1: the bytes of the entry whose id is link, position of length. */
        default void onBytes(int type, long link, long position, long length) {}
        default void onFinish() {}
        /** A single download's progress; a result other than 0 stops it. */
        default int onProgress(int state, long downloaded, long total, long rate) { return 0; }
        default void onError(int code, int detail, String message) {}
        default void onComplete(int code) {}
    }

    /**
     * The per-block hook inside transfer: true continues, false aborts the transfer with an
     * IOException.
     */
    private interface Progress {
        boolean update(long done, long length, long rate);
    }

    private final Context context;
    private final Listener listener;
    /**
     * Cleared and refilled by setQueue; start reads it without emptying it, so start can run again
     * on the same queue.
     */
    private final ArrayList<DownloadEntries.Entry> queue = new ArrayList<>();

    public FileDownloader(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Fetches url into path on its own thread: timeout in ms (0 waits forever), append to keep what
     * path holds. Returns false where it could not start.
     */
    public static boolean download(String url, String path, int timeout, boolean append, Listener listener) {
        // Parsing here makes a malformed URL return false at once instead of failing later on the
        // thread.
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
        new Thread(() -> {
            // Starts at -1, so a failure before any response, such as a connect timeout, reports
            // -1 to onError.
            int[] status = {-1};
            try {
                transfer(url, new File(path), timeout, append, status,
                        (done, length, rate) -> listener.onProgress(1, done, length, rate) == 0);
                // transfer throws on anything but 200, so onComplete always gets 200 here.
                listener.onComplete(status[0]);
            } catch (IOException e) {
                listener.onError(status[0], 0, e.getMessage());
            }
        }).start();
        return true;
    }

    /** Each pair is "id,name,place". */
    public void setQueue(String[] pairs) {
        queue.clear();
        for (String pair : pairs) {
            String[] fields = Bumper.split(pair, ',');
            // Pairs with fewer than three fields are dropped, and extra fields are ignored. A
            // non-numeric id throws NumberFormatException out of setQueue. For example,
            // "7,maps/a.bin,files/maps/a.bin" gives id 7.
            if (fields.length >= 3) {
                queue.add(new DownloadEntries.Entry(Integer.parseInt(fields[0]), fields[1], fields[2]));
            }
        }
    }

    /** Fetches each entry's name under the URL target into its place; returns when the queue is done. */
    public void start(String target) {
        long bytes = 0;
        int total = queue.size();
        for (int index = 0; index < total; index++) {
            DownloadEntries.Entry entry = queue.get(index);
            File file = placeFile(entry.place);
            // An unknown place (file null) is not offered to checkEntry; it fails below instead.
            if (file != null && !listener.checkEntry(entry, entry.place)) {
                continue;
            }
            int[] status = {-1};
            int message;
            try {
                if (file == null) {
                    // Thrown so that an unknown place takes the same failure path as a transfer
                    // error; status is still -1, so the message is -1.
                    throw new IOException("unknown place " + entry.place);
                }
                // Writing to a sibling .tmp keeps a partial download from replacing an existing
                // file.
                File tmp = new File(file.getPath() + ".tmp");
                int entryIndex = index;
                // URLEncoder does form encoding, so "%2F" is turned back into "/" to keep folders
                // as path segments, and "+" into "%20" for spaces. For example, "maps/my file.bin"
                // becomes "maps/my%20file.bin" appended to target. bytes adds each finished
                // transfer.
                bytes += transfer(target + URLEncoder.encode(entry.name, "UTF-8").replace("%2F", "/").replace("+", "%20"), tmp, 30000, false, status,
                        (done, length, rate) -> {
                            listener.onBytes(1, entry.id, done, length);
                            // For example, 32768 of 65536 bytes gives 50. An unknown length (-1)
                            // or a length of 0 reports 100.
                            listener.onEntryProgress(entry, entryIndex, total, length > 0 ? (int) (done * 100 / length) : 100, (int) rate);
                            return true;
                        });
                // renameTo may fail while the target exists, so the old file is deleted and the
                // rename is tried once more.
                if (!tmp.renameTo(file)) {
                    file.delete();
                    if (!tmp.renameTo(file)) {
                        throw new IOException("cannot move " + tmp);
                    }
                }
                message = 0;
            } catch (IOException e) {
                // The message is 0 on success, the HTTP status for a non-200 answer, and -1 when
                // no status came. A failure after a 200 (stopped, read error, failed move) also
                // gives -1, so it is never reported as 200.
                message = status[0] == 200 ? -1 : status[0];
            }
            // The Part carries the entry's own id. onPartResult always comes before onEntryResult.
            listener.onPartResult(index, entry, new DownloadParts.Part(entry.id), message);
            listener.onEntryResult(entry, index, message);
        }
        // count is the whole queue size, skipped and failed entries included.
        listener.onTotals(total, bytes);
        listener.onFinish();
    }

    /** "files/..." is under the files folder, "external/..." under the external files folder. */
    private File placeFile(String place) {
        // A place without a slash gives an empty root and so null. Otherwise the text after the
        // first slash is the path under the root; for example, "external/m/b.bin" maps to m/b.bin
        // under getExternalFilesDir, which may itself be null and then also gives null.
        int slash = place.indexOf('/');
        String root = slash < 0 ? "" : place.substring(0, slash);
        File dir = root.equals("files") ? context.getFilesDir()
                : root.equals("external") ? context.getExternalFilesDir(null) : null;
        return dir == null ? null : new File(dir, place.substring(slash + 1));
    }

    /** Copies a 200 answer's body into file, telling progress of every block and of the end. */
    private static long transfer(String url, File file, int timeout, boolean append, int[] status, Progress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // getResponseCode sends the request. status is stored before the check so that callers
            // can report a non-200 code.
            status[0] = connection.getResponseCode();
            if (status[0] != 200) {
                throw new IOException("HTTP " + status[0]);
            }
            // This is -1 when the answer has no Content-Length.
            long length = connection.getContentLengthLong();
            long done = 0;
            long started = System.nanoTime();
            File parent = file.getParentFile();
            // Creates the folders a place such as files/save/a.txt needs. A failure shows up when
            // FileOutputStream opens the file.
            if (parent != null) {
                parent.mkdirs();
            }
            // With append true the existing bytes stay and the body is added after them; with
            // false the file is truncated.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (!progress.update(done, length, rate(done, started))) {
                        throw new IOException("stopped");
                    }
                }
            }
            // Passing done as both values lets listeners reach 100% even when the length was
            // unknown. This call's return value is ignored.
            progress.update(done, done, rate(done, started));
            return done;
        } finally {
            connection.disconnect();
        }
    }

    /** Bytes per second since started (System.nanoTime). */
    private static long rate(long bytes, long started) {
        // The nanosecond clock gives the 1e9 factor, and max(1, ...) avoids dividing by zero. For
        // example, 1,048,576 bytes in 500,000,000 ns gives 2,097,152 bytes per second.
        return bytes * 1000000000L / Math.max(1, System.nanoTime() - started);
    }
}
