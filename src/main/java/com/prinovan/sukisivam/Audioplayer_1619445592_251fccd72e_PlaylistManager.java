package com.prinovan.sukisivam;

import static com.prinovan.sukisivam.PlaylistStatus.*;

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
 * Load, expand or store a playlist in a background thread, using {@link IntentService}.
 */
public class Audioplayer_1619445592_251fccd72e_PlaylistManager extends IntentService {
	/** Action to load a stored playlist */
	private static final String ACTION_LOAD = "com.prinovan.sukisivam.Audioplayer_1619445592_251fccd72e.PlaylistManager.action.LOAD";
	/** Action to expand the current playlist */
	private static final String ACTION_EXPAND = "com.prinovan.sukisivam.Audioplayer_1619445592_251fccd72e.PlaylistManager.action.EXPAND";
	/** Action to save the current playlist */
	private static final String ACTION_SAVE = "com.prinovan.sukisivam.Audioplayer_1619445592_251fccd72e.PlaylistManager.action.SAVE";
	/**
	 * Handled in onStartCommand on the main thread, so a cancel takes effect without waiting
	 * behind queued work; onHandleIntent ignores it.
	 */
	private static final String ACTION_CANCEL = "com.prinovan.sukisivam.Audioplayer_1619445592_251fccd72e.PlaylistManager.action.CANCEL";

	/** Prefix for all broadcast constants. */
	private static final String SERVICE_PACKAGE = getPackagePrefix();
	/** The default age in milliseconds after which a stored playlist is considered stale. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours
	/**
	 * Extra: the filename to load or store.
	 */
	private static final String EXTRA_FILENAME = "com.prinovan.sukisivam.PlaylistManager.extra.FILENAME";
	/**
	 * Extra: the playlist ID.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.prinovan.sukisivam.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra: flag to indicate that the playlist should be saved after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prinovan.sukisivam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra: the current status of the service.
	 */
	private static final String EXTRA_STATUS = "com.prinovan.sukisivam.PlaylistManager.extra.STATUS";
	/**
	 * Extra: the maximum age of the stored playlist in milliseconds.
	 * <p>
	 * Playlists older than or with timestamps in the future compared to this age
	 * will be considered stale and not loaded.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.prinovan.sukisivam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Extra: resource ID of string-array containing the audio files.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.prinovan.sukisivam.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra: resource ID of string-array containing the audio track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.prinovan.sukisivam.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra: resource ID of string-array containing the audio track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prinovan.sukisivam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra: resource ID of string-array containing the audio track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prinovan.sukisivam.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Broadcast action: playlist loaded */
	private static final String PLAYLIST_LOADED_EVENT = SERVICE_PACKAGE + "broadcast.PLAYLIST_LOADED";
	/** Broadcast action: playlist not loaded */
	private static final String PLAYLIST_NOT_LOADED_EVENT = SERVICE_PACKAGE + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast action: playlist saved */
	private static final String PLAYLIST_SAVED_EVENT = SERVICE_PACKAGE + "broadcast.PLAYLIST_SAVED";
	/** Broadcast action: playlist expanded */
	private static final String PLAYLIST_EXPANDED_EVENT = SERVICE_PACKAGE + "broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action: playlist error */
	private static final String PLAYLIST_ERROR_EVENT = SERVICE_PACKAGE + "broadcast.ERROR";

	/** 
	 * The current status of the playlist manager.
	 */
    private volatile PlaylistStatus status = UNKNOWN;

    /** The currently-loaded or expanded playlist. */
    private static Playlist currentPlaylist;

    /** Real-time reference for interruption purposes. */
    private volatile Playlist.PlaylistStorage loader;
    /** Real-time reference for interruption purposes. */
    private volatile Playlist.PlaylistBuilder expander;

    /** Whether the current operation has been cancelled. */
    private volatile boolean cancelled;

    /** Allows the service to send broadcasts back to components. */
    private LocalBroadcastManager broadcastManager;

