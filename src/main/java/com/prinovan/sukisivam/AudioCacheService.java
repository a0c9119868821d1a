/*
 * Runs an Android service, started through action intents or bound for direct calls, that keeps
 * the cache map of audio items for the selected cache file. Downloading, saving, loading and
 * updating are handed to other services. Their outcomes come back as local broadcasts to four
 * inner receivers, which update the map and rebroadcast the results under this service's own
 * actions. currentFileName, savingFileName and loadingFileName stop a save or load of the same
 * name from starting twice. pendingUrls and activeCount track downloads, so the foreground
 * notification is removed when the last one ends. A static registry maps file names to maps and
 * outlives any one service instance.
 */
package com.prinovan.sukisivam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.prinovan.sukisivam.AudioCacheMap.FileDeleteListener;
import com.prinovan.sukisivam.CacheItem.ItemStatus;
import com.prinovan.sukisivam.FileDeleter.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio cache service, managing local storage and download of audio files.
 * Interface is asynchronous; local broadcast messages are sent signalling when an action
 * completes (or fails).
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    //  Cache maps registered by file name. Shared by all instances of the service.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Called by startDownload just before FileDownloader is launched, so activeCount counts
     * started downloads; the receivers decrement it and leave the foreground at zero. Reusing one
     * notification id means repeated calls and later progress updates replace a single
     * notification instead of adding new ones.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    //  Store the cache map for specified file name. Pass mapData=null to remove a
    // registered cache map.
    public static void registerCacheMap (String fileName, AudioCacheMap mapData) {
        // Null or empty names are ignored entirely, so nothing can be stored or removed under "".
        // The registry is created on first registration and, being static, survives the
        // destruction of the service.
        if (fileName != null && fileName.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (null != mapData) {
                cacheMaps.put(fileName, mapData);
            } else {
                // Passing null unregisters the name; afterwards getCacheMap returns null for it
                // and setCurrentFile would create and load a new map.
                cacheMaps.remove(fileName);
            }
        }
    }

    //  Retrieve a registered cache map or null if there isn't one under specified name.
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        // Returns null both when nothing was ever registered (the registry is still null) and for
        // a null or empty name.
        if (null != fileName && fileName.length() > 0 && null != cacheMaps) {
                result = cacheMaps.get(fileName);
        }
        return result;
    }

    /**
     * Makes the map registered for fileName the current one, creating, registering and loading a
     * new map when none exists. copyLoaded decides whether the items in the present map carry
     * over: selectCache passes true when no file was current and false when switching between
     * named files, and the loader receiver passes true after a load.
     */
    private void setCurrentFile(String fileName, boolean copyLoaded) {
        //  If we don't have a cache map for this one, create it; otherwise, link to listeners.
        AudioCacheMap data = getCacheMap(fileName);
        if (null == data) {
            // A new map is registered straight away and filled later by the loader. Until the load
            // finishes it collects only the changes made in the meantime, which
            // AudioCacheLoaderReceiver then merges in. With copyLoaded, it starts with the
            // items of the map filled so far.
            AudioCacheMap filledSoFar = cacheMap;
            cacheMap = new AudioCacheMap(cacheCapacity, fileDeleteListener);
            if (copyLoaded && (null != filledSoFar)) {
                cacheMap.mergeFrom(filledSoFar);
            }
            cacheMap.statusListener = statusCallback;
            registerCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            // Listeners are reattached because onDestroy clears them from the map it leaves in the
            // static registry.
            data.deleteListener = fileDeleteListener;
            data.statusListener = statusCallback;
            // Merging is skipped when the registered map is the current object itself; with
            // copyLoaded false the old map's items stay with the file they belong to.
            if (copyLoaded && (null != cacheMap) && (data != cacheMap)) {
                data.mergeFrom(cacheMap);
            }
            cacheMap = data;
        }
        // currentFileName is the tag put on new downloads and the fallback for SAVE_CACHE and
        // LOAD_CACHE intents that name no file.
        currentFileName = fileName;
    }

    //  Switch to the cache of the given file, saving the current one first.
    public final void selectCache (String fileName) {
        // fileName must be non-null; an empty name leaves the selection unchanged. Example: with
        // current file "a" and a call for "b", the map of "a" is registered and a save of "a" is
        // started before the map of "b" is looked up or loaded.
        if (fileName.length() > 0) {
            if (null != cacheMap) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // No file is current yet, so what was collected so far has no file to be saved to;
                // it is carried into the new file's map instead.
                if (null == currentFileName || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                registerCacheMap(currentFileName, cacheMap);
                startSaving(currentFileName, cacheMap);
            }
            // Reached after the old file's save has started and also when there was no map at all;
            // the old map's items are not copied into the new file's map.
            setCurrentFile(fileName, false);
        }
    }

    //  Save if there was a non-empty current file and there have been changes since last save.
    private void saveIfChanged () {
        // Nothing is saved when no status change happened since the last save started; startSaving
        // also ignores an empty currentFileName.
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Starts AudioCacheSaver unless a save of the same name is already running. A save of another
     * file replaces savingFileName, so AudioCacheSaverReceiver acts only on the latest save's
     * result. The intent carries just the name, and the map is registered under that name first.
     */
    private void startSaving(String fileName, AudioCacheMap data) {
        if ((null != fileName) && (fileName.length() > 0) && (null != data) &&
                !fileName.equals(savingFileName)) {
            Intent intent = new Intent (this, AudioCacheSaver.class);
            registerCacheMap(fileName, data);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            // On success lastSaveTime takes this start time, not the completion time, so a change
            // made during the save still counts. Example: save starts at 1000, a status changes at
            // 1500, the save reports at 2000: lastSaveTime becomes 1000 and 1500 > 1000 keeps
            // hasUnsavedChanges true.
            saveStartTime = System.currentTimeMillis();
            // On Android 8 and later a service started with startForegroundService must call
            // startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader unless the same name is already loading. The loader receiver clears
     * loadingFileName when it handles the load's result, which allows that name to be loaded
     * again.
     */
    final void loadCache(String fileName) {
        if ((null != fileName) && (fileName.length() > 0) &&
                !fileName.equals(loadingFileName)) {
            Intent intent = new Intent (this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            // The load that was waiting for a save is now started, so the wait is dropped and
            // AudioCacheSaverReceiver will not start it a second time when the save ends.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Loads another cache file so that, in the MERGE_AND_DELETE branch of
     * AudioCacheLoaderReceiver, the current map is merged into it and the file is then deleted.
     * fileName must be non-null. Unlike loadCache it leaves loadingFileName alone, so it neither
     * blocks nor is blocked by a regular load.
     */
    public final void preloadCache(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences sharedPreferences = getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
            if (null != sharedPreferences) {
                // One flag per file name, for example "notfound_old" for file "old", written by
                // markNotFound; a flagged file is skipped here.
                String fileKey = "notfound_" + fileName;
                notFound = sharedPreferences.getBoolean(fileKey, false);
            }
            // The current file is skipped because its map is already the current one.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra("com.prinovan.sukisivam.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Uses the same preference file and key format as preloadCache. apply() updates the in-memory
     * preferences at once and writes to disk asynchronously, so a following preloadCache in the
     * same process already sees the flag.
     */
    private static void markNotFound (Context context, String fileName) {
        if (null != fileName && fileName.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != sharedPreferences) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (null != editor) {
                    String fileKey = "notfound_" + fileName;
                    editor.putBoolean(fileKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Sent instead of a download when startDownload finds the file already present; it carries the
     * same FROM_URI and TO_PATH extras as a DOWNLOADED broadcast.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * All broadcasts here go through LocalBroadcastManager, so only receivers registered inside
     * this app process receive them.
     */
    final void broadcastLoaded (String fileName) {
        Intent intent = new Intent ();
        intent.setAction(INTENT_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; the broadcast does not say which one it
     * was.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent ();
        intent.setAction(INTENT_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by FileDownloaderReceiver for downloads of the current map and by
     * AudioCacheUpdaterReceiver once a download was recorded in another cache file.
     */
    final void broadcastDownloaded (String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by deleteCache's callback and by fileDeleteListener when an AudioCacheMap reports a
     * deleted file.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An error with no details: EXTRA_FILE is the empty string and no EXTRA_ERROR_MESSAGE is
     * added, so receivers cannot tell which file or URI failed.
     */
    final void broadcastError () {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE holds the URI here, not a file path.
     */
    final void broadcastErrorMessage (String fromUri, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    //  Whether track is in a queue or is actively being processed
    final boolean isPending(String fromUri) {
        boolean result = false;
        // A null set means no download is tracked, because every branch that empties pendingUrls
        // sets it back to null.
        if (null != pendingUrls && null != fromUri) {
            result = pendingUrls.contains(fromUri);
        }
        return result;
    }

    /**
     * Creates the set lazily. Adding a URI already present has no effect, so a DOWNLOADING
     * broadcast can add a URI that startDownload already added.
     */
    private void addPendingUrl (String fromUri) {
        if (null == pendingUrls) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add (fromUri);
    }

    //  Whether the cache has changed since it was last saved.
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new service reports no changes until the first status
        // change. Example: lastChangeTime 2500 and lastSaveTime 2000 give true; equal values give
        // false.
        return lastChangeTime > lastSaveTime;
    }

    @Override
    /**
     * Idiom for returning an active reference to this service.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first because the receivers registered below and every broadcast method rely on
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);
        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26), and the id "audio_cache"
        // must match the one in getNotificationBuilder. Low importance with no badge, lights or
        // vibration keeps progress updates quiet, and VISIBILITY_SECRET hides them on a secure
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        //  Replace a missing or empty cache map with a fresh one.
        if ((null == cacheMap) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(cacheCapacity, fileDeleteListener);
        }
        // The field initializer builds the map without a status listener, so it is attached here;
        // without it, status changes would not be broadcast or mark the cache as changed.
        cacheMap.statusListener = statusCallback;
        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field, so the same receiver is never registered twice. All five
        // FileDownloader broadcasts go to FileDownloaderReceiver.
        if (null == downloaderReceiver) {
            IntentFilter intentFilter =
                    new IntentFilter ("com.prinovan.sukisivam.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction ("com.prinovan.sukisivam.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction ("com.prinovan.sukisivam.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction ("com.prinovan.sukisivam.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction ("com.prinovan.sukisivam.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(
                    downloaderReceiver, intentFilter);
        }
        if (null == saverReceiver) {
            IntentFilter intentFilter =
                    new IntentFilter ("com.prinovan.sukisivam.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.prinovan.sukisivam.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.prinovan.sukisivam.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(
                    saverReceiver, intentFilter);
            // Starts as the empty string, the same value the saver receiver restores after each
            // save ends.
            savingFileName = "";
        }
        if (null == loaderReceiver) {
            IntentFilter intentFilter =
                    new IntentFilter ("com.prinovan.sukisivam.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.prinovan.sukisivam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.prinovan.sukisivam.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.prinovan.sukisivam.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(
                    loaderReceiver, intentFilter);
            loadingFileName = "";
        }
        // The updater reports on downloads recorded in cache files other than the current one; see
        // the DOWNLOADED branch of FileDownloaderReceiver.
        if (null == updaterReceiver) {
            IntentFilter intentFilter =
                    new IntentFilter ("com.prinovan.sukisivam.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.prinovan.sukisivam.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.prinovan.sukisivam.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no broadcast arrives while the map is being saved and
        // detached.
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is cleared because the save is started with this map; startSaving
        // registers it under the current name, an entry that outlives the service.
        saveIfChanged();
        if (null != cacheMap) {
            // The map can stay in the static registry after this instance dies. Clearing its
            // listeners keeps it from calling back into a destroyed service, and setCurrentFile or
            // the loader receiver attach new ones when the map is reused.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null. START_ACTION and SET_ITEM_ACTION only bring the
        // service up, and unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals(START_ACTION)) {
            //  Nothing to do for this action.
        } else if (action.equals(SAVE_CACHE_ACTION)) {
            //  If there is no file named, we save to the current one.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((null == fileName) || (fileName.length() == 0)) {
                if (null != currentFileName && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            //  With the "only if changed" flag set, save only when there are unsaved changes.
            if (!intent.getBooleanExtra(ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                // With neither a named file nor a current file, fileName stays null or empty and
                // startSaving does nothing.
                saveCache(fileName);
            }
        } else if (action.equals(LOAD_CACHE_ACTION)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            //  If there's no file specified, we substitute the current one.
            if ((null == fileName) || (fileName.length() == 0)) {
                if (null != currentFileName && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // loadCache likewise ignores a null or empty name and a name that is already loading.
            loadCache(fileName);
        } else if (action.equals(SET_ITEM_ACTION)) {
            //  Nothing to do for this action.
        } else if (action.equals("com.prinovan.sukisivam.AudioCache.action.DOWNLOAD")) {
            // These extras are passed to startDownload unchanged; OVERWRITE makes it download
            // again even when a cached file exists.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite =
                    intent.getBooleanExtra("com.prinovan.sukisivam.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("com.prinovan.sukisivam.extra.AUTOPLAY", false);
            //  Additional action should auto-play be indicated.
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload (uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.prinovan.sukisivam.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The outcome arrives later as a DELETED or ERROR broadcast from deleteCache.
            deleteCache(fromUri);
        }
        //  Don't restart the service if it gets killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again later.
        return true;
    }

    @Override
    public final boolean containsItem(String uri) {
        boolean result = false;
        if (null != cacheMap) {
            result = cacheMap.contains(uri);
        }
        return result;
    }

    @Override
    public final boolean queueDownload(String uri) {
        // A plain request: no overwrite, no autoplay and no autoplay intent.
        return startDownload(uri, false, false, null);
    }

    @Override
    public final boolean startDownload(String uri, boolean overwrite,
                                 boolean autoplay, PendingIntent autoplayIntent) {
        //  If we're already tracking this, then we ignore it: it is queued or being processed
        // and will come around in due course.
        boolean handled = isPending(uri);
        // Returns true when the request is dealt with: already pending, already in the cache, or
        // started now. It returns false for a null or empty URI, a missing map or no network, and
        // then nothing is recorded and no notification is shown.
        if (!handled) {
            if (null != cacheMap && null != uri && uri.length() > 0) {
                // A cached entry counts only while its file still exists; if the map says
                // downloaded but the file is gone, the request falls through to a new download.
                if (!overwrite && cacheMap.isDownloaded(uri)) {
                    String path = cacheMap.getFilePath(uri);
                    if (new File(path).exists()) {
                        // READY plus ALREADY_IN_CACHE tells listeners the file can be used at
                        // once; no foreground work starts and activeCount is left alone.
                        cacheMap.setStatus(uri, ItemStatus.READY);
                        broadcastAlreadyInCache(uri, path);
                        handled = true;
                    }
                }
                if (!handled && NetworkChecker.isAvailable()) {
                    //  Put the service in the foreground with a download notification. Only a
                    // download that is started goes into activeCount, which its end drops again.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // Every receiver path that removes this URI from pendingUrls decrements
                    // activeCount again, and at zero the service leaves the foreground.
                    startForegroundNotification(notification);
                    cacheMap.setStatus(uri, ItemStatus.QUEUED);
                    //  Create cache folder if it doesn't already exist.
                    File directory = new File(cacheMap.getDirectory());
                    // mkdirs also creates missing parent folders and does nothing when the folder
                    // is already there.
                    directory.mkdirs();
                    //  Register a temp path for the download.
                    String tempPath = cacheMap.createTempPath(uri);
                    cacheMap.setTempPath(uri, tempPath);
                    // Start the service, supplying the URI with which to make a web request.
                    Intent downloadIntent =
                            new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, uri);
                    // The final path goes to the downloader as TO_PATH; the temp path registered
                    // above is kept only in the map.
                    String downloadFilePath = cacheMap.getFilePath(uri);
                    downloadIntent.putExtra(
                            EXTRA_TO_PATH, downloadFilePath);
                    downloadIntent.putExtra("com.prinovan.sukisivam.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.prinovan.sukisivam.extra.AUTOPLAY", autoplay);
                    // Tags the request with the current cache file. FileDownloaderReceiver
                    // compares the tag with currentFileName when results come back, since another
                    // cache file may have been selected in the meantime.
                    downloadIntent.putExtra("com.prinovan.sukisivam.extra.AUDIO_CACHE_FILENAME",
                                            currentFileName);
                    long now = System.currentTimeMillis();
                    downloadIntent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, now);
                    //  If requested, identify the action to be taken at (auto-)play time.
                    if (null != autoplayIntent) {
                        downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                                autoplayIntent);
                    }
                    // The downloader is always told not to overwrite; the overwrite argument only
                    // decides whether an existing cached file ends the request above.
                    downloadIntent.putExtra("com.prinovan.sukisivam.extra.OVERWRITE", false);
                    //  Identify web host error pages as unacceptable.
                    ArrayList<String> bannedMimeTypes = new ArrayList<String>();
                    bannedMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "com.prinovan.sukisivam.extra.UNACCEPTABLE_MIME_TYPES", bannedMimeTypes);
                    //  Initiate the download via the service with that Intent.
                    startService(downloadIntent);
                    //  Register that we are processing a download request for the URI, so will
                    // recognize the reply message.
                    addPendingUrl(uri);
                    handled = true;
                }
            }
        }
        return handled;
    }

    @Override
    public final void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items are cancelled, and any other status makes this a no-op.
        // The pending entry and activeCount are released in FileDownloaderReceiver's CANCELLED
        // branch, not here.
        if (null != cacheMap && null != uri && uri.length() > 0) {
            ItemStatus status = cacheMap.getStatus(uri);
            if ((status == ItemStatus.QUEUED) || (status == ItemStatus.DOWNLOADING)) {
                Context appContext = getApplicationContext();
                Intent cancelIntent =
                        new Intent("com.prinovan.sukisivam.FileDownloader.action.CANCEL", null,
                                appContext, FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, uri);
                // A new timestamp and the current file name are attached, the same extras
                // startDownload sends.
                long now = System.currentTimeMillis();
                cancelIntent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, now);
                cancelIntent.putExtra("com.prinovan.sukisivam.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean deleteCache(final String uri) {
        //  Checks whether we have something to delete and the ability to do so. If so,
        // asynchronously initiate the delete (which will broadcast whether this was successful
        // or not).
        boolean failed = true;
        // Returns true whenever the map marks the URI as downloaded, even if the stored path is
        // empty or the deletion later fails. It returns false only for a missing map, a null or
        // empty URI, or an item not marked downloaded.
        if (null != cacheMap && null != uri && uri.length() > 0) {
            if (cacheMap.isDownloaded(uri)) {
                final String filePath = cacheMap.getFilePath(uri);
                if ((null != filePath) && (filePath.length() > 0)) {
                    final File toDelete = new File(filePath);
                    if (toDelete.exists()) {
                        // On success the item is reset to not completed with status READY, so it
                        // can be downloaded again. On failure only an error is broadcast and the
                        // entry stays marked downloaded. The callback uses the cacheMap field as
                        // it is when the result arrives.
                        new FileDeleter(new DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    cacheMap.setCompleted(uri, false);
                                    cacheMap.setStatus(uri, ItemStatus.READY);
                                    broadcastDeleted(uri, filePath);
                                } else {
                                    String message =
                                            getString(R.string.unable_to_delete_file, filePath);
                                    broadcastErrorMessage(uri, message);
                                }
                            }
                        }).execute(filePath);
                    } else {
                        // The file is already gone: the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setCompleted(uri, false);
                        cacheMap.setStatus(uri, ItemStatus.READY);
                    }
                }
                failed = false;
            }
        }
        return !failed;
    }

    @Override
    public final void setStatus(String uri, ItemStatus status) {
        // The four setters go through the current map, so statusCallback hears of the status
        // changes the map reports; without a map, after onDestroy, the calls are dropped.
        if (null != cacheMap) {
            cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (null != cacheMap) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String uri, int progress, ItemStatus status) {
        if (null != cacheMap) {
            cacheMap.setProgressStatus(uri, progress, status);
        }
    }

    @Override
    public final void setCompleted(String uri, final boolean completed) {
        if (null != cacheMap) {
            cacheMap.setCompleted(uri, completed);
        }
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        // Without a map, CacheItem.empty() is returned rather than null.
        CacheItem item;
        if (null != cacheMap) {
            item = cacheMap.getCacheItem(uri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public final String getCacheDirectory () {
        // Like the other getters, it returns "" or false rather than null when there is no map.
        String result = "";
        if (null != cacheMap) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        boolean result = false;
        if (null != cacheMap) {
            result = cacheMap.isDownloaded(uri);
        }
        return result;
    }

    @Override
    public final String getFilePath (String uri) {
        String result = "";
        if (null != cacheMap) {
            result = cacheMap.getFilePath(uri);
        }
        return result;
    }

    @Override
    public final String getTempPath (String uri) {
        String result = "";
        if (null != cacheMap) {
            result = cacheMap.getTempPath(uri);
        }
        return result;
    }

    /**
     * 1024 is the capacity passed to every AudioCacheMap this service creates.
     */
    static int getCacheCapacity() {
        return cacheCapacity;
    }

    //  Action to start the service
    public static final String START_ACTION =
            "com.prinovan.sukisivam.AudioCache.action.START";

    //  Action to save audio cache to file.
    public static final String SAVE_CACHE_ACTION =
            "com.prinovan.sukisivam.AudioCache.action.SAVE_CACHE";

    //  Extra requesting that the cache only be saved if it has changed
    public static final String ONLY_IF_CHANGED =
            "com.prinovan.sukisivam.extra.ONLY_IF_CHANGED";

    // Action to load audio cache from file.
    public static final String LOAD_CACHE_ACTION =
            "com.prinovan.sukisivam.AudioCache.action.LOAD_CACHE";

    // Action to update cache item status, possibly with associated progress.
    public static final String SET_ITEM_ACTION =
            "com.prinovan.sukisivam.AudioCache.action.SET_ITEM";

    //  Broadcast message to announce that a download has started
    public static final String INTENT_ACTION_DOWNLOADING =
            "com.prinovan.sukisivam.AudioCache.broadcast.DOWNLOADING";

    //  Broadcast message to announce successful download.
    public static final String INTENT_ACTION_DOWNLOADED =
            "com.prinovan.sukisivam.AudioCache.broadcast.DOWNLOADED";

    //  Broadcast message indicating that delete process was successful
    public static final String INTENT_ACTION_DELETED =
            "com.prinovan.sukisivam.AudioCache.broadcast.DELETED";

    //  Broadcast indicating that we attempted to download a file that we found was already there
    public static final String INTENT_ACTION_ALREADY_IN_CACHE =
            "com.prinovan.sukisivam.AudioCache.broadcast.ALREADY_IN_CACHE";

    //  Broadcast message announcing a change of a cache item's status.
    public static final String INTENT_ACTION_STATUS_CHANGE =
            "com.prinovan.sukisivam.AudioCache.broadcast.STATUS_CHANGE";

    //  Extra associated with above
    public static final String EXTRA_STATUS = "com.prinovan.sukisivam.extra.STATUS";

    //  Broadcast message announcing that a cache file was loaded
    public static final String INTENT_ACTION_LOADED =
            "com.prinovan.sukisivam.AudioCache.broadcast.LOADED";

    /**
     * Sent with EXTRA_FILENAME when a save or a load of a cache file is cancelled.
     */
    public static final String INTENT_ACTION_CANCELLED =
            "com.prinovan.sukisivam.AudioCache.broadcast.CANCELLED";

    /**
     * EXTRA_FILE holds the URI concerned or the empty string, and EXTRA_ERROR_MESSAGE is present
     * only when a message text exists.
     */
    public static final String INTENT_ACTION_ERROR =
            "com.prinovan.sukisivam.AudioCache.broadcast.ERROR";

    //  Extras exchanged when retrieving downloaded files.
    public static final String EXTRA_FILENAME
            = "com.prinovan.sukisivam.extra.FILENAME";
    /**
     * FROM_URI is the remote source and the key used with the cache map; TO_PATH is the local file
     * the download is written to.
     */
    public static final String EXTRA_FROM_URI
            = "com.prinovan.sukisivam.extra.FROM_URI";
    public static final String EXTRA_TO_PATH
            = "com.prinovan.sukisivam.extra.TO_PATH";
    //  Extra to delineate different sessions of related intents
    public static final String EXTRA_TIMESTAMP = "com.prinovan.sukisivam.extra.TIMESTAMP";
    //  Extra to indicate what should be launched if the downloaded item should be
    // "(auto-)play"ed on successful download (optional).
    public static final String EXTRA_AUTOPLAY_INTENT
            = "com.prinovan.sukisivam.extra.AUTOPLAY_INTENT";
    //  Extras to send status results back in error broadcasts
    public static final String EXTRA_FILE = "com.prinovan.sukisivam.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.prinovan.sukisivam.extra.ERROR_MESSAGE";

    private static final int cacheCapacity = 1024;
    /**
     * Used only to update the foreground notification with download progress.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused, so each later setContentText or setProgress changes the shared
     * builder; a value a caller does not set again stays as the previous notification had it. The
     * channel id "audio_cache" is the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (null == notificationBuilder) {
            Context appContext = getApplicationContext();
            notificationBuilder =
                    new NotificationCompat.Builder(appContext, "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Null until onCreate; every broadcast method depends on it.
     */
    LocalBroadcastManager localBroadcastManager;
    private Set<String> pendingUrls; // collection of pending + active downloads
    //  Base names of the current cache file, the file being saved, the file waiting to be
    // loaded and the file being loaded.
    private String currentFileName = "";
    /**
     * Null until onCreate sets it to ""; equals against null is simply false, so startSaving and
     * loadCache still work before then.
     */
    private String savingFileName;
    private String pendingFileName = "";
    private String loadingFileName;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of started downloads not yet finished, cancelled or failed; it is clamped to 0, so
     * extra end broadcasts cannot make it negative.
     */
    private int activeCount;
    //  Time stamps to determine whether the cache has changed since the last save, and when
    // the running save started
    private long lastChangeTime, lastSaveTime, saveStartTime;
    //  Optional listener to which status changes are forwarded.
    private StatusListener statusListener;
    /**
     * Given to every AudioCacheMap this service creates or adopts; it turns a map's report of a
     * deleted file into a DELETED or ERROR broadcast.
     */
    private FileDeleteListener fileDeleteListener = new FileDeleteListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(uri, message);
            }
        }
    };
    /**
     * The starting map, not registered under any name until a file is selected; the first
     * selectCache carries its items into the first file's map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(cacheCapacity, fileDeleteListener);

    /**
     * Attached as the status listener of the current map. Each status change sets lastChangeTime,
     * which hasUnsavedChanges and saveIfChanged test, and is rebroadcast as STATUS_CHANGE with the
     * status enum's name in EXTRA_STATUS.
     */
    private StatusListener statusCallback = new StatusListener () {
        @Override
        public void onStatusChanged (String uri, ItemStatus status) {
            //  Note the change so that the cache gets saved.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(INTENT_ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(intent);
            if (null != statusListener) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Handles FileDownloader results. A branch changes the current map only when the broadcast is
     * tagged with the current file name or the map already holds the URI. Downloads tracked in
     * pendingUrls are released here whichever cache file they were started for.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //  Check whether this intent applies to our current file; if not, it is only
            // handled for items that our cache map contains.
            String intentFilename =
                    intent.getStringExtra("com.prinovan.sukisivam.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing, so untagged broadcasts fall back to the map lookup.
            boolean isCurrentFileOperation =
                    (null != intentFilename) && intentFilename.equals(currentFileName);
            if ("com.prinovan.sukisivam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != uri && uri.length() > 0) {
                    if (isCurrentFileOperation || cacheMap.contains(uri)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(uri, ItemStatus.DOWNLOADING);
                        // Also records as pending a URI that did not come through startDownload,
                        // though it does not increment activeCount.
                        addPendingUrl(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(INTENT_ACTION_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, filePath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            //  Download finished: mark the item as downloaded and launch the autoplay intent
            // if one was requested.
            if ("com.prinovan.sukisivam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != url && url.length() > 0) {
                    if (isCurrentFileOperation || cacheMap.contains(url)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCompleted(url, true);
                        cacheMap.setStatus(url, ItemStatus.DOWNLOADED);
                        boolean autoplay =
                                intent.getBooleanExtra("com.prinovan.sukisivam.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is sent as soon as the file is recorded; if
                        // it was cancelled, the exception is swallowed and nothing plays.
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Computed before the URI is removed, since afterwards isPending would be
                        // false and activeCount would not be decremented.
                        boolean isActiveDownload = isCurrentFileOperation || isPending(url);
                        if (null != pendingUrls) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, filePath);
                        if (isActiveDownload) {
                            --activeCount;
                            // When the last download ends, the count is clamped to 0, the cache is
                            // saved if statuses changed, and the notification is removed together
                            // with the foreground state.
                            if ((activeCount <= 0)) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    //  A download made for another cache file is recorded in that file by
                    // the updater service.
                    if (!isCurrentFileOperation) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((null != intentFilename) && !intentFilename.isEmpty() &&
                                (null != url) && !url.isEmpty() &&
                                (null != filePath) && !filePath.isEmpty()) {
                            Intent serviceIntent =
                                    new Intent("com.prinovan.sukisivam.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(),
                                            AudioCacheUpdater.class);
                            // The updater receives the downloader's extras, the autoplay ones
                            // included, plus KEY and PATH, the same names
                            // AudioCacheUpdaterReceiver reads from the updater's broadcasts.
                            serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra(
                                    "com.prinovan.sukisivam.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            serviceIntent.putExtra(
                                    "com.prinovan.sukisivam.extra.KEY", url);
                            serviceIntent.putExtra(
                                    "com.prinovan.sukisivam.extra.PATH", filePath);
                            // Started as a foreground service, as the saver is.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, serviceIntent);
                        }
                    }
                }
                // Each branch returns after handling, so a broadcast is processed by at most one
                // branch.
                return;
            }
            if ("com.prinovan.sukisivam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != uri && uri.length() > 0) {
                    if (isCurrentFileOperation || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, ItemStatus.CANCELLED);
                    }
                    // A download started before another cache file was selected is still
                    // pending here, though the current map may not hold it.
                    if (isCurrentFileOperation || isPending(uri)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Together with the clamp at 0, a duplicate or stray end broadcast cannot
                        // make the count negative.
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.prinovan.sukisivam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != url && url.length() > 0) {
                    if (isCurrentFileOperation || cacheMap.contains(url)) {
                        // Both byte counts default to 0 when the extras are absent.
                        long progress =
                                intent.getLongExtra("com.prinovan.sukisivam.extra.PROGRESS_BYTES", 0);
                        long total =
                                intent.getLongExtra("com.prinovan.sukisivam.extra.TOTAL_BYTES", 0);
                        //  Show the progress with the base name of the target file.
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Example: "/data/cache/a/track.mp3" gives "track.mp3". With no '/', the
                        // last backslash is used, a path with neither is shown whole, and a null
                        // path shows an empty text.
                        String baseName = "";
                        if (null != filePath) {
                            int seppos = filePath.lastIndexOf('/');
                            if (seppos < 0) {
                                seppos = filePath.lastIndexOf('\\');
                            }
                            if (seppos >= 0) {
                                baseName = filePath.substring(seppos + 1);
                            } else {
                                baseName = filePath;
                            }
                        }
                        // The byte counts are cast to int because setProgress takes int values.
                        // Posting with the foreground notification's id replaces that notification
                        // instead of adding a second one.
                        Notification notification =
                                getNotificationBuilder().setContentText(baseName)
                                        .setProgress((int) total, (int) progress, false)
                                        .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.prinovan.sukisivam.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != url && url.length() > 0) {
                    // The downloader's message, if any, is rebroadcast with the URI; otherwise
                    // broadcastError is sent, which names no URI.
                    if (isCurrentFileOperation || cacheMap.contains(url) ) {
                        cacheMap.setStatus(url, ItemStatus.ERROR);
                        String message =
                                intent.getStringExtra("com.prinovan.sukisivam.extra.ERROR_MESSAGE");
                        if (null != message && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(INTENT_ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in broadcastErrorMessage: the message text and the URI it is about.
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            errorIntent.putExtra(EXTRA_FILE, url);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // Released even when another cache file was selected since it was started.
                    if (isCurrentFileOperation || isPending(url)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that FileDownloaderReceiver passed to AudioCacheUpdater because they were
     * made for another cache file. The URL arrives as KEY and the path as PATH. It leaves the
     * current map alone and handles only autoplay, the pending set, activeCount and the DOWNLOADED
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinovan.sukisivam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.prinovan.sukisivam.extra.KEY");
                if (null != url && url.length() > 0) {
                    String filePath = intent.getStringExtra("com.prinovan.sukisivam.extra.PATH");
                    boolean autoplay =
                            intent.getBooleanExtra("com.prinovan.sukisivam.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a URI still pending counts. If FileDownloaderReceiver already released
                    // it because the current map held it, the count is not decremented a second
                    // time.
                    boolean isActiveDownload = isPending(url);
                    if (isActiveDownload) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                    }
                    broadcastDownloaded(url, filePath);
                    if (isActiveDownload) {
                        --activeCount;
                        if ((activeCount <= 0)) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
                // A cancelled or failed update only releases the pending entry and activeCount; no
                // broadcast is sent.
                if ("com.prinovan.sukisivam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String dlUrl = intent.getStringExtra("com.prinovan.sukisivam.extra.KEY");
                    if (null != dlUrl && dlUrl.length() > 0 && isPending(dlUrl)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(dlUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    return;
                }
            // Handled exactly like CANCELLED above.
            if ("com.prinovan.sukisivam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String dlUrl = intent.getStringExtra("com.prinovan.sukisivam.extra.KEY");
                if (null != dlUrl && dlUrl.length() > 0 && isPending(dlUrl)) {
                    if (null != pendingUrls) {
                        pendingUrls.remove(dlUrl);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Results are acted on only for the file in savingFileName, so the result of a save replaced
     * by a later startSaving is ignored. Each outcome clears savingFileName, so that name can be
     * saved again, and then starts any load waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinovan.sukisivam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((null != fileName) && fileName.equals(savingFileName)) {
                    // Changes made while the save ran are newer than what it wrote.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    // Rebroadcast under this service's own SAVED action with the file name.
                    savedIntent.setAction("com.prinovan.sukisivam.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if ((null != pendingFileName) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.prinovan.sukisivam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((null != fileName) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((null != pendingFileName) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.prinovan.sukisivam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((null != fileName) && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((null != pendingFileName) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Results carrying MERGE_AND_DELETE come from preloadCache; the others come from loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinovan.sukisivam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (null != fileName && fileName.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.prinovan.sukisivam.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean processed = false;
                        //  A preloaded cache: merge the current cache into it, make it the
                        // current one and delete the file it was loaded from.
                        if ((null != fileName) && (fileName.length() > 0) &&
                                !fileName.equals(currentFileName)) {
                            // The loaded map is looked up in the registry under the preloaded
                            // file's name; if none is there, nothing changes and no LOADED is
                            // broadcast.
                            AudioCacheMap fileMap = getCacheMap(fileName);
                            if (null != fileMap) {
                                fileMap.deleteListener = fileDeleteListener;
                                fileMap.statusListener = statusCallback;
                                if (fileMap != cacheMap && null != cacheMap) {
                                    fileMap.mergeFrom(cacheMap);
                                }
                                // If currentFileName is empty, registerCacheMap ignores the next
                                // call and the adopted map stays unregistered.
                                cacheMap = fileMap;
                                //  Now register this as the current one, by its filename.
                                registerCacheMap(currentFileName, cacheMap);
                                //  And finally delete the file that was preloaded.
                                File file = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(
                                            new DeleteCallback() {
                                                @Override
                                                public void onDeleteResult(boolean success) {
                                                    //  The result is not used.
                                                }
                                            }).execute(filePath);
                                }
                                processed = true;
                                //  Remember that this file no longer exists.
                                markNotFound(AudioCacheService.this, fileName);
                                // The preloaded name is dropped from the registry, so its map
                                // stays reachable only as the current map and under the current
                                // file name.
                                if (null != cacheMaps) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }
                        if (processed) {
                            // Marking a change makes the merged content count as unsaved, so the
                            // next saveIfChanged writes it under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                    // A regular load is applied only while its file is still current; a load for a
                    // file deselected in the meantime is ignored.
                    if (fileName.equals(currentFileName)) {
                        // setCurrentFile finds the map registered under this name. If that is a
                        // different object from the current interim map, the interim changes are
                        // merged into it and it becomes current; otherwise only the listeners are
                        // reattached.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // The result of the merge is marked unsaved so that a later saveIfChanged
                        // writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.prinovan.sukisivam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load named in loadingFileName is reported; preloadCache never sets that
                // field.
                if ((null != fileName) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.prinovan.sukisivam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.prinovan.sukisivam.extra.MERGE_AND_DELETE", false);
                // A missing preload file is flagged so preloadCache skips it from then on, while a
                // missing regular load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((null != fileName) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.prinovan.sukisivam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.prinovan.sukisivam.extra.MERGE_AND_DELETE", false);
                // Preload errors are dropped without a broadcast and without a flag, so a later
                // preloadCache may try the same file again.
                if (!mergeAndDelete) {
                    if ((null != fileName) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
