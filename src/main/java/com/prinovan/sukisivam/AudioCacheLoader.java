/*
 * Loads a saved cache index on an IntentService worker thread. It reads the named file in the
 * app's private storage into a new AudioCacheMap, registers that map with AudioCacheService under
 * the file name, then sends a local broadcast ending in LOADED, FILE_NOT_FOUND or ERROR that
 * echoes the file name and the merge flag.
 */
package com.prinovan.sukisivam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.prinovan.sukisivam.AudioCacheLoader.broadcast.";
    static final String EXTRA_MERGE_AND_DELETE = "com.prinovan.sukisivam.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            // There is no delete listener, so items past capacity during the read are dropped and
            // their files deleted without anyone being told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            map.readFile(getFileStreamPath(fileName));
            AudioCacheService.registerCacheMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        reply.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
