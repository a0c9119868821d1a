/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in the status field and in private shared preferences, so the static
 * readStatus helpers can answer from any ContextWrapper without a service instance. Loaded or
 * expanded playlists are kept in the static currentPlaylist, which SAVE writes out and EXPAND
 * builds on, so those two actions only have something to work with after a load, an expansion or
 * setCurrentPlaylist. Cancel requests arrive through onStartCommand on the main thread and set the
 * volatile flag and storage or builder state that the running job checks.
 */
package com.prinovan.sukisivam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1619450705_536a686596_PlaylistManager extends IntentService {
    /**
     * Last status given to setStatus; broadcasts read its name, so each path sets the status
     * before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the storage and builder of the current job so onStartCommand and onDestroy, on the main
     * thread, can cancel them; volatile so the worker thread sees those changes.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder builder;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance; successful loads and expansions replace it
     * and SAVE reads it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1619450705_536a686596_PlaylistManager() {
        super("Audioplayer_1619450705_536a686596_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1619450705_536a686596_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from outside the service and
     * after the service is destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when the preferences hold no status yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                CLASSNAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Returns a playlist only on a FRESH load; a stale, missing or failed read returns null with
     * the status saying which. A cancelled open sets no status here and is detected by the caller
     * through storage.isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.open(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    if (maxAgeMillis > 0) {
                        // Example: maxAgeMillis 86,400,000 (one day) and a timestamp two days old
                        // give an age of 172,800,000, past the limit, so STALE; a timestamp later
                        // than now gives a negative age and is stale too.
                        long age = now - storage.timestamp;
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return pl;
                        }
                    }
                    pl = storage.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(pl);
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * A missing playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast
     * and nothing written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the storage field, so a cancel arriving now reaches this write.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.write(this, filename);
                    // A write that ended cancelled or failed is not reported as saved.
                    if (storage.isCancelled() || storage.isFailed()) {
                        throw new IOException("Playlist not saved: " + filename);
                    }
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the storage is left alone so the write can finish; otherwise
        // a storage still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isLoading() || storage.isSaving())) {
                storage.state = Playlist.PlaylistStorage.State.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, a playlist older than one day (1000 × 60 × 60 × 24 =
                // 86,400,000 ms) counts as stale; intents from createLoadIntent pass 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result, even when a playlist was read before the
                    // cancel arrived.
                    if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename);
                    } else if (loaded != null) {
                        Intent done = new Intent();
                        done.setAction(BROADCAST_PLAYLIST_LOADED);
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers that call getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = loaded;
                        done.putExtra(EXTRA_FILENAME, filename);
                        done.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(done);
                    } else {
                        Intent done = new Intent();
                        done.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        done.putExtra(EXTRA_STATUS, status.name());
                        done.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(done);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on currentPlaylist; with none set the job ends as
                // ERROR_EXPANDING with no playlist id.
                final Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // These four extras are string-array resource ids, read from this service's
                    // resources and passed in this order to addTracks.
                    final int filesRes = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still enables saving when
                    // the flag is set, and savePlaylist then ends that save as ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveAsFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // A cancel that arrived before building starts skips the resource reads
                    // entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the playlist's id and name, and the title,
                            // description, subtitle and artwork are copied over, so the expanded
                            // playlist carries the same id in its broadcast.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if(builder != null) {
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);
                                builder.title = playlist.title;
                                builder.description = playlist.description;
                                builder.subtitle = playlist.subtitle;
                                builder.artwork = playlist.artwork;
                                expanded = builder.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cleared only once an expanded playlist exists; every other way through this
                    // block reports ERROR_EXPANDING.
                    boolean inErrorState = true;
                    // A builder cancelled during build takes precedence over whatever build
                    // returned.
                    if(builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        inErrorState = false;
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is given the expanded playlist, which currentPlaylist below
                        // takes too.
                        AudioService.onPlaylistExpanded(expanded);

                        Intent done = new Intent();
                        done.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        done.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(done);

                        // Saving follows the EXPANDED broadcast, so the status then moves on to
                        // SAVING and to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, saveAsFilename);
                        }
                    }

                    if (inErrorState) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist toSave = currentPlaylist;
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(toSave, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the job running
        // now instead of waiting behind it.
        if(intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistStorage.State.CANCELLED;
            }
            if(builder != null) {
                builder.cancel();
            }
            // The CANCEL intent is still passed to super and queued; onHandleIntent does nothing
            // with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Field and preferences are updated together so this instance and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveToPrefs(STATUS_KEY, status);
    }

    private void saveToPrefs(String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString(key, val.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editPrefs.commit();
            }
        }
    }

    private void broadcastError(String filename) {
        broadcastError(filename, null);
    }

    /**
     * Carries the current status name, plus the filename and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { error.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { error.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(error);
    }

    private void broadcastSaved(String filename) {
        Intent done = new Intent();
        done.setAction(BROADCAST_PLAYLIST_SAVED);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(done);
    }

    /**
     * Also names the private preferences file that holds the persisted status.
     */
    private static final String CLASSNAME = "com.prinovan.sukisivam.Audioplayer_1619450705_536a686596.PlaylistManager";
    public static final String ACTION_LOAD = CLASSNAME + ".action.LOAD";
    public static final String ACTION_SAVE = CLASSNAME + ".action.SAVE";
    public static final String ACTION_EXPAND = CLASSNAME + ".action.EXPAND";
    public static final String ACTION_CANCEL = CLASSNAME + ".action.CANCEL";

    private static final String STATUS_KEY = "STATUS";

    static final String EXTRA_FILENAME = "com.prinovan.sukisivam.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.prinovan.sukisivam.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prinovan.sukisivam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.prinovan.sukisivam.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.prinovan.sukisivam.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.prinovan.sukisivam.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prinovan.sukisivam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.prinovan.sukisivam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.prinovan.sukisivam.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED = CLASSNAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = CLASSNAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = CLASSNAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = CLASSNAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = CLASSNAME + ".broadcast.ERROR";

    /**
     * Every ACTION and BROADCAST string starts with this prefix; the EXTRA keys use a different
     * one.
     */
    public static String getPackagePrefix() {
        return CLASSNAME + ".";
    }
}
