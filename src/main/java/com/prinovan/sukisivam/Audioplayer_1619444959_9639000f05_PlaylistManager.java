/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. The current playlist sits in a static field
 * shared with callers: LOAD fills it from a file, EXPAND builds a larger playlist from it out of
 * string-array resources and replaces it, and SAVE writes it out. EXPAND and SAVE therefore need a
 * LOAD or setLoadedPlaylist first, or they report an error. Each status change is kept in a
 * volatile field and also committed to private shared preferences, where readStatus and its
 * helpers read it. CANCEL takes effect in onStartCommand on the main thread, which marks the
 * running storage or builder cancelled and stops the service.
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

public class Audioplayer_1619444959_9639000f05_PlaylistManager extends IntentService
{        
	/**
	 * Obtained in onCreate, so every broadcast from this service stays inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;
    /**
     * Storage object for the load or save in progress, replaced on each one; it is volatile
     * because onStartCommand and onDestroy set its state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistStorage loader;
    /**
     * Builder for the expansion in progress, kept so that CANCEL and onDestroy can cancel it from
     * the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it is shared by the static accessors and outlives a single service instance for
     * as long as the process lives.
     */
    private static Playlist loadedPlaylist;
    /**
     * Last status set on this instance; broadcastError(filePath, playlistId) reports this value,
     * so callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by CANCEL in onStartCommand, which also stops the service; a new instance
     * starts with it false.
     */
    private volatile boolean cancelled;
    
    /**
     * Name of the shared preferences file where putStatus writes the status and readStatus reads
     * it.
     */
    private static final String PREFERENCES_NAME = "com.prinovan.sukisivam.Audioplayer_1619444959_9639000f05.PlaylistManager";
    
    /**
     * Broadcast actions sent to local receivers, each with CATEGORY_DEFAULT; the error actions
     * carry the status name in the STATUS extra.
     */
    private static final String PLAYLIST_LOADED = "com.prinovan.sukisivam.Audioplayer_1619444959_9639000f05.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.prinovan.sukisivam.Audioplayer_1619444959_9639000f05.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.prinovan.sukisivam.Audioplayer_1619444959_9639000f05.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.prinovan.sukisivam.Audioplayer_1619444959_9639000f05.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = "com.prinovan.sukisivam.Audioplayer_1619444959_9639000f05.PlaylistManager.broadcast.ERROR";

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is also caught earlier in
     * onStartCommand.
     */
    private static final String LOAD = "com.prinovan.sukisivam.Audioplayer_1619444959_9639000f05.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.prinovan.sukisivam.Audioplayer_1619444959_9639000f05.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.prinovan.sukisivam.Audioplayer_1619444959_9639000f05.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.prinovan.sukisivam.Audioplayer_1619444959_9639000f05.PlaylistManager.action.CANCEL";
        
    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    private static final String FILENAME = "com.prinovan.sukisivam.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID = "com.prinovan.sukisivam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS = "com.prinovan.sukisivam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = "com.prinovan.sukisivam.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.prinovan.sukisivam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.prinovan.sukisivam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.prinovan.sukisivam.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String STATUS = "com.prinovan.sukisivam.PlaylistManager.extra.STATUS";

    /**
     * Boolean extra on EXPAND asking for the expanded playlist to be written to the FILENAME path.
     */
    private static final String SAVE_AFTER_EXPANDING = "com.prinovan.sukisivam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences key under which the status enum name is stored.
     */
    private static final String KEY_STATUS = "STATUS";
	    
    public static String getActionPrefix() { return "com.prinovan.sukisivam.Audioplayer_1619444959_9639000f05.PlaylistManager."; }
    
    public Audioplayer_1619444959_9639000f05_PlaylistManager() {
        super("Audioplayer_1619444959_9639000f05_PlaylistManager");
    }
    