	public Audioplayer_1619445592_251fccd72e_PlaylistManager() {
		super("Audioplayer_1619445592_251fccd72e_PlaylistManager");
	}

	/**
	 * Return the package prefix of this service's actions and broadcasts.
	 * @return the prefix
	 */
	public static String getPackagePrefix() {
		// Ends with a dot so the broadcast names can be appended directly; putStatus strips that
		// dot to get the preferences file name, which must match the literal used in readStatus.
		return "com.prinovan.sukisivam.Audioplayer_1619445592_251fccd72e.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Interrupt running storage work unless a save is in progress
		if ( status != SAVING && loader != null && ( loader.isLoading() || loader.isSaving() )) {
			// A save is never interrupted here, so a playlist being written is not left
			// half-stored when the service is destroyed.
			loader.state = Playlist.PlaylistStorage.State.CANCELLED;
		}
		if( expander != null && ( expander.isPending() || expander.isRunning() )) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Create an intent to start this service to load a playlist from storage.
	 * 
	 * @param context context to use for the intent
	 * @param filename the name from which to load the playlist
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
		        Audioplayer_1619445592_251fccd72e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME , filename);
		// A max age of zero turns the staleness check off, so playlists loaded through this intent
		// are accepted whatever their timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS , 0L);
        return intent;
	}
	
	/**
	 * Returns a playlist loaded from local storage.
	 * <p>Blocks the calling thread until done.
	 * 
	 * @param filename the filename to read
	 * @param maxAge the maximum age in milliseconds for the stored playlist before it is considered stale.
	 * @return the Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The loader is assigned to the field before reading so onStartCommand and onDestroy can
		// cancel it while read blocks.
		if ((loader = new Playlist.PlaylistStorage()) != null) {
			PlaylistStatus statusOnError;
			try {
				// The time is taken before the read, so a slow read does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if ( ! loader.isCancelled() && ! loader.isFailed() ) {
					// Loading completed
					long age = now - loader.timestamp;
					// A negative age means the stored timestamp lies in the future; it counts as
					// stale too. With the 24-hour default, a playlist written 25 hours ago gives
					// age 90000000 > 86400000 and is rejected.
					if ( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
						// Loaded playlist is too old; return nothing
						setStatus(STALE);
						return playlist;
					}
					playlist = loader.read(this);
					setStatus(FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if ( loader.isFailed() ) {
					setStatus(ERROR_LOADING);
				}
				// If the read was cancelled, null is returned without a status change; the caller
				// finds it through the cancelled flags.
				return playlist;
			} catch (FileNotFoundException e) {
				statusOnError = NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				statusOnError = ERROR_LOADING;
			}
			setStatus(statusOnError);
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always sets it to 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS , DEFAULT_MAX_AGE_MILLISECS );
				if ( filename != null && ! "".equals(filename) ) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports an
					// error even if a playlist was produced.
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						// Loading was cancelled: notify listeners
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ( loadedPlaylist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( PLAYLIST_LOADED_EVENT );
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only after a successful,
						// uncancelled load.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast( broadcastIntent );
					} else {
						// Load failed: notify listeners
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( PLAYLIST_NOT_LOADED_EVENT);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast( broadcastIntent );
					}
				} else {
					setStatus(ERROR_LOADING);					
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// The static field is copied once so the whole expansion works on one base even if
				// setCurrentPlaylist runs meanwhile.
				Playlist base = currentPlaylist;
				if ( base != null ) {
					String playlistId = base.id;
					Playlist extendedPlaylist = null;
					// A missing resource ID extra stays 0, and getStringArray then throws instead
					// of returning an empty array.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String extendedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
						! "".equals(extendedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Expand the local playlist
					if ( ! cancelled ) {
						if ( base != null ){
							Resources resources = getResources();
							if (resources != null ) {
								expander = new Playlist.PlaylistBuilder(base.id, base.name);
								if ((expander != null)) {
									String[] sourceFiles = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Copy the current playlist options
									expander.author = base.author;
									expander.artworkUrl = base.artworkUrl;
									expander.description = base.description;
									expander.category = base.category;
									// Extend the playlist
									extendedPlaylist =
										expander
											.addTracks(sourceFiles, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					} else {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					}
					if ( expander != null && expander.isCancelled() ) {
						// Expansion was cancelled: notify listeners
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if ( extendedPlaylist != null ) {
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(extendedPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( PLAYLIST_EXPANDED_EVENT );
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = extendedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, extendedPlaylist.id);
						broadcastManager.sendBroadcast( broadcastIntent );
						if ( saveAfterExpanding ) {
							// Saving runs on this worker thread after the expanded broadcast, so
							// listeners see the expansion before the file is written.
							savePlaylist(extendedPlaylist, extendedFilename);
						}
					} else {
						setStatus( ERROR_EXPANDING );
						broadcastError(null, playlistId);
					}
				} else {
					setStatus( ERROR_EXPANDING );
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// If no playlist is loaded yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Save the given playlist.
	 * @param playlist the playlist to save
	 * @param filename the name under which to save it
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		boolean doSave;
		// A null playlist or a null or empty filename skips the write and falls through to the
		// error broadcast.
		if (doSave = playlist != null && filename != null && ! "".equals(filename) ) {
			setStatus(SAVING);
			// Replaces any earlier load reference, so a later cancel targets this write.
			loader = new Playlist.PlaylistStorage(playlist);
			try {
				if(doSave && loader != null) {
					loader.write(this, filename);
					// A write that ended cancelled or failed is not reported as saved.
					if ( loader.isCancelled() || loader.isFailed() ) {
						throw new IOException("Playlist not saved: " + filename);
					}
					setStatus(SAVED);
					broadcastPlaylistSaved(filename);
				}
				// Reached only on success; an IOException falls through to the error status and
				// broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus( ERROR_SAVING );
		broadcastError(filename, null);
	}

	/**
	 * Broadcast an intent to indicate that the playlist has been saved.
	 * @param filename the name under which the playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( PLAYLIST_SAVED_EVENT );
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Broadcast an intent to indicate that an error has occurred.
	 * @param filename the file used by the current playlist request, if any
	 * @param playlistId the playlist used by the current playlist request, if any
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( PLAYLIST_ERROR_EVENT );
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Listeners read the failure reason from the status set just before the call, so setStatus
		// must come first.
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Each change is also written to preferences, so other components can query progress through
	 * readStatus without binding to the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus( "STATUS", status);		
	}

	/**
	 * Save the specified status value to the private preferences using the specified key if possible.
	 * 
	 * @param key the preference key
	 * @param value the status value
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SERVICE_PACKAGE.substring(0, SERVICE_PACKAGE.length() - 1), MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before the next
				// step; this runs on the worker thread.
				prefsEditor.commit();				
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be blocked, setting the flags the
		// worker checks after each step.
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
		{
			cancelled = true;
			
			// Interrupt any running operation
			if( loader != null ) {
				loader.state = Playlist.PlaylistStorage.State.CANCELLED;				
			}
			if( expander != null ) {
				expander.cancel();				
			}

			// The cancel intent is still passed to super, so it is queued and later reaches
			// onHandleIntent, where it does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Determine from the stored status if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == EXPANDING;
    }

    /**
     * Return the status value previously saved into the private preferences, if present.
     * Return {@link PlaylistStatus#UNKNOWN} as a default value.
     * 
     * @param context the context whose preferences to query
     * @return the status value
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences("com.prinovan.sukisivam.Audioplayer_1619445592_251fccd72e.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    		status =  PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
    	return status;
	}

	/**
     * Determine from the stored status if a playlist is being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return
    		status == LOADING
    		||
    		status == EXPANDING;
    }

	/**
	 * Determine from the stored status if a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return
			status == SAVING
			||
			status == EXPANDING;
	}

	/**
	 * Static, so the playlist outlives the service instance that loaded it and is shared across
	 * components.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1619445592_251fccd72e_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
