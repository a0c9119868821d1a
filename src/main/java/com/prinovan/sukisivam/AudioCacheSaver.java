/*
 * Saves one registered cache map to disk on an IntentService worker thread. It enters the
 * foreground with the saving notification, looks up the map AudioCacheService holds under the file
 * name, and writes it to the app-private file of that name. It then sends a local broadcast ending
 * in SAVED or ERROR that carries the file name, and leaves the foreground.
 */
package com.prinovan.sukisivam;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file of the app's storage. Started as a
 * foreground service, so that the write is not cut short.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.prinovan.sukisivam.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shared with AudioCacheUpdater. The notification is built on the audio_cache channel and
     * shows no timestamp.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // With no registered map nothing is written and the reply stays ERROR.
        if (null != map) {
            try {
                map.writeFile(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
