/*
 * Migrates data from a server into this app through a chain of HTTP callbacks. In mode 1,
 * startVersionCheck asks the migrator endpoint for its version, and handleVersionResponse
 * continues only when this app's version is newer. handleActiveDataResponse then runs a list of
 * server commands, and handleFileListResponse passes the file list to downloadFileAt, which
 * fetches one entry at a time and checks its size and checksum before renaming it into place. Mode
 * 2 forwards the intent to another activity and relays its result. Each path ends in finishOk or
 * finishCancelled, which set the result and close.
 */
package com.oblania.app;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.xway.app.ActivityLauncher;
import com.xway.app.Bumper;
import com.xway.app.FileDownloader;
import com.xway.app.HttpRequest;
import com.xway.app.LibStrings;
import com.xway.web.FullWebViewActivity;

import res.app.values.AppDrawables;
import res.app.values.AppIds;
import res.app.values.AppLayouts;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MigrateActivity extends AppCompatActivity {
    /**
     * Registered at construction; launchMigrator uses it so the forwarded activity's result
     * reaches handleMigratorResult.
     */
    protected final ActivityLauncher<Intent, ActivityResult> activityLauncher = ActivityLauncher.register(this);
    private TextView statusText;
    /**
     * Scaled to 0–10000 in onCreate, so progress values here are hundredths of a percent.
     */
    private ZzHorizontalProgressBar progressBar;

    /**
     * Runs in the HTTP callback and splits the list on newlines there. Downloading starts on the
     * UI thread because downloadFileAt updates statusText and progressBar.
     */
    private void handleFileListResponse(final String baseUrl, int statusCode, String response) {
        if (statusCode != 200) {
            this.finishCancelled();
            return;
        }
        try {
            String[] filelist = Bumper.split(response, '\n');
            this.runOnUiThread(() -> downloadFiles(baseUrl, filelist));
        } catch (Exception ignored) {
            this.finishCancelled();
        }
    }

    /**
     * The latch is counted down on the OK button, on cancel, or at once if the dialog cannot be
     * built, so the waiting thread is released in every case.
     */
    private void showTipDialog(String message, final CountDownLatch latch) {
        try {
            new AlertDialog.Builder(this).setCancelable(false).setTitle(this.getString(LibStrings.tip_title)).setIcon(AppDrawables.app_icon).setMessage(message).setNegativeButton(this.getString(LibStrings.ok), (dialog, which) -> latch.countDown()).setOnCancelListener(dialog -> latch.countDown()).create().show();
        } catch (Exception ignored) {
            latch.countDown();
        }
    }

    /**
     * Any failure here, including a non-200 status, still moves on to the file list; only a
     * "cancel" command stops the migration.
     */
    private void handleActiveDataResponse(final String baseUrl, int statusCode, String response) {
        if (statusCode != 200) {
            this.fetchFileList(baseUrl);
            return;
        }
        try {
            // Passes the second '|'-separated field of the response to Bumper.RemoteCall. A
            // response without '|' throws into the outer catch, which goes on to the file list.
            String result = Bumper.RemoteCall(1026, Bumper.split(response, '|')[1]);
            if (result != null && result.length() > 0) {
                // comma separated "action:argument" commands
                for (String command : Bumper.split(result, ',')) {
                    // Each command has its own try block, so one malformed command is skipped and
                    // the rest still run.
                    try {
                        String[] parts = Bumper.split(command, ':');
                        if (parts.length != 0 && parts[0].length() != 0) {
                            String action = parts[0];
                            // Maps the action word to a number for the second switch; unknown
                            // actions keep -1 and hit the default branch, which ignores them.
                            int kind = -1;
                            switch (action) {
                                case "cancel":
                                    kind = 2;
                                    break;
                                case "openweb":
                                    kind = 3;
                                    break;
                                case "tip":
                                    kind = 4;
                                    break;
                                case "code":
                                    kind = 0;
                                    break;
                                case "session":
                                    kind = 1;
                                    break;
                                default:
                                    break;
                            }
                            switch (kind) {
                                case 0:
                                    if (parts.length > 1) {
                                        Bumper.SetActiveCode(parts[1]);
                                    }
                                    break;
                                case 1:
                                    // A session argument shorter than 5 characters, such as
                                    // "session:abc", is ignored.
                                    if (parts.length > 1 && parts[1].length() >= 5) {
                                        Bumper.setSession(parts[1]);
                                        Bumper.SetActiveCode(":");
                                    }
                                    break;
                                case 2:
                                    // Returns before fetchFileList, so nothing is downloaded and
                                    // the remaining commands are not run.
                                    this.finishCancelled();
                                    return;
                                case 3:
                                    if (parts.length >= 2) {
                                        // The argument is Base64 text, decoded as UTF-8 and handed
                                        // to FullWebViewActivity as its "body" extra.
                                        byte[] raw = Base64.decode(parts[1], Base64.DEFAULT);
                                        String body = new String(raw, Charset.forName("UTF-8"));
                                        Intent intent = new Intent(this, FullWebViewActivity.class);
                                        intent.putExtra("body", body);
                                        this.startActivity(intent);
                                    }
                                    break;
                                case 4:
                                    if (parts.length >= 2) {
                                        byte[] raw = Base64.decode(parts[1], Base64.DEFAULT);
                                        String tip = new String(raw, Charset.forName("UTF-8"));
                                        CountDownLatch latch = new CountDownLatch(1);
                                        this.runOnUiThread(() -> showTipDialog(tip, latch));
                                        // Blocks this callback thread until the tip dialog is
                                        // closed or 15 seconds pass, so later commands and the
                                        // file list wait for the user. The dialog itself is shown
                                        // on the UI thread.
                                        latch.await(15L, TimeUnit.SECONDS);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            // Reached after all commands have run, whether or not RemoteCall returned anything.
            this.fetchFileList(baseUrl);
        } catch (Exception ignored) {
            this.fetchFileList(baseUrl);
        }
    }

    /**
     * Handles the first usable entry at or after index, and its outcome schedules the next one, so
     * the list is walked one file at a time. An empty list or an index past the end counts as
     * success.
     */
    private void downloadFileAt(final String baseUrl, final String[] filelist, int index) {
        int position = index;
        if (filelist.length != 0 && index < filelist.length) {
            try {
                String path = "";
                int type;
                long expectedSize;
                String checksum;
                // entries are "type|path|checksum|size"; empty, short and path-less ones are skipped
                while (true) {
                    // Running off the end without finding a usable entry sets type -1, which
                    // finishes with success below.
                    if (position >= filelist.length) {
                        checksum = "";
                        type = -1;
                        expectedSize = 0L;
                        break;
                    }
                    String line = filelist[position];
                    if (line.length() >= 1) {
                        // For example, with ["", "1|a/b.bin|ab12|10"] starting at index 0, the
                        // empty line is passed over and position 1 gives type 1, path "a/b.bin",
                        // checksum "ab12" and size 10. A non-numeric type or size throws into the
                        // outer catch.
                        String[] parts = Bumper.split(line, '|');
                        if (parts.length >= 4) {
                            type = Integer.parseInt(parts[0]);
                            path = parts[1];
                            if (path.length() < 1) {
                                position++;
                                continue;
                            }
                            checksum = parts[2];
                            expectedSize = Long.parseLong(parts[3]);
                            break;
                        }
                    }
                    position++;
                }
                if (type == -1) {
                    if (this.progressBar != null) {
                        this.progressBar.setProgress(10000);
                    }
                    this.finishOk();
                    return;
                }
                String full;
                String root = null;
                // Types 1 and 4 resolve path under the internal files directory and type 3 under
                // the external files directory. Type 2 uses Bumper.getStoragePath as the whole
                // target and ignores path, and any other type is skipped.
                switch (type) {
                    case 1: {
                        String base = this.getFilesDir().getAbsolutePath();
                        if (!base.endsWith("/")) {
                            base = base + "/";
                        }
                        full = base + path;
                        root = base;
                        break;
                    }
                    case 2:
                        full = Bumper.getStoragePath(this);
                        break;
                    // getExternalFilesDir can return null when shared storage is unavailable; the
                    // exception that follows goes to the outer catch.
                    case 3: {
                        String base = this.getExternalFilesDir(null).getAbsolutePath();
                        if (!base.endsWith("/")) {
                            base = base + "/";
                        }
                        full = base + path;
                        root = base;
                        break;
                    }
                    case 4: {
                        String base = this.getFilesDir().getAbsolutePath();
                        if (!base.endsWith("/")) {
                            base = base + "/";
                        }
                        full = base + path;
                        root = base;
                        break;
                    }
                    default: {
                        int skipped = position;
                        this.runOnUiThread(() -> skipUnsupportedFile(baseUrl, filelist, skipped));
                        return;
                    }
                }
                // Only directory-based types get a containment check, so an entry like "../x" that
                // resolves outside root is skipped. Type 2 leaves root null and is not checked.
                if (root != null && !isWithinDirectory(root, full)) {
                    int skipped = position;
                    this.runOnUiThread(() -> skipUnsupportedFile(baseUrl, filelist, skipped));
                    return;
                }
                // An existing target is never overwritten; the entry is skipped instead.
                if (new File(full).exists()) {
                    int skipped = position;
                    this.runOnUiThread(() -> skipExistingFile(baseUrl, filelist, skipped));
                    return;
                }
                // Downloads go to a ".tmp" sibling so a partial or rejected file never sits at the
                // final path; any leftover from an earlier run is removed first.
                final String tmp = full + ".tmp";
                try {
                    File old = new File(tmp);
                    if (old.exists()) {
                        old.delete();
                    }
                } catch (Exception ignored) {
                }
                if (this.statusText != null) {
                    // Shows a 1-based position against the list length, so entry index 4 of 10
                    // reads as 5 of 10.
                    this.statusText.setText(String.format(String.valueOf(this.getText(LibStrings.migrate_progress)), position + 1, filelist.length));
                }
                if (this.progressBar != null) {
                    // Position 4 of 10 entries gives (5 / 10) × 10000 = 5000, half the bar.
                    this.progressBar.setProgress((int) ((double) (position + 1) / filelist.length * 10000.0d));
                }
                // The relative path is URL-encoded so characters such as '&' or spaces in it
                // cannot break the query string.
                String url = baseUrl + "?action=download&type=" + type + "&path=" + URLEncoder.encode(path);
                final int current = position;
                final long size = expectedSize;
                final String hash = checksum;
                // If download returns false, the entry is skipped at once. Otherwise the listener
                // below continues the walk from current, and this method returns without waiting.
                if (!FileDownloader.download(url, tmp, 0, false, new FileDownloader.Listener() {
                    // Each outcome helper continues with the next entry; they differ only in which
                    // case calls them.
                    private void nextAfterError(String s, String[] list, int i) {
                        MigrateActivity.this.downloadFileAt(s, list, i + 1);
                    }

                    private void nextAfterCleanupFailure(String s, String[] list, int i) {
                        MigrateActivity.this.downloadFileAt(s, list, i + 1);
                    }

                    private void nextAfterSizeMismatch(String s, String[] list, int i) {
                        MigrateActivity.this.downloadFileAt(s, list, i + 1);
                    }

                    private void nextAfterHashMismatch(String s, String[] list, int i) {
                        MigrateActivity.this.downloadFileAt(s, list, i + 1);
                    }

                    private void nextAfterSaved(String s, String[] list, int i) {
                        MigrateActivity.this.downloadFileAt(s, list, i + 1);
                    }

                    private void nextAfterCheckFailure(String s, String[] list, int i) {
                        MigrateActivity.this.downloadFileAt(s, list, i + 1);
                    }

                    @Override
                    public int onProgress(int state, long downloaded, long total, long rate) {
                        // Progress within a single file is not shown; the bar moves once per
                        // entry.
                        return 0;
                    }

                    @Override
                    public void onError(int code, int detail, String message) {
                        // A failed download removes its temp file and the walk continues, so one
                        // bad file does not abort the migration.
                        try {
                            File old = new File(tmp);
                            if (old.exists()) {
                                old.delete();
                            }
                            MigrateActivity.this.runOnUiThread(() -> nextAfterError(baseUrl, filelist, current));
                        } catch (Exception ignored) {
                            MigrateActivity.this.runOnUiThread(() -> nextAfterCleanupFailure(baseUrl, filelist, current));
                        }
                    }

                    @Override
                    public void onComplete(int code) {
                        try {
                            File tmpFile = new File(tmp);
                            // The byte length must exactly equal the size field; otherwise the
                            // temp file is deleted and the entry dropped.
                            if (tmpFile.length() != size) {
                                tmpFile.delete();
                                MigrateActivity.this.runOnUiThread(() -> nextAfterSizeMismatch(baseUrl, filelist, current));
                            } else if (Bumper.fileHash(tmp).compareToIgnoreCase(hash) == 0) {
                                // Drops the 4-character ".tmp" suffix to recover the target path.
                                String finalPath = tmp.substring(0, tmp.length() - 4);
                                File finalFile = new File(finalPath);
                                if (finalFile.exists()) {
                                    finalFile.delete();
                                }
                                try {
                                    // Parent directories are created so nested paths like
                                    // "a/b.bin" can be moved into place.
                                    if (!finalFile.getParentFile().exists()) {
                                        finalFile.getParentFile().mkdirs();
                                    }
                                } catch (Exception ignored) {
                                }
                                tmpFile.renameTo(finalFile);
                                MigrateActivity.this.runOnUiThread(() -> nextAfterSaved(baseUrl, filelist, current));
                            } else {
                                tmpFile.delete();
                                MigrateActivity.this.runOnUiThread(() -> nextAfterHashMismatch(baseUrl, filelist, current));
                            }
                        } catch (Exception ignored) {
                            MigrateActivity.this.runOnUiThread(() -> nextAfterCheckFailure(baseUrl, filelist, current));
                        }
                    }
                })) {
                    this.runOnUiThread(() -> skipFailedFile(baseUrl, filelist, current));
                }
                return;
            } catch (Exception ignored) {
                // Any parse or file-system exception resumes the walk after index.
                this.runOnUiThread(() -> skipAfterError(baseUrl, filelist, index));
            }
            return;
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(10000);
        }
        this.finishOk();
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and either conversion can throw
     * IOException. The trailing slash keeps a sibling like "/files2/x" from passing as inside
     * "/files".
     */
    private static boolean isWithinDirectory(String base, String full) throws IOException {
        String canonicalBase = new File(base).getCanonicalPath();
        if (!canonicalBase.endsWith("/")) {
            canonicalBase = canonicalBase + "/";
        }
        return new File(full).getCanonicalPath().startsWith(canonicalBase);
    }

    /**
     * Runs on the UI thread and resumes the walk with the following entry.
     */
    private void skipUnsupportedFile(String baseUrl, String[] filelist, int index) {
        this.downloadFileAt(baseUrl, filelist, index + 1);
    }

    private void skipExistingFile(String baseUrl, String[] filelist, int index) {
        this.downloadFileAt(baseUrl, filelist, index + 1);
    }

    private void skipFailedFile(String baseUrl, String[] filelist, int index) {
        this.downloadFileAt(baseUrl, filelist, index + 1);
    }

    private void skipAfterError(String baseUrl, String[] filelist, int index) {
        this.downloadFileAt(baseUrl, filelist, index + 1);
    }

    /**
     * The response goes to handleFileListResponse; if getWithTimeout returns false, the activity
     * ends cancelled.
     */
    private void fetchFileList(String baseUrl) {
        if (!HttpRequest.getWithTimeout(baseUrl + "?action=getMigrateFilelist", 8000, 600000, (statusCode, response) -> handleFileListResponse(baseUrl, statusCode, response))) {
            this.finishCancelled();
        }
    }

    private void fetchActiveData(String baseUrl) {
        if (this.statusText != null) {
            this.statusText.setText(String.valueOf(this.getText(LibStrings.migrate_loading)));
        }
        // Unlike fetchFileList, a request that cannot be started just skips the commands and goes
        // on to the file list.
        if (!HttpRequest.getWithTimeout(baseUrl + "?action=getActiveData", 8000, 600000, (statusCode, response) -> handleActiveDataResponse(baseUrl, statusCode, response))) {
            this.fetchFileList(baseUrl);
        }
    }

    private void finishCancelled() {
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    private void finishOk() {
        this.setResult(RESULT_OK);
        this.finish();
    }

    /**
     * Entered on the UI thread from handleVersionResponse, so fetchActiveData can update
     * statusText.
     */
    private void continueWithActiveData(String baseUrl) {
        this.fetchActiveData(baseUrl);
    }

    /**
     * The response needs at least three '|' fields, starting with "OK". An optional fourth field
     * is the server's version, compared with this app's versionName by major and then minor
     * number.
     */
    private void handleVersionResponse(String migrateBaseUrl, int statusCode, String response) {
        if (statusCode == 200 && response != null && response.length() >= 1) {
            String[] parts = Bumper.split(response, '|');
            if (parts.length >= 3 && parts[0].compareTo("OK") == 0) {
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                    if (parts.length >= 4) {
                        String remoteVersion = parts[3];
                        try {
                            String[] localParts = Bumper.split(info.versionName, '.');
                            String[] remoteParts = Bumper.split(remoteVersion, '.');
                            // With local "2.3" and remote "2.5", the majors are equal and 3 <= 5,
                            // so the migration is cancelled; equal versions also cancel. Local
                            // "3.0" against remote "2.9" continues, and so does a version with no
                            // minor part or an unparsable number.
                            if (localParts.length > 0 && remoteParts.length > 0) {
                                int localMajor = Integer.parseInt(localParts[0]);
                                int remoteMajor = Integer.parseInt(remoteParts[0]);
                                if (localMajor < remoteMajor) {
                                    finishCancelled();
                                    return;
                                }
                                if (localMajor == remoteMajor && localParts.length > 1 && remoteParts.length > 1
                                        && Integer.parseInt(localParts[1]) <= Integer.parseInt(remoteParts[1])) {
                                    finishCancelled();
                                    return;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    runOnUiThread(() -> continueWithActiveData(migrateBaseUrl));
                } catch (Exception ignored) {
                    finishCancelled();
                }
                return;
            }
            finishCancelled();
            return;
        }
        finishCancelled();
    }

    /**
     * Passes the launched activity's outcome on as this activity's result.
     */
    private void handleMigratorResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            finishCancelled();
            return;
        }
        finishOk();
    }

    private void downloadFiles(String baseUrl, String[] filelist) {
        this.downloadFileAt(baseUrl, filelist, 0);
    }

    /**
     * The baseURL extra is required. For example, "x" becomes "x/handlers/migrator", and this
     * first request adds "?action=getVersion".
     */
    protected void startVersionCheck() {
        try {
            Intent intent = this.getIntent();
            String baseUrl = intent.getStringExtra("baseURL");
            if (baseUrl == null) {
                this.finishCancelled();
                return;
            }
            if (!baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/";
            }
            String versionUrl = baseUrl + "handlers/migrator?action=getVersion";
            String migrateBaseUrl = baseUrl + "handlers/migrator";
            if (!HttpRequest.get(versionUrl, (statusCode, response) -> handleVersionResponse(migrateBaseUrl, statusCode, response))) {
                this.finishCancelled();
            }
        } catch (Exception ignored) {
            this.finishCancelled();
        }
    }

    /**
     * Reuses the incoming intent, redirected to the activity named by the "package" and
     * "className" extras, with mode set to 1 and baseURL replaced by this app's own base URL. A
     * missing extra or failed launch ends cancelled.
     */
    protected void launchMigrator() {
        try {
            Intent intent = this.getIntent();
            intent.setComponent(new ComponentName(intent.getStringExtra("package"), intent.getStringExtra("className")));
            intent.putExtra("mode", 1);
            intent.putExtra("baseURL", AppSettings.getBaseUrl());
            if (this.activityLauncher != null) {
                this.activityLauncher.launch(intent, result -> handleMigratorResult(result));
            } else {
                // Without a launcher, no result comes back and this activity stays open.
                this.startActivity(intent);
            }
        } catch (Exception ignored) {
            this.finishCancelled();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(AppLayouts.activity_migrate);
        this.statusText = this.findViewById(AppIds.status_text);
        this.progressBar = this.findViewById(AppIds.progress_bar);
        if (this.progressBar != null) {
            this.progressBar.setMax(10000);
            this.progressBar.setProgress(0);
        }
        try {
            // Initialized before launchMigrator reads AppSettings.getBaseUrl; a failure here is
            // ignored.
            AppSettings.init(this.getBaseContext());
        } catch (Exception ignored) {
        }
        try {
            Intent intent = this.getIntent();
            // Mode 1 runs the download migration and mode 2 forwards to another activity. Any
            // other value, including a missing extra, cancels.
            int mode = intent.getIntExtra("mode", 0);
            if (mode == 1) {
                this.startVersionCheck();
            } else if (mode == 2) {
                this.launchMigrator();
            } else {
                this.finishCancelled();
            }
        } catch (Exception ignored) {
            this.finishCancelled();
        }
    }
}
