/*
 * IntentService hands handle one Intent at a time on its worker thread. onHandleIntent turns what
 * handle returns, or an IOException, into the last word of a broadcast action. onStartCommand runs
 * first, on the main thread, and for a foreground subclass posts the notification before the
 * request is queued. onDestroy raises the volatile stopped flag, which handle reads through
 * isStopped from the worker thread.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The base of the services that read or write a cache file, one request at a time on a worker
 * thread. Each request ends in one local broadcast, "[class name].broadcast.[result]", that echoes
 * its extras; a failure is ERROR. A request still running when the service is destroyed commits
 * nothing and ends CANCELLED. A foreground one shows a notification while it runs.
 */
abstract class CacheFileService extends IntentService {

    static final String EXTRA_PREFIX = "com.rennonor.sholawatnissa.sabyanoffline.extra.";
    // Apart from AudioService's now-playing notification (1) and AudioCacheService's
    // R.id.audio_download_notification.
    private static final int NOTIFICATION_ID = 2;

    private final boolean foreground;
    private volatile boolean stopped;

    CacheFileService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    /** Does the request and names its result. Before committing it checks isStopped. */
    abstract String handle(Intent request) throws IOException;

    final boolean isStopped() {
        return stopped;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: the notification must come at once. Its channel is
        // the one AudioCacheService makes.
        if (foreground)
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOnlyAlertOnce(true)
                    .build());
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent request) {
        String result;
        try {
            result = handle(request);
        } catch (IOException e) {
            // Only an IOException becomes ERROR; a runtime exception thrown by handle is not
            // caught here, and no broadcast is sent for it.
            result = "ERROR";
        }
        // The action is the subclass's fully qualified class name, then ".broadcast.", then the
        // result, for example a result CANCELLED gives "<class>.broadcast.CANCELLED". The
        // request's extras travel along, so a receiver can tell which request the broadcast
        // answers.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(getClass().getName() + ".broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(request));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
