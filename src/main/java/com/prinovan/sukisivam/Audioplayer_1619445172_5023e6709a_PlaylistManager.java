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
 * Loads or saves the Playlist, and optionally adds more tracks to it. The
 * Playlist is available in a static variable. Since the class is an
 * IntentService, the code runs off the UI thread.
 */
public class Audioplayer_1619445172_5023e6709a_PlaylistManager extends IntentService {

	/**
	 * Every preference, action and broadcast name below is built from this prefix, so changing it
	 * changes the keys already stored in preferences and the actions receivers filter on.
	 */
	private static final String PACKAGE_PREFIX = "com.prinovan.sukisivam.Audioplayer_1619445172_5023e6709a.";

	private static final String PREFS_NAME = PACKAGE_PREFIX + "PlaylistManager";

	private static final String KEY_PREFIX = PACKAGE_PREFIX + "PlaylistManager" + ".";

	private static final String ACTION_PREFIX = KEY_PREFIX + "action.",
			ACTION_LOAD = ACTION_PREFIX + "LOAD", ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
			ACTION_SAVE = ACTION_PREFIX + "SAVE", ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Extras use a different prefix from actions and broadcasts; senders and receivers must use
	 * these exact constants rather than rebuild the strings.
	 */
	private static final String EXTRA_PREFIX = "com.prinovan.sukisivam.PlaylistManager.extra.", EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME", EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID", EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS", EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
			EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_PREFIX = KEY_PREFIX + "broadcast.",
			BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
			BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String STATUS = "STATUS";

	/**
	 * This is the main storage for the shared instance of {@link Playlist}.
	 */
	private static Playlist sharedPlaylist;

	public Audioplayer_1619445172_5023e6709a_PlaylistManager() {
		super("Audioplayer_1619445172_5023e6709a_PlaylistManager");
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread and reads these fields.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelRequested;

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The shared playlist is replaced before the broadcast goes out, so receivers calling
			// getSharedPlaylist see the new list.
			sharedPlaylist = playlist;
			
			// Attach the filename to find the Playlist with its Id
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Why are we here?
		intent.putExtra(EXTRA_STATUS, status.name());

		// Which playlist?
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Attach the status and the filename that could not be loaded
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Attach the filename the playlist was saved to
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			sharedPlaylist = playlist;
			// Attach the id of the expanded playlist
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			/**
			 * To signal via an Intent that the loading / saving / expanding
			 * should be cancelled.
			 */
			if (ACTION_CANCEL.equals(action)) {
				// The flag covers a cancel that arrives before loader or expander exists; the
				// worker checks it after loading and before expanding.
				cancelRequested = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistStorage.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Abort as soon as possible
				stopSelf();
			}
		}

		// A cancel intent is still passed on and queued, but onHandleIntent ignores its action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy, so a write already in progress is left to
		// finish.
		if ((status != SAVING) && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistStorage.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * submit an Intent to load a playlist from a given filename
	 * 
	 * @see #onHandleIntent(Intent)
	 * @param context to send the intent
	 * @param filename from where to load the playlist
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1619445172_5023e6709a_PlaylistManager.class);
		// Instead of the default 1 day, pass 0 so that it will not be
		// considered stale
		intent.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * load the playlist that will be used by the audio player
	 * 
	 * @param filename from where to restore the {@link Playlist}.
	 * @param maxAgeMilliSecs the maximum age of the file since it was stored;
	 *        if it is older than this returns null. Zero or less means no
	 *        limit.
	 * @return the restored Playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistStorage();

