/*
 * Runs the app update as soon as the launcher starts. The server URL setting is loaded first, then
 * DownloadService is started and UpdateManager.startUpdate runs on a new thread, with
 * progressListener feeding byte progress to the service. report logs each result, and only a
 * result of 7 posts a prompt to the UI thread. Confirming that prompt runs resumeUpdate on another
 * thread, and its result goes through report the same way.
 */
package com.oblania.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.xway.app.FileDownloader;
import com.xway.app.LibStrings;

import res.app.values.AppDrawables;
import res.app.values.AppStrings;

/** The launcher: starts the download notification and runs the update off the UI thread. */
public class MainActivity extends AppCompatActivity {
    /**
     * Only onBytes is overridden. It forwards position and length to the service that
     * UpdateManager.downloadService holds, and skips while that is null or the length is unknown
     * (0 or less, as a missing Content-Length gives).
     */
    private final FileDownloader.Listener progressListener = new FileDownloader.Listener() {
        @Override
        public void onBytes(int type, long link, long position, long length) {
            DownloadService service = UpdateManager.downloadService;
            if (service != null && length > 0) {
                service.updateProgress((int) length, (int) position);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.init(this);
        startService(new Intent(this, DownloadService.class));
        UpdateManager manager = new UpdateManager();
        // startUpdate blocks, so it runs off the UI thread, and report takes its result on that
        // same worker thread.
        new Thread(() -> report(manager, manager.startUpdate(this, progressListener))).start();
    }

    private void report(UpdateManager manager, int result) {
        Log.i("MainActivity", "update result " + result);
        if (result == 7) {
            // Dialogs must be built on the UI thread, so the prompt is posted there from the
            // worker.
            runOnUiThread(() -> askForDataUpdate(manager));
        }
    }

    private void askForDataUpdate(UpdateManager manager) {
        new AlertDialog.Builder(this).setIcon(AppDrawables.app_icon)
                .setMessage(getString(AppStrings.update_prompt, manager.getTotalSize()))
                .setPositiveButton(getString(LibStrings.ok), (dialog, which) ->
                        new Thread(() -> report(manager, manager.resumeUpdate(this, progressListener))).start())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
