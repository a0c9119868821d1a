/*
 * Marks one download as finished in a cache index file and saves it, on a worker thread in the
 * foreground. It uses the map AudioCacheService has registered for that file if there is one, or
 * else reads the file into a new map. It then sets the key's completed flag, file path and
 * DOWNLOADED status, writes the file and sends a local SAVED or ERROR broadcast.
 */
package com.prinovan.sukisivam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.prinovan.sukisivam.CacheItem.ItemStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in another cache file (AUDIO_CACHE_FILENAME) that KEY was downloaded to PATH, and saves
 * that file. Started as a foreground service, so that the write is not cut short.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED =
            "com.prinovan.sukisivam.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String PREFIX = "com.prinovan.sukisivam.AudioCacheUpdater.broadcast.";
    static final String EXTRA_KEY = "com.prinovan.sukisivam.extra.KEY";
    static final String EXTRA_PATH = "com.prinovan.sukisivam.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        // Any other action only enters and leaves the foreground.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            Intent reply;
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                // With no registered map the change goes only into a copy read from disk, and the
                // write below is what keeps it.
                if (null == map) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    try {
                        map.readFile(file);
                    } catch (FileNotFoundException e) {
                        // A file not yet written starts empty.
                    }
                }
                // This call must come first because it creates the item when the key is absent.
                // getCacheItem then returns the stored item, so the path set on it is kept instead
                // of being lost on a detached empty item.
                map.setCompleted(key, true);
                map.getCacheItem(key).filePath = intent.getStringExtra(EXTRA_PATH);
                map.setStatus(key, ItemStatus.DOWNLOADED);
                map.writeFile(file);
                // SAVED carries every extra of the request; ERROR carries only the key.
                reply = new Intent(PREFIX + "SAVED");
                reply.putExtras(intent);
            } catch (IOException e) {
                e.printStackTrace();
                reply = new Intent(PREFIX + "ERROR");
                reply.putExtra(EXTRA_KEY, key);
            }
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
        stopForeground(true);
    }
}
