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
 * Manages (loads, expands, saves) a playlist of audio items
 * asynchronously.
 *
 * The playlist manager uses the {@link Playlist.PlaylistStorage} helper class
 * to load/save playlists and the {@link Playlist.PlaylistBuilder} to expand
 * playlists.
 *
 * The most recently loaded or expanded playlist is kept in a static field.
 *
 * The most recent status of the playlist manager is also recorded in a shared
 * preference. Retrieve it using {@link #getStatus(ContextWrapper)}
 *
 * The following broadcasts may be sent:<br>
 * <table style="border 1px solid black; border-collapse: collapse;">
 * <tr><th>Broadcast</th><th>Description</th></tr>
 * <tr><td>{@value #BROADCAST_PLAYLIST_LOADED}</td><td>A playlist was
 *  sucessfully loaded</td></tr>
 * <tr><td>{@value #BROADCAST_PLAYLIST_NOT_LOADED}</td><td>A playlist could
 * not be loaded</td></tr>
 * <tr><td>{@value #BROADCAST_PLAYLIST_EXPANDED}</td><td>A playlist was
 * successfully expanded</td></tr>
 * <tr><td>{@value #BROADCAST_PLAYLIST_SAVED}</td><td>A playlist was
 * successfully saved</td></tr>
 * <tr><td>{@value #BROADCAST_ERROR}</td><td>An error has occured
 *  or an operation was cancelled</td></tr>
 * </table>
 */
public class Audioplayer_1619450319_18e9599dd8_PlaylistManager extends IntentService {
	/**
	 * Intent action to load a playlist from disk storage. Use
	 * {@link #getActionPrefix()} to create a fully qualified intent action.
	 */
	protected static final String ACTION_LOAD =
		"action.LOAD";

	/**
	 * Intent action to expand the playlist stored in
	 * {@link Audioplayer_1619450319_18e9599dd8_PlaylistManager#currentPlaylist}
	 * Use {@link #getActionPrefix()} to create a fully qualified intent action.
	 */
	protected static final String ACTION_EXPAND =
		"action.EXPAND";

	/**
	 * Intent action to save the {@link Playlist} in
	 * {@link Audioplayer_1619450319_18e9599dd8_PlaylistManager#currentPlaylist}
	 * to disk storage. Use {@link #getActionPrefix()} to create a fully
	 * qualified intent action.
	 */
	protected static final String ACTION_SAVE =
		"action.SAVE";

	/**
	 * Intent action to cancel a previous loading, expanding or saving
	 * operation. Use {@link #getActionPrefix()} to create a fully qualified
	 * intent action.
	 */
	protected static final String ACTION_CANCEL =
		"action.CANCEL";

	/**
	 * Intent action sent when a {@link Playlist} was sucessfully loaded
	 * from disk storage. Use {@link #getActionPrefix()} to create a fully
	 * qualified intent action.
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED =
		"broadcast.PLAYLIST_LOADED";

	/**
	 * Intent action sent when a {@link Playlist} could not be loaded.
	 * Use {@link #getActionPrefix()} to create a fully qualified intent
	 * action.
	 */
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Intent action sent when a {@link Playlist} was successfully
	 * expanded. Use {@link #getActionPrefix()} to create a fully qualified
	 * intent action.
	 */
	protected static final String BROADCAST_PLAYLIST_EXPANDED =
		"broadcast.PLAYLIST_EXPANDED";

    /**
	 * Intent action for a {@link Playlist} was successfully saved.
	 * Use {@link #getActionPrefix()} to create a fully qualified intent action.
	 */
	protected static final String BROADCAST_PLAYLIST_SAVED =
		"broadcast.PLAYLIST_SAVED";

	/**
	 * Intent action sent when an operation failed or was cancelled.
	 * Use {@link #getActionPrefix()} to create a fully qualified intent
	 * action.
	 */
	protected static final String BROADCAST_ERROR =
		"broadcast.ERROR";

	/**
	 * Intent extra containing the file path to save a {@link Playlist} to
	 * or load a {@link Playlist} from.
	 */
	protected static final String EXTRA_FILENAME =
		"com.prinovan.sukisivam.PlaylistManager.extra.FILENAME";
	/**
	 * Intent extra containing the maximum age in milliseconds that a loaded
	 * playlist may have.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS =
		"com.prinovan.sukisivam.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Intent extra containing the resource id of a list of source files
	 * or directories.
	 */
	protected static final String EXTRA_FILES_RES_ID =
		"com.prinovan.sukisivam.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Intent extra containing the resource id of a list of track titles.
	 */
	protected static final String EXTRA_TITLES_RES_ID =
		"com.prinovan.sukisivam.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Intent extra containing the resource id of a list of track descriptions.
	 */
	protected static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.prinovan.sukisivam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra containing the resource id of a list of track types.
	 */
	protected static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.prinovan.sukisivam.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent extra containing the playlist id of the playlist concerned by
	 * a broadcast.
	 */
	protected static final String EXTRA_PLAYLIST_ID =
		"com.prinovan.sukisivam.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Intent extra containing the setting to determine if the application
	 * should save the current playlist after expanding it.
	 */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.prinovan.sukisivam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Intent extra containing the status code describing the most recent
	 * status associated with the playlist manager.
	 */
	protected static final String EXTRA_STATUS =
		"com.prinovan.sukisivam.PlaylistManager.extra.STATUS";

	/**
	 * Key for storing the status of the playlist manager in a shared
	 * preference.
	 */
	protected static final String STATUS =
		"STATUS";

	/**
	 * The most recently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Object for loading and saving playlists.
	 */
	private volatile Playlist.PlaylistStorage playlistStore;

	/**
	 * Object for expanding a playlist from resource lists.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Local broadcast manager for sending results to listeners.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Most recent status associated with the playlist manager. The app can
	 * query this status using {@link #getStatus(ContextWrapper)}.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Set when the playlist manager was cancelled.
	 */
	private volatile boolean cancelled;


	/**
	 * Default constructor. Identifies this service as the
	 * PlaylistManagerService.
	 */
	public Audioplayer_1619450319_18e9599dd8_PlaylistManager() {
		// The name only labels the worker thread; IntentService runs every queued intent on that
		// one thread, one at a time, so load, expand and save never overlap.
		super("Audioplayer_1619450319_18e9599dd8_PlaylistManager");
	}


    /**
	 * Creates an intent that will cause
	 * {@link Audioplayer_1619450319_18e9599dd8_PlaylistManager} to load an
	 * existing playlist regardless of its age.
	 * @param context A context to address the
	 * Audioplayer_1619450319_18e9599dd8_PlaylistManager intent service class
	 * @param filename The full name or relative path of the playlist file to
	 * load.
	 * @return An intent that will cause
	 * Audioplayer_1619450319_18e9599dd8_PlaylistManager to load the specified
	 * playlist from disk storage.
	 */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null,
				context, Audioplayer_1619450319_18e9599dd8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so the file is loaded
		// however old it is; this differs from the one-day default used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Tries to load a playlist from storage if it is not older than a given
	 * maximum age.
	 * @param filename Full filename including relative path of file to load
	 * @param maxAgeMillisecs Maximum age in milliseconds of the playlist file
	 *  to be accepted as valid to load
	 * @return The loaded playlist or null if there was an error or playlist
	 * was older than the maximum age
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		// initialize the storage container for loading a playlist
        playlistStore = new Playlist.PlaylistStorage();
		if (playlistStore != null) {
			try{
				// mark the time before loading to later determine the age
				// of the loaded playlist
				long currentTime = System.currentTimeMillis();

				// determine the file save time
				playlistStore.open(this, filename);

				// don't load the playlist if reading was cancelled or failed
				if (playlistStore.isCancelled()
						|| playlistStore.isFailed()) {
					// A failed read is ERROR_LOADING; a cancelled one keeps LOADING, and the
					// caller then sees the cancelled store.
					if (playlistStore.isFailed()) {
						setStatus(ERROR_LOADING);
					}
					return null;
                }

                // determine how long it was ago that the playlist was saved
                long playlistAge = currentTime - playlistStore.timestamp;

                // check the age of the file again maximum allowed age
                if (maxAgeMillisecs > 0
                        && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(STALE);
					return null;
				}

				// if we are here, the playlist file is no older than the
				// allowed maximum
				loadedPlaylist = playlistStore.read(this);

				// record that the playlist was loaded successfully
				setStatus(FRESH);

				// pass the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(loadedPlaylist);

			} catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND without a stack trace, so callers can
                // tell it apart from a read failure.
                setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}


	/**
	 * Returns the most recent status of the playlist manager
	 * @param c A context to retrieve the shared preference
	 * @return The most recent status of the playlist manager
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		// initialize the current status as UNKNOWN.
        PlaylistStatus playlistStatus = UNKNOWN;

		// open the shared preferences of the playlist manager.
        SharedPreferences sp = c.getSharedPreferences(
				"com.prinovan.sukisivam.Audioplayer_1619450319_18e9599dd8.PlaylistManager",
				Context.MODE_PRIVATE);
		// get the status or UNKNOWN if it is not stored in the preferences
		if (sp != null && sp.contains(STATUS)) {
            // valueOf throws if the stored text is not the name of a PlaylistStatus constant, so
            // the names written by saveStatus must stay in step with the enum.
            playlistStatus = PlaylistStatus.valueOf(
                    sp.getString(STATUS, UNKNOWN.name()));
		}
		return playlistStatus;
	}


	/**
	 * Get the unique prefix for action Strings used when broadcasting events
	 * from the Playlist Manager
	 * @return The prefix used to generate unique action strings for events
	 * from the Playlist Manager.
	 */
	public static String getActionPrefix() {
		return "com.prinovan.sukisivam.Audioplayer_1619450319_18e9599dd8.PlaylistManager.";
	}


	/**
	 * Allows the Audio Service to hand the most recently loaded
	 * or expanded playlist over to the Playlist Manager so that it can be
	 * expanded or saved without opening it from disk.
	 * @param playlist The loaded or recently expanded playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Saves a playlist to disk.
	 * @param playlist The playlist to save
	 * @param filename The full file name and relative path of the file to
	 * save the playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// An empty file name is rejected like null, so an empty name never reaches the storage
		// layer.
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

        setStatus(SAVING);
		playlistStore = new Playlist.PlaylistStorage(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.write(this, filename);
				// A write that ended cancelled or failed is not reported as saved.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					throw new IOException("Playlist not saved: " + filename);
				}
                setStatus(SAVED);
				sendSavedBroadcast(filename);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}


	/**
	 * Stores the current status in a shared preference so that it can be
	 * retrieved using {@link #getStatus(ContextWrapper)}
	 * @param status The current status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The field and the shared preference are updated together: the field feeds the
		// broadcasts' EXTRA_STATUS, the preference is what getStatus reads from other components.
		saveStatus(STATUS, status);
	}


	/**
	 * Sends a broadcast after successfully saving a playlist
	 * @param filename File name and path or URI identifying the playlist
	 */
	private void sendSavedBroadcast(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * Saves a new status into a shared preference so that it can be queried
	 * in other parts of the application.
	 * @param key The key to store the new status in the preference
	 * @param value The current status of the playlist manager which can be
	 * stored in a shared preference.
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		// open the shared preferences of the playlist manager.
		SharedPreferences sp = getSharedPreferences(
				"com.prinovan.sukisivam.Audioplayer_1619450319_18e9599dd8.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			// get the editor of the shared preferences and store the current
			// status
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new status.
				spe.commit();
			}
		}
	}


	/**
	 * Sends an error broadcast carrying the current status.
	 * @param filename File name and path or URI identifying the playlist
	 * @param playlistId The identifier of the playlist that had been loading,
	 *  expanding or saving when the error occured.
	 */
	private void sendErrorBroadcast(final String filename,
			final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read here, so setStatus must be called before this method for the
        // broadcast to carry the right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * Returns the most recently loaded or expanded playlist.
	 * @return The playlist that was most recently loaded or expanded.
	 */
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
	}


	/**
	 * Determines if the current playlist is being expanded.
	 * @param c The context of the current application to retrieve the
	 *  shared preferences.
	 * @return true if the current playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == EXPANDING;
	}

	/**
	 * Determines if the current playlist is being loaded or expanded.
	 * @param c The context of the current application to retrieve the
	 *  shared preferences.
	 * @return true if the current playlist is either being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus currentStatus = getStatus(c);
        return currentStatus == LOADING || currentStatus == EXPANDING;
	}

    /**
	 * Determines if the current playlist is being saved or expanded.
	 * @param c The context of the current application to retrieve the
	 *  shared preferences.
	 * @return true if the current playlist is either being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus currentStatus= getStatus(c);
        return currentStatus== SAVING || currentStatus == EXPANDING;
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// stop any loading or expanding operations that may still
		// be running when the service is destroyed
        if (status != SAVING) {
            if (playlistStore  != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                // set the cancel state for the playlist store
                playlistStore.state = Playlist.PlaylistStorage.State.CANCELLED;
            }
        }
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// cancel the expansion operation
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
				setStatus(LOADING);

                final String filepath =
                        intent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                final long maxAgeMilliSeconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                if (filepath == null || "".equals(filepath)) {
                    // set the error status of the manager
                    setStatus(ERROR_LOADING);
                    sendErrorBroadcast(filepath, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(filepath, maxAgeMilliSeconds);
                // Cancellation is checked after loading, whatever its result, so a cancel always
                // ends in CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
                if (cancelled
                        || playlistStore != null && playlistStore.isCancelled()
                        || playlistExpander != null && playlistExpander.isCancelled()) {
                    // set an error status of the manager
                    setStatus(CANCELLED_LOADING);
                    // send an error broadcast without a playlist id
                    sendErrorBroadcast(filepath, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    // send the loaded playlist to all interested listeners
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix()
                            + BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the current one before listeners are told, so a
                    // listener that asks for it, or sends an expand, finds it.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // send a broadcast with the status set while loading
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix()
                            + BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The not-loaded broadcast carries the status left by loadPlaylist, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
				return;

            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(EXPANDING);
                // expand the "current" playlist which had been loaded or
                // previously expanded
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // A missing resource id extra gives 0, for which getStringArray below throws,
                    // so all four ids must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);

					// A null file name still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

					String[] audioSources;
					String[] audioTitles;
					String[] audioDescriptions;
					String[] trackTypeNames;
					Playlist expandedPlaylist = null;

					if (cancelled) {
						// set the expand cancelled info of the manager
						setStatus(CANCELLED_EXPANDING);
						// send an error broadcast to let listeners know
						sendErrorBroadcast(null, playlistToExpand.id);
						return;
					} else {
						final Resources r = getResources();
						if (r != null && playlistToExpand != null) {
							playlistExpander = new Playlist.PlaylistBuilder(
									playlistToExpand.id,
									playlistToExpand.name);
							if (playlistExpander != null) {
								audioSources = r.getStringArray(filesResId);
								audioTitles = r.getStringArray(
										titlesResId);
								audioDescriptions = r.getStringArray(
										descriptionsResId);
								trackTypeNames = r.getStringArray(
										trackTypesResId);

								// copy the settings of the current playlist
								playlistExpander.notes = playlistToExpand.notes;
								playlistExpander.tags = playlistToExpand.tags;
								playlistExpander.tagMode = playlistToExpand.tagMode;
								playlistExpander.sortOrder = playlistToExpand.sortOrder;

								// generate the playlist using the sources and titles set
                                expandedPlaylist = playlistExpander.addTracks(audioSources,
                                        audioTitles,
                                        audioDescriptions,
										trackTypeNames).build();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expansion never replaces the
					// current playlist even when build returned a result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// set the expand cancelled info of the manager
						setStatus(CANCELLED_EXPANDING);
						// send an error broadcast to let listeners know
						sendErrorBroadcast(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(EXPANDED);
						// notify the audio service about the expanded playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// send the playlist to the audio service and all other listeners
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one only after success,
                        // so a failed expansion keeps the previous playlist for a retry.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// the expansion operation was not successful.
						setStatus(ERROR_EXPANDING);
						// send an error broadcast
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					// we have no current playlist to expand
                    setStatus(ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
				return;

            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                // let listeners know that we are saving a playlist
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            // Cancel is handled here on the main thread when the intent arrives; in onHandleIntent
            // it would only run after the queued work it is meant to stop.
            if ((Audioplayer_1619450319_18e9599dd8_PlaylistManager.getActionPrefix()
                    + ACTION_CANCEL).equals(intent.getAction())) {
				// set the cancelled flag
				cancelled = true;

				// cancel any saving, loading or expanding operations
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStorage.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stop self
				stopSelf();
			}
		}
		// The cancel intent is still queued to the parent, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
