/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a status both in a volatile field
 * and in a private SharedPreferences file, so the static readStatus and is... helpers can report
 * it from any component, even after the service has stopped. A loaded or expanded playlist is kept
 * in the static currentPlaylist. Expand reads that playlist, and save writes it out. Cancel is
 * handled in onStartCommand on the main thread: it sets a flag and marks the active storage or
 * builder cancelled, and the worker checks these marks when its current step returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1619444380_5038bd4b81_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
            "com.prinovan.sukisivam.Audioplayer_1619444380_5038bd4b81.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Extras use a shorter prefix than actions and broadcasts, so callers must build keys from
     * these constants rather than from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.prinovan.sukisivam.PlaylistManager.extra.";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String SHARED_PREFS_PLAYLIST_MANAGER =
            "com.prinovan.sukisivam.Audioplayer_1619444380_5038bd4b81.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Used only as the default when a load intent carries no max-age extra.
     */
    private static final long MAX_AGE_24H_MILLISECS = 86400000L; // = 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives a single service instance. The static getter and setter let other
     * classes read or replace it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStorage playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;

    public Audioplayer_1619444380_5038bd4b81_PlaylistManager() {
        super("Audioplayer_1619444380_5038bd4b81_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so the file is read however old it
     * is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audioplayer_1619444380_5038bd4b81_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null for a missing, unreadable, cancelled or stale file and records the reason as
     * the status. Only a fresh read is returned and passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        // The storage is kept in a field so onStartCommand and onDestroy can mark it cancelled
        // while open or read is running.
        playlistLoader = new Playlist.PlaylistStorage();

        try {
            long now = System.currentTimeMillis();

            playlistLoader.open(this, filename);

            // A cancelled open returns null without changing status. onHandleIntent then sees
            // isCancelled and reports CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // A file timestamp in the future gives a negative age, which is also treated as stale.
            // For example, with a max age of 86,400,000 and a file written 25 hours ago, the age
            // is 90,000,000, so the status becomes STALE and no playlist is returned.
            long millisecsAgeOfFile = now - playlistLoader.timestamp;
            if (maxAge > 0 && (millisecsAgeOfFile < 0 || millisecsAgeOfFile > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = playlistLoader.read(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been saved. A stored value must be a PlaylistStatus
     * constant name, as saveStatus writes it, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                ctx.getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1619444380_5038bd4b81_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an error
     * broadcast; an IOException, or a write that ends cancelled or failed, ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips the write and falls through to the
        // shared error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistStorage(playlist);

            try {
                playlistLoader.write(this, filename);

                // A write that ended cancelled or failed is not reported as saved.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // The exception is thrown so that this case reaches the same ERROR_SAVING path
                    // as a real I/O failure.
                    throw new IOException("Playlist not saved: " + filename);
                }

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extra in broadcasts, and the preference lets the static helpers
     * read the same value from outside the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String savedFilename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, savedFilename);
        broadcastManager.sendBroadcast(saved);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences sp =
                getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously on the worker thread, so the status is already
                // stored when setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent err = new Intent();
        err.setAction(BROADCAST_ERROR);
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            err.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            err.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(err);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a reference to
     * a running service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, which relies on onCreate running before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress, the storage is not marked cancelled on destroy, so the
        // write is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistStorage.State.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns,
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an action that matches none of the four, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename check, so the status shows a load in
                // progress as soon as the request starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to a 24-hour limit. Intents from createLoadIntent
                // carry 0, which turns the limit off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_24H_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel that arrives during the load overrides its result, even a successful
                // read that has already been passed to AudioService.onPlaylistLoaded.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Successfully loaded
                    Intent loaded = new Intent();
                    loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                } else {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why no playlist came back: NOT_FOUND, STALE
                    // or ERROR_LOADING.
                    notLoaded.putExtra(EXTRA_STATUS, this.status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoaded);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;

                // Expanding needs a playlist loaded or set earlier. Without one, the request ends
                // with ERROR_EXPANDING and no ids.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;

                // Each resource id defaults to 0 when the extra is absent, so callers must supply
                // all four for the getStringArray calls below to resolve.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename does not, since
                // "".equals(null) is false, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel received before the build starts stops here, before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    playlist.id, playlist.name);
                            if (playlistExpander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);

                                // The builder is created with only the id and name, so the
                                // remaining metadata is copied across from the current playlist.
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.artwork = playlist.artwork;

                                expanded = playlistExpander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                }

                // If the builder was cancelled during addTracks or build, any result is discarded
                // and the cancel is reported instead.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The service is handed the expanded playlist; currentPlaylist is replaced
                    // with it just after.
                    AudioService.onPlaylistExpanded(expanded);

                    // Successfully expanded playlist
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so a later save or expand
                    // works on the expanded list.
                    currentPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                    broadcastManager.sendBroadcast(expandedIntent);

                    // Saving runs after the expanded broadcast, so the final stored status becomes
                    // SAVED or ERROR_SAVING rather than EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again before writing. Setting it here only marks the
                // request as started.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }

            // By the time a cancel intent is dequeued here, onStartCommand has already applied it.
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives. A cancel therefore takes effect at
        // once, instead of waiting behind the request the worker is running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // super.onStartCommand still queues the cancel intent for onHandleIntent, which
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