		if (loader != null) {
			try {
				// The time is taken before opening, so the age is measured from the request, not
				// from the end of the open.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					long age = now - loader.timestamp;
					// A negative age, meaning a stored timestamp later than now, counts as stale
					// unless there is no limit.
					if ((maxAgeMilliSecs <= 0) || ((age >= 0)
							&& (age <= maxAgeMilliSecs))) {
						playlist = loader.read(this);

						setStatus(FRESH);

						// Share the new list immediately.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	/***
	 * Retrieves the last stored status of the playlist from Shared
	 * Preferences.
	 * 
	 * @param base to access preferences
	 * @return the stored status, or UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper base) {
		PlaylistStatus curStatus = UNKNOWN;

		// Get the status from preferences
		SharedPreferences statusPrefs = base.getSharedPreferences(
				Audioplayer_1619445172_5023e6709a_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		// The status preference may not exist. In that case UNKNOWN is returned.
		if ((statusPrefs != null) && statusPrefs.contains(Audioplayer_1619445172_5023e6709a_PlaylistManager.STATUS)) {
			// valueOf throws if the stored name is no longer a PlaylistStatus constant, so
			// renaming constants affects statuses already stored.
			curStatus = PlaylistStatus.valueOf(
					statusPrefs.getString(Audioplayer_1619445172_5023e6709a_PlaylistManager.STATUS, UNKNOWN.name()));
		}

		return curStatus;
	}

	static boolean isExpanding(ContextWrapper base) {
		PlaylistStatus curStatus = readStatus(base);
		return (curStatus == EXPANDING);
	}

	static boolean isLoading(ContextWrapper base) {
		PlaylistStatus curStatus = readStatus(base);
		// EXPANDING counts as both loading and saving, because an expand may end with a save.
		return ((curStatus == LOADING) || (curStatus == EXPANDING));
	}

	static boolean isSaving(ContextWrapper base) {
		PlaylistStatus curStatus = readStatus(base);
		return (curStatus == SAVING) || (curStatus == EXPANDING);
	}

	/**
	 * Expands the shared {@link Playlist} with the tracks listed in the string
	 * array resources given as extras, and shares the expanded playlist. If
	 * {@link #EXTRA_SAVE_AFTER_EXPANDING} is set and a filename is given, the
	 * expanded playlist is saved afterwards.
	 * 
	 * @param intent is the received request to perform this operation
	 */
	private void expandPlaylistAndLoad(Intent intent) {
		Resources resources;
		Playlist thisPlaylist = sharedPlaylist;

		int filesRes, titlesRes, descriptionsRes, trackTypesRes;

		String playlistId, filename;
		String[] files, titles, descriptions, trackTypes;

		boolean saveAfterExpand;
		Playlist expandedPlaylist = null;

		// Leaving this block with break means there is no shared playlist; every other path
		// returns inside it.
		expand_playlist_and_load: {

			if (thisPlaylist == null) {
				break expand_playlist_and_load;
			}

			// Else, shared playlist is already loaded
			playlistId = thisPlaylist.id;
			filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this check, and savePlaylist then reports ERROR_SAVING.
			saveAfterExpand = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelRequested) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, thisPlaylist.id);
				return;

			} else if ((thisPlaylist != null) && (resources = getResources()) != null) {
				// The new tracks are listed in string array resources
				expander = new Playlist.PlaylistBuilder(
						thisPlaylist.id,
						thisPlaylist.name);

				if (expander != null) {
					// A resource id defaults to 0 when its extra is missing, and getStringArray
					// throws for an id that does not exist.
					files = resources.getStringArray(filesRes);
					titles = resources.getStringArray(titlesRes);
					descriptions = resources.getStringArray(descriptionsRes);
					trackTypes = resources.getStringArray(trackTypesRes);

					// The metadata is copied so the expanded playlist keeps the same identity and
					// descriptive fields as the original.
					expander.description = thisPlaylist.description;
					expander.source = thisPlaylist.source;
					expander.category = thisPlaylist.category;
					expander.language = thisPlaylist.language;

					expandedPlaylist = expander
							.addTracks(files, titles, descriptions, trackTypes)
							.build();
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// The service is handed the expanded playlist before it is shared under the same id.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpand) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

			return;

		} // expand_playlist_and_load

		// No shared playlist to expand
		setStatus(ERROR_EXPANDING);
		broadcastError(null, null);

	} // expandPlaylistAndLoad

	/**
	 * save the {@link Playlist} to a given filename
	 * 
	 * @param playlist that will be saved
	 * @param filename to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(SAVING);

			// Reusing the loader field lets onDestroy see the storage, although it skips
			// cancelling while the status is SAVING.
			loader = new Playlist.PlaylistStorage(playlist);

			try {
				loader.write(this, filename);
				// A write that ended cancelled or failed is not reported as saved.
				if (loader.isCancelled() || loader.isFailed()) {
					throw new IOException("Playlist not saved: " + filename);
				}
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is stored in preferences so other components can check it through readStatus
		// without binding to the service.
		writeStatusPref(STATUS, status);
	}

	private void writeStatusPref(String statusKey, PlaylistStatus newStatus) {
		// Update the new status
		SharedPreferences newStatusPrefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (newStatusPrefs == null) {
			return;
		}

		SharedPreferences.Editor newStatusEditor = newStatusPrefs.edit();

		if (newStatusEditor == null) {
			return;
		}

		newStatusEditor.putString(statusKey, newStatus.name());
		// commit is synchronous, so the status is on disk before the next step or broadcast that
		// depends on it.
		newStatusEditor.commit();
	}

	/**
	 * @return the public static {@link #sharedPlaylist}.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		Audioplayer_1619445172_5023e6709a_PlaylistManager.sharedPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;

		}

		final String action = intent.getAction();

		/**
		 * When a new request to load an audio file listing has been made; Force
		 * re-load of previously loaded playlist.
		 */
		if (ACTION_LOAD.equals(action)) {

			setStatus(LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Defaults to one day
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// Check that filename looks valid
			if ("".equals(filename) || (filename == null)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;

			} else {
				// If the Playlist can be loaded successfully, broadcast it
				// to the receivers.
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Cancellation is checked after loading, so a playlist that was read while a
				// cancel arrived is reported as cancelled and not broadcast.
				if (cancelRequested || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);

				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			}

			return;
		}

		if (ACTION_SAVE.equals(action)) {
			setStatus(SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(sharedPlaylist, filename);
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);

			expandPlaylistAndLoad(intent);

			return;
		}
	}
}
