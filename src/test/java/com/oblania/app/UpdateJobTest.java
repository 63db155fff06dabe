/*
 * Checks the update flow under Robolectric. Each test lays out files in the served folder and
 * writes a deflated version.dat listing them into the app's files directory. It then runs
 * MainActivity, DownloadService or UpdateManager and checks the result number, the local files and
 * the notification text. Every version line carries the served copy's checksum, hash and size, so
 * the app compares its local files against those values. Runs through MainActivity report their
 * result only as the first MainActivity log entry, which is why the log is cleared before each
 * run.
 */
package com.oblania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Served.await;
import static testsupport.Served.read;
import static testsupport.Served.write;
import static testsupport.Served.writeDeflated;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.xway.app.Bumper;
import com.xway.app.DownloadEntries;
import com.xway.app.FileDownloader;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import testsupport.Served;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    @Rule
    public Served folder = new Served();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * In the assertions, the last column of each version line resolves under one of these two
     * roots: a b.txt and data.pak under files, and m/b.bin, c.bin and d.bin under external.
     */
    private final File files = app.getFilesDir();
    private final File external = app.getExternalFilesDir(null);

    /** A version.dat line for a file of the served folder, type|crc|md5|name|size|path. */
    private String line(int type, String name, String path) {
        // The digests and size come from the served copy, not the local one; line(1, "files/a
        // b.txt", "a b.txt") after writing alpha gives 1|crc|md5|files/a b.txt|5|a b.txt.
        File served = new File(folder.getRoot(), name);
        return type + "|" + Bumper.fileChecksum(served) + "|" + Bumper.fileHash(served.getPath()) + "|" + name + "|"
                + served.length() + "|" + path + "\n";
    }

    private String runMain() throws InterruptedException {
        // Clearing first makes get(0) this run's message; the result is logged asynchronously, so
        // await idles the main looper until it appears.
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> !ShadowLog.getLogsForTag("MainActivity").isEmpty());
        return ShadowLog.getLogsForTag("MainActivity").get(0).msg;
    }

    private Notification notification() {
        // Reads the notification posted under id 65536 at the moment of the call, so each call
        // sees the latest text.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(65536);
    }

    @Test
    public void mainActivityFetchesChangedFilesThenIsUpToDate() throws Exception {
        write(new File(folder.getRoot(), "files/a b.txt"), "alpha");
        write(new File(folder.getRoot(), "external/m/b.bin"), "bravo-bravo");
        write(new File(folder.getRoot(), "external/c.bin"), "charlie");
        // Locally m/b.bin is stale (3 bytes against 11 served), c.bin matches and a b.txt is
        // absent, so two of the three entries need fetching.
        write(new File(external, "m/b.bin"), "old");
        write(new File(external, "c.bin"), "charlie");
        writeDeflated(new File(files, "version.dat"), line(1, "files/a b.txt", "a b.txt")
                + line(9, "external/m/b.bin", "m/b.bin") + line(11, "external/c.bin", "c.bin"));
        // Starting the service first posts the notification with its initial text before
        // MainActivity runs.
        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        assertEquals("Downloading update…", notification().extras.getString(Notification.EXTRA_TEXT));

        String result = runMain();
        System.out.println("Notification: " + notification().extras.getString(Notification.EXTRA_TEXT) + " ("
                + notification().extras.getString(Notification.EXTRA_INFO_TEXT) + "); " + result);
        assertEquals("update result 4", result);
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("alpha", read(new File(files, "a b.txt")));
        assertEquals("bravo-bravo", read(new File(external, "m/b.bin")));
        assertEquals("Download complete", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Downloading 100.0 percent", notification().extras.getString(Notification.EXTRA_INFO_TEXT));
        // A second run, with the files now matching, logs 5 instead of 4.
        assertEquals("update result 5", runMain());
    }

    @Test
    public void noVersionFileGivesMinus25() throws Exception {
        // With no version.dat in the files directory, the run logs -25.
        assertEquals("update result -25", runMain());
    }

    @Test
    public void changedDataFileAsksOnceThenResumes() throws Exception {
        write(new File(folder.getRoot(), "files/data.pak"), "new data");
        write(new File(files, "data.pak"), "old data");
        writeDeflated(new File(files, "version.dat"), line(2, "files/data.pak", ""));

        // Both copies of data.pak are 8 bytes but differ in content; the run stops with 7 and a
        // dialog whose message cites 8 bytes.
        assertEquals("update result 7", runMain());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(" 8 bytes"));
        ShadowLog.clear();
        // Confirming resumes the update without a new activity, and the resumed run logs its own
        // result, hence the cleared log and the second await.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !ShadowLog.getLogsForTag("MainActivity").isEmpty());
        assertEquals("update result 5", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
        assertEquals("new data", read(new File(files, "data.pak")));
        // A fresh run after the replacement logs 5 without asking again.
        assertEquals("update result 5", runMain());
    }

    @Test
    public void downloadNotificationShowsProgressAndOpensMainActivity() throws Exception {
        DownloadService service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
        // 50 of 200 gives 50 / 200 × 100 = 25.0 percent.
        service.updateProgress(200, 50);
        assertEquals("Downloading 25.0 percent", notification().extras.getString(Notification.EXTRA_TEXT));
        service.showDownloadComplete();
        assertEquals("Download complete", notification().extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void fullCheckComparesContentAndUserDataIsSkipped() throws Exception {
        write(new File(folder.getRoot(), "external/d.bin"), "delta");
        write(new File(folder.getRoot(), "external/UserData/u.txt"), "user");
        // DELTA and delta share a 5-byte size, while u.txt differs only in content (user against
        // mine, 4 bytes each).
        write(new File(external, "d.bin"), "DELTA");
        write(new File(external, "UserData/u.txt"), "mine");
        writeDeflated(new File(files, "version.dat"), line(9, "external/d.bin", "d.bin")
                + line(11, "external/UserData/u.txt", "UserData/u.txt"));
        // No activity runs here to init AppSettings, so the test does it; the empty listener keeps
        // every default callback.
        AppSettings.init(app);
        FileDownloader.Listener quiet = new FileDownloader.Listener() {};
        assertEquals(5, new UpdateManager().startUpdate(app, quiet)); // light check: same sizes pass

        // An empty maycrash file makes the next update compare content, so d.bin is fetched and
        // the result becomes 4.
        write(new File(files, "maycrash"), "");
        assertEquals(4, new UpdateManager().startUpdate(app, quiet));
        assertEquals("delta", read(new File(external, "d.bin")));
        // The UserData entry keeps its local copy despite the different content.
        assertEquals("mine", read(new File(external, "UserData/u.txt")));
    }

    @Test
    public void entriesThatKeepFailingEndAfterThirtyRounds() throws Exception {
        write(new File(folder.getRoot(), "other/x.bin"), "xray");
        writeDeflated(new File(files, "version.dat"), line(1, "other/x.bin", "x.bin"));
        List<Integer> results = new ArrayList<>();
        AppSettings.init(app);
        int result = new UpdateManager().startUpdate(app, new FileDownloader.Listener() {
            @Override
            public void onEntryResult(DownloadEntries.Entry item, int index, int message) {
                results.add(message);
            }
        });
        // The run ends with -11 once the single entry's result has been reported 30 times, and the
        // last query sent to the server carries the recorded progress text.
        assertEquals(-11, result);
        assertEquals(30, results.size());
        assertTrue(folder.server.lastBumperQuery.get("progress").contains("1$30$-1"));
    }
}
