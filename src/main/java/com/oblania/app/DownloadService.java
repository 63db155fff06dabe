/*
 * Runs a started Service that shows and updates one download notification. onStartCommand posts
 * the first notification and then stores this instance in UpdateManager.downloadService.
 * updateProgress and showDownloadComplete rewrite the same builder and re-post it, so they depend
 * on showDownloadNotification having already set notificationBuilder and notificationManager.
 */
package com.oblania.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.xway.app.LibStrings;

import res.app.values.AppDrawables;
import res.app.values.AppStrings;

public class DownloadService extends Service {
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Every notify and startForeground call uses this id, so each update replaces the single
     * notification instead of adding another.
     */
    public final int notificationId = 65536;
    private NotificationManager notificationManager = null;

    /**
     * Returns the label from this package's ApplicationInfo, which becomes the notification title.
     */
    private String getAppLabel() {
        ApplicationInfo applicationInfo = null;
        PackageManager packageManager = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    private void showDownloadNotification() {
        String channelName = getResources().getString(AppStrings.channel_name);
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses a matching
        // PendingIntent and updates its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification needs a channel, so a low-importance channel is created
        // and the service is promoted to the foreground with the notification. Earlier versions
        // only post it through notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.notificationManager.createNotificationChannel(new NotificationChannel("my_channel_01", channelName, NotificationManager.IMPORTANCE_LOW));
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            this.notificationBuilder.setSmallIcon(AppDrawables.app_icon);
            this.notificationBuilder.setTicker("正在下载新版本");
            this.notificationBuilder.setContentTitle(getAppLabel());
            this.notificationBuilder.setContentText(getResources().getString(LibStrings.download_started));
            // setDefaults(0) turns off default sound, vibration and lights, while setOngoing(true)
            // and setAutoCancel(false) keep the notification from being swiped away or cleared on
            // tap.
            this.notificationBuilder.setDefaults(0);
            this.notificationBuilder.setChannelId("my_channel_01");
            this.notificationBuilder.setContentIntent(contentIntent);
            this.notificationBuilder.setOngoing(true);
            this.notificationBuilder.setAutoCancel(false);
            startForeground(this.notificationId, this.notificationBuilder.build());
            return;
        }
        this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        this.notificationBuilder.setSmallIcon(AppDrawables.app_icon);
        this.notificationBuilder.setTicker("正在下载新版本");
        this.notificationBuilder.setContentTitle(getAppLabel());
        this.notificationBuilder.setContentText(getResources().getString(LibStrings.download_started));
        this.notificationBuilder.setDefaults(0);
        this.notificationBuilder.setContentIntent(contentIntent);
        this.notificationBuilder.setOngoing(true);
        this.notificationBuilder.setAutoCancel(false);
        this.notificationManager.notify(this.notificationId, this.notificationBuilder.build());
    }

    public void showDownloadComplete() {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        this.notificationBuilder.setContentText(getResources().getString(LibStrings.download_complete));
        // A full bar of 100 out of 100 replaces whatever progress updateProgress last set.
        this.notificationBuilder.setProgress(100, 100, false);
        this.notificationBuilder.setContentIntent(contentIntent);
        this.notificationManager.notify(this.notificationId, this.notificationBuilder.build());
        try {
            // Passing false keeps the completed notification visible after the service leaves the
            // foreground; any failure here is ignored.
            stopForeground(false);
        } catch (Exception ignored) {
        }
    }

    public void updateProgress(int max, int progress) {
        this.notificationBuilder.setProgress(max, progress, false);
        // The percentage is computed as a double and then narrowed, so progress 512 of max 2048
        // gives 25.0.
        float percent = (float) ((double) progress / max * 100.0d);
        String progressText = getString(LibStrings.download_progress);
        // If the resource string cannot be formatted with one float, the raw string becomes the
        // content text and contentInfo keeps its previous value.
        try {
            progressText = String.format(progressText, percent);
            this.notificationBuilder.setContentInfo(progressText);
        } catch (Exception ignored) {
        }
        this.notificationBuilder.setContentText(progressText);
        this.notificationManager.notify(this.notificationId, this.notificationBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showDownloadNotification();
        // The instance is published only after the notification is built, so a caller reaching the
        // service through this field finds the builder and manager already set.
        UpdateManager.downloadService = this;
        // Returns the base Service result, START_STICKY, as the restart behavior.
        return super.onStartCommand(intent, flags, startId);
    }
}
