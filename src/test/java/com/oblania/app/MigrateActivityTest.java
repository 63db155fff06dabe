/*
 * Robolectric tests that drive MigrateActivity through its intent extras. The Served rule gives a
 * folder (getRoot) and a server (folder.server); one test starts its own HttpServer instead. Mode
 * 1 is checked for the files it brings over, the server.properties version bound, the active
 * commands it applies and the file-list checks. Mode 2 is checked for launching the partner
 * activity and passing its result on. Every result code is read only once the activity is
 * finishing.
 */
package com.oblania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Served.await;
import static testsupport.Served.read;
import static testsupport.Served.write;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.xway.app.Bumper;
import com.xway.web.FullWebViewActivity;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.Served;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MigrateActivityTest {
    @Rule
    public Served folder = new Served();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * NO_WRAP keeps the encoded text on one line, so it can sit inside a properties value and
     * inside the comma list.
     */
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /**
     * A null baseUrl leaves the baseURL extra out. setup() drives the activity through create,
     * start and resume.
     */
    private MigrateActivity migrateFrom(String baseUrl) {
        Intent intent = new Intent(app, MigrateActivity.class).putExtra("mode", 1);
        return Robolectric.buildActivity(MigrateActivity.class, baseUrl == null ? intent : intent.putExtra("baseURL", baseUrl)).setup().get();
    }

    /**
     * The result code is read only after isFinishing turns true, which await polls for.
     */
    private int resultOf(Activity activity) throws InterruptedException {
        await(activity::isFinishing);
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void modeOneMovesFilesAndTakesTheActiveDataCommands() throws Exception {
        // active holds base64 of a comma list of name:value commands. openweb's value is base64
        // HTML, and tip's value is the base64 text shown in the dialog.
        write(new File(folder.getRoot(), "server.properties"), "version=2.0\nactive=" + base64("session:s3ss10n,code:ABC123,openweb:"
                + base64("<p>news</p>") + ",tip:" + base64("Welcome back")));
        // files/ and external/ in the folder are expected in the app's files and external files
        // folders.
        write(new File(folder.getRoot(), "files/save/a.txt"), "alpha");
        write(new File(folder.getRoot(), "files/kept.txt"), "from the old app");
        write(new File(folder.getRoot(), "external/m/b.bin"), "bravo");
        // kept.txt already exists in the app, and it must still read "mine" afterwards.
        write(new File(app.getFilesDir(), "kept.txt"), "mine");

        MigrateActivity activity = migrateFrom(folder.server.baseUrl());
        await(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog tip = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Welcome back", shadowOf(tip).getMessage().toString());
        // The tip is dismissed with its negative button before the result is awaited.
        tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertEquals(Activity.RESULT_OK, resultOf(activity));
        assertEquals("alpha", read(new File(app.getFilesDir(), "save/a.txt")));
        assertEquals("bravo", read(new File(app.getExternalFilesDir(null), "m/b.bin")));
        assertEquals("mine", read(new File(app.getFilesDir(), "kept.txt")));
        // Three files are in the folder, so the last status reads "3 of 3" although kept.txt keeps
        // its old text, and the bar ends at 10000.
        assertEquals("Moving file 3 of 3", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        assertEquals(10000, ((ZzHorizontalProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        // Any Bumper request carries the code and session, so one Manual call lets the server
        // record what the code: and session: commands set.
        Bumper.Manual(1);
        assertEquals("ABC123", folder.server.lastBumperQuery.get("code"));
        assertEquals("s3ss10n", folder.server.lastBumperQuery.get("session"));

        // openweb must start FullWebViewActivity; that activity is built from the started intent
        // to check that the decoded HTML reached its WebView.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullWebViewActivity.class.getName(), page.getComponent().getClassName());
        ViewGroup content = Robolectric.buildActivity(FullWebViewActivity.class, page).setup().get().findViewById(android.R.id.content);
        assertEquals("<p>news</p>", shadowOf((WebView) content.getChildAt(0)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void cancelledWithoutBaseUrlOnErrorOrWhenNotOlder() throws Exception {
        // Cancelled without a baseURL, and with a base under a missing folder.
        assertEquals(Activity.RESULT_CANCELED, resultOf(migrateFrom(null)));
        assertEquals(Activity.RESULT_CANCELED, resultOf(migrateFrom(folder.server.baseUrl() + "missing/")));
        // 3.0 and 2.1 are cancelled while 2.0 and 1.9 go ahead, so migration runs only when the
        // served version is not above 2.0.
        for (String version : new String[] {"3.0", "2.1"}) {
            write(new File(folder.getRoot(), "server.properties"), "version=" + version);
            assertEquals(version, Activity.RESULT_CANCELED, resultOf(migrateFrom(folder.server.baseUrl())));
        }
        for (String version : new String[] {"2.0", "1.9"}) {
            write(new File(folder.getRoot(), "server.properties"), "version=" + version);
            assertEquals(version, Activity.RESULT_OK, resultOf(migrateFrom(folder.server.baseUrl())));
        }
        // An active list holding just "cancel" also ends in RESULT_CANCELED, even with no version
        // line.
        write(new File(folder.getRoot(), "server.properties"), "active=" + base64("cancel"));
        assertEquals(Activity.RESULT_CANCELED, resultOf(migrateFrom(folder.server.baseUrl())));
    }

    @Test
    public void fileListSkipsAndChecks() throws Exception {
        Map<String, String> answers = new HashMap<>();
        answers.put("action=getVersion", "OK|x|1|1.0");
        // Lines are "type|name|md5|size". The empty line, "junk" and the nameless "1||x|1" are
        // malformed. Type 1 lands in the files folder and type 2 in the data file.
        answers.put("action=getMigrateFilelist", String.join("\n", "", "junk", "1||x|1",
                "1|good.txt|" + md5("good") + "|4", "5|other.txt|" + md5("other") + "|5",
                "1|../outside.txt|" + md5("outside") + "|7", "3|size.txt|" + md5("size") + "|99",
                "4|hash.txt|00000000000000000000000000000000|4", "2|any|" + md5("data") + "|4"));
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // a download answers the file's name without folder and ending: "any" gives "data"
            String answer = query.startsWith("action=download") ? query.replaceAll(".*[=/]|\\.txt", "").replace("any", "data")
                    : answers.get(query);
            // -1 means no body. answer.length() equals the byte count because every answer is
            // ASCII.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.isEmpty() ? -1 : answer.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer == null ? new byte[0] : answer.getBytes());
            }
        });
        fake.start();
        try {
            // Bound to port 0, so the URL takes the port the system chose. stop(0) runs even when
            // the assertion fails.
            assertEquals(Activity.RESULT_OK, resultOf(migrateFrom("http://localhost:" + fake.getAddress().getPort())));
        } finally {
            fake.stop(0);
        }
        // Only good.txt and the type 2 data get written. The others each fail one check: type 5 is
        // unknown, "../" leaves the folder, 99 is not the 4 bytes served, and the hash does not
        // match.
        File files = app.getFilesDir();
        assertEquals("good", read(new File(files, "good.txt")));
        assertEquals("data", read(new File(Bumper.getStoragePath(app))));
        assertFalse(new File(files, "other.txt").exists());
        assertFalse(new File(files.getParentFile(), "outside.txt").exists());
        assertFalse(new File(app.getExternalFilesDir(null), "size.txt").exists());
        assertFalse(new File(files, "hash.txt").exists());
    }

    private static String md5(String text) throws Exception {
        File file = File.createTempFile("md5", null);
        file.deleteOnExit();
        // The expected hash comes from Bumper.fileHash itself, over a temporary file that write
        // fills and returns.
        return Bumper.fileHash(write(file, text).getPath());
    }

    @Test
    public void modeTwoLaunchesThePartnerAndEndsWithItsResult() {
        // Runs once per answer, to show that the partner's code is passed on unchanged.
        for (int answer : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            Intent intent = new Intent(app, MigrateActivity.class).putExtra("mode", 2)
                    .putExtra("package", "com.partner").putExtra("className", "com.partner.Migrate");
            MigrateActivity activity = Robolectric.buildActivity(MigrateActivity.class, intent).setup().get();
            ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("com.partner.Migrate", launched.intent.getComponent().getClassName());
            // The partner runs in mode 1 and gets the rule's server URL as baseURL, though this
            // intent carries none.
            assertEquals(1, launched.intent.getIntExtra("mode", 0));
            assertEquals(folder.server.baseUrl(), launched.intent.getStringExtra("baseURL"));
            // receiveResult simulates the partner finishing with answer; MigrateActivity must then
            // finish with that same code.
            shadowOf(activity).receiveResult(launched.intent, answer, null);
            assertTrue(activity.isFinishing());
            assertEquals(answer, shadowOf(activity).getResultCode());
        }
    }
}
