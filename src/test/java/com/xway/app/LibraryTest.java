/*
 * Checks library helpers without any activity. Bumper.split keeps empty pieces, and the file hash
 * and checksum are fixed values for known bytes or null for a missing file. Against a stopped
 * server, every remote helper returns null, an empty string or a -1 callback. HttpRequest.get and
 * FileDownloader.download return false at once for a URL that cannot be used and never call back.
 * A file the server lacks is reported as 404, both by a single download and by the queued
 * downloader, and no local file is left behind.
 */
package com.xway.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Served.write;

import android.app.Application;

import gameserver.GameServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splitKeepsEveryPiece() {
        // Unlike String.split, trailing and inner empty pieces are kept: a||b| gives four pieces,
        // the last one empty.
        assertArrayEquals(new String[] {"a", "", "b", ""}, Bumper.split("a||b|", '|'));
        // An empty input still gives one empty piece, not an empty array.
        assertArrayEquals(new String[] {""}, Bumper.split("", '|'));
    }

    @Test
    public void hashAndChecksumOfTheBytesOrNull() throws Exception {
        File file = write(folder.newFile(), "abc");
        // The expected hex strings are fixed digests of the three bytes abc; for a missing file,
        // both helpers return null rather than throwing.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Bumper.fileHash(file.getPath()));
        assertEquals("352441c2", Bumper.fileChecksum(file));
        assertNull(Bumper.fileHash(file.getPath() + ".none"));
        assertNull(Bumper.fileChecksum(new File(file.getPath() + ".none")));
    }

    /**
     * Turns the error and completion callbacks into queue entries, so the test can wait for them
     * with a timeout from its own thread.
     */
    private static FileDownloader.Listener into(BlockingQueue<String> events) {
        return new FileDownloader.Listener() {
            @Override
            public void onError(int code, int detail, String message) {
                events.add("error " + code);
            }

            @Override
            public void onComplete(int code) {
                events.add("complete " + code);
            }
        };
    }

    @Test
    public void anUnreachableServerGivesNothing() throws Exception {
        GameServer server = testsupport.Served.serve(app, folder.getRoot());
        // serve points the base URL at the server and inits AppSettings; stopping the server right
        // away makes every call below hit a port that no longer answers.
        server.stop();
        assertNull(Bumper.Figure("files/a.txt", ""));
        assertNull(Bumper.RemoteCall(1026, "x"));
        assertEquals("", Bumper.Manual(2));
        BlockingQueue<String> events = new ArrayBlockingQueue<>(4);
        // The request is accepted (true), and the failure arrives later on the callback as status
        // -1 with a null body.
        assertTrue(HttpRequest.get(server.baseUrl(), (status, body) -> events.add("status " + status + " " + body)));
        assertEquals("status -1 null", events.poll(10, TimeUnit.SECONDS));
        assertTrue(FileDownloader.download(server.baseUrl() + "files/a.txt", folder.getRoot() + "/a", 0, false, into(events)));
        assertEquals("error -1", events.poll(10, TimeUnit.SECONDS));
        // A URL that cannot be used is rejected synchronously with false, and the callback never
        // runs.
        assertFalse(HttpRequest.get("no url", (status, body) -> events.add("called")));
        assertFalse(FileDownloader.download("no url", folder.getRoot() + "/a", 0, false, into(events)));
    }

    @Test
    public void aMissingFileIsReportedNotFound() throws Exception {
        // The served folder is empty, so every request for a file gets a 404.
        GameServer server = testsupport.Served.serve(app, folder.newFolder("served"));
        try {
            BlockingQueue<String> events = new ArrayBlockingQueue<>(4);
            assertTrue(FileDownloader.download(server.baseUrl() + "files/none.txt", folder.getRoot() + "/a", 0, false, into(events)));
            assertEquals("error 404", events.poll(10, TimeUnit.SECONDS));

            List<String> results = new ArrayList<>();
            FileDownloader queue = new FileDownloader(app, new FileDownloader.Listener() {
                @Override
                public void onEntryProgress(DownloadEntries.Entry item, int index, int total, int progress, int speed) {
                    results.add("progress");
                }

                @Override
                public void onEntryResult(DownloadEntries.Entry item, int index, int message) {
                    results.add(item.name + " " + message);
                }
            });
            // The queue line holds comma-separated fields; this entry names files/none.txt for
            // both the source and the target.
            queue.setQueue(new String[] {"7,files/none.txt,files/none.txt"});
            queue.start(Bumper.downloadTarget(app));
            // start runs the queue before returning; the 404 arrives as the entry's result, and no
            // progress event is reported.
            assertEquals(List.of("files/none.txt 404"), results);
            // The failed entry leaves no file in the download target.
            assertFalse(new File(app.getFilesDir(), "none.txt").exists());
        } finally {
            server.stop();
        }
    }
}