    /**
     * Passes a maximum age of 0, so loadPlaylist accepts the file whatever its timestamp; the
     * 24-hour default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filePath) {
       Intent i = new Intent(LOAD, null, context, Audioplayer_1619444959_9639000f05_PlaylistManager.class);
        i.putExtra(FILENAME, filePath);
        i.putExtra(MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Returns the playlist only if the file opens and is fresh enough; otherwise it returns null
     * and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING. If the open ends
     * cancelled but not failed, status stays LOADING and onHandleIntent picks up the cancellation.
     * Example: with maxAgeMillis 86,400,000 and a file written 90,000,000 ms ago, age exceeds the
     * limit, giving STALE and null. A timestamp later than the current time gives a negative age,
     * which is rejected unless maxAgeMillis is zero or less.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            try {
                // Taken before opening, so the age is measured from the moment the load started.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filePath);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long lastModified = loader.timestamp;
                    long age = currentTimeMillis - lastModified;
                    // A maximum age of zero or less accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * A null playlist or a null or empty path skips the write and goes straight to ERROR_SAVING.
     * On success, status becomes SAVED and PLAYLIST_SAVED is sent, and the early return skips the
     * error path. Every IOException ends in ERROR_SAVING, including the one thrown for a cancelled
     * or failed write.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filePath);
                    // A write that ended cancelled or failed is not reported as saved.
                    if (loader.isCancelled() || loader.isFailed()) {
                        throw new IOException("Playlist not saved: " + filePath);
                    }
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filePath);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();                    
                }
            }
        }
        // Reached for invalid arguments and for any failed write; the error broadcast carries the
        // path even when it is null or empty.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);        
    }
 
    /**
     * Updates the in-memory status and its persisted copy together, so readStatus from other
     * components matches this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }
    
    /**
     * commit() writes synchronously, so the new value is readable through readStatus by the time
     * setStatus returns; the enum is stored by name.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    private void broadcastPlaylistSaved(String filePath) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME, filePath);
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Sends the generic ERROR action with the current status field, so the status must be set
     * before this is called.
     */
    private void broadcastError(String filePath, String playlistId) {
        broadcastError(ERROR, status.name(), filePath, playlistId);
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for either
     * extra being missing.
     */
    private void broadcastError(String action, String statusName, String filePath, String playlistId) {
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS, statusName);
        if (filePath != null) {
            i.putExtra(FILENAME, filePath);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the enum name
     * written by putStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While a save is in progress, the storage is left running so the write can finish; otherwise
     * an active load or save is marked cancelled. A pending or running expansion is always
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistStorage.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filePath = intent.getStringExtra(FILENAME);
                // Without the extra, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, or
                // one day.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filePath != null && !"".equals(filePath))
                {
                    Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is neither stored nor broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    }
                    else if (playlist != null)
                    {
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getLoadedPlaylist
                        // see the new playlist.
                        loadedPlaylist = playlist;
                        i.putExtra(FILENAME, filePath);
                        i.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    else 
                    {
                        // The status from loadPlaylist, such as STALE or NOT_FOUND, goes out under
                        // the PLAYLIST_NOT_LOADED action, not ERROR.
                        broadcastError(PLAYLIST_NOT_LOADED, status.name(), filePath, null);
                    }
                }
                else 
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            }
            else if (EXPAND.equals(action)) {            
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                String filePath = null;
                boolean saveAfterExpanding = false;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(ERROR, PlaylistStatus.ERROR_EXPANDING.name(), null, null);
                    return;
                } else {                
                    playlistId = playlist.id;
                    // Resource ids default to 0 when the extra is missing.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                                                            
                    filePath = intent.getStringExtra(FILENAME);
                    // A null path passes this test, because "".equals(null) is false; savePlaylist
                    // then rejects it with ERROR_SAVING.
                    if (!"".equals(filePath)) saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    
                	if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(ERROR, PlaylistStatus.CANCELLED_EXPANDING.name(), null, playlist.id);                    		            		
                        return;
                	} else {                    	
	                    Resources resources = getResources();
	                    if (playlist != null && resources != null) {
		                    // The builder takes the loaded playlist's id and name, and the next
		                    // lines copy its description, album, artist and cover art. The tracks
		                    // come from the four parallel resource arrays.
		                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
	                        if (expander != null) {
		                        String[] files = resources.getStringArray(filesResId);
		                        String[] titles = resources.getStringArray(titlesResId);
		                        String[] descriptions = resources.getStringArray(descriptionsResId);
		                        String[] trackTypeNames = resources.getStringArray(trackTypesResId);
	
								expander.description = playlist.description;
								expander.album = playlist.album;
								expander.artist = playlist.artist;
								expander.coverArt = playlist.coverArt;
		                        	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
	                        }
	                    }
                    }
                }
                // A cancelled builder outranks any result it produced, so nothing is published or
                // saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(ERROR, PlaylistStatus.CANCELLED_EXPANDING.name(), null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the shared playlist after AudioService has been told and before the
                    // broadcast goes out.
                    loadedPlaylist = expandedPlaylist;
                    i.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                    
                    // The save runs through savePlaylist's own status changes, so status moves
                    // from EXPANDED to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filePath);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(ERROR, PlaylistStatus.ERROR_EXPANDING.name(), null, playlistId);
                }
            }
            else if (SAVE.equals(action)) {
                // Saves whatever the static field holds, which may be a playlist set by
                // setLoadedPlaylist or left by an earlier instance.
                setStatus(PlaylistStatus.SAVING);
                String filePath = intent.getStringExtra(FILENAME);
                savePlaylist(loadedPlaylist, filePath);
            }
            else if (CANCEL.equals(action)) {
                // Do nothing - this action just provides a way to wake up the service thread so that onStartCommand can be used to cancel the current thread if it's doing something and finish
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!= null) {
            String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistStorage.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
