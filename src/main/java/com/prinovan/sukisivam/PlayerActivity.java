/*
 * On create the screen registers for its manager's three playlist broadcasts and then starts a
 * load. A loaded or expanded playlist fills the list. A failed load installs an empty playlist and
 * sends EXPAND with the bundled resource arrays, asking for the result to be saved. A tap shows
 * dialog 3, arms a 10 s fallback and runs an AudioRequest off the main thread. postResult brings
 * the answer back to the UI thread, and stopTimeout ends the pending state.
 */
package com.prinovan.sukisivam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the five player screens share: each lists its playlist manager's playlist (the bundled
 * one, expanded and saved, when none loads), and a tap on a track shows the track's info
 * (dialog 2) once it is read, with dialog 3 while it is read.
 */
abstract class PlayerActivity extends Activity implements AdapterView.OnItemClickListener {
    static final String PLAYLIST_FILE = "playlist";
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
    /**
     * Extra keys always use the PlaylistManager prefix, whatever managerPrefix returns.
     */
    private static final String EXTRA = "com.prinovan.sukisivam.PlaylistManager.extra.";

    /**
     * Bound to the main looper, so timeouts and results posted here run on the UI thread;
     * onDestroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ListView trackList;
    private List<AudioItem> tracks = new ArrayList<>();
    private Runnable timeout;
    /**
     * True from a tap until stopTimeout; taps in between are ignored.
     */
    private boolean requestPending;
    private String infoText = "";
    private ProgressDialog progress;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the manager prefix, so the full PLAYLIST_LOADED action becomes
            // "broadcast.PLAYLIST_LOADED"; the filter admits only this manager's actions.
            String event = intent.getAction().substring(managerPrefix().length());
            if ("broadcast.PLAYLIST_LOADED".equals(event)
                    || "broadcast.PLAYLIST_EXPANDED".equals(event)) {
                showTracks(currentPlaylist());
            } else if ("broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                expandBundledPlaylist();
            }
        }
    };

    /** The prefix of the manager's actions and broadcasts. */
    abstract String managerPrefix();

    abstract Class<?> managerClass();

    abstract Intent createLoadIntent();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract AudioRequest.ResultListener resultListener(AudioItem item);

    /** Shows dialog 2 with only what the item itself tells; runs when a request times out. */
    abstract Runnable emptyInfoRunnable(AudioItem item);

    /** The text of dialog 2, from the screen's track fields. */
    abstract String trackInfoText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        trackList = (ListView) findViewById(R.id.track_list);
        trackList.setOnItemClickListener(this);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED"}) {
            filter.addAction(managerPrefix() + "broadcast." + event);
        }
        // Without this category, broadcasts that carry CATEGORY_DEFAULT would not match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered first, so the load's reply has somewhere to go.
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void expandBundledPlaylist() {
        // The empty placeholder takes its id from the screen class name and its name from the
        // title. It becomes current before EXPAND is sent.
        setCurrentPlaylist(new Playlist.PlaylistBuilder(getClass().getSimpleName(),
                getTitle().toString()).build());
        startService(new Intent(managerPrefix() + "action.EXPAND", null, this, managerClass())
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showTracks(Playlist playlist) {
        // A null playlist shows an empty list; tracks keeps the playlist's own list, so list
        // positions index straight into it.
        tracks = (null != playlist) ? playlist.items : new ArrayList<AudioItem>();
        List<String> titles = new ArrayList<>();
        for (AudioItem item : tracks) {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (requestPending) {
            return;
        }
        AudioItem item = tracks.get(position);
        requestPending = true;
        refreshControls();
        showDialog(3);
        timeout = emptyInfoRunnable(item);
        // If no result arrives within 10 s, the item's own fields are shown instead.
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        // THREAD_POOL_EXECUTOR runs the request alongside other AsyncTasks rather than waiting in
        // the default serial queue.
        new AudioRequest(item, resultListener(item)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Hands a request's result to the main thread: the info to onInfo, or a failure to onError. */
    final void postResult(final AudioResult result, final TrackInfoCallback onInfo,
                          final Runnable onError) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != result && null != result.trackInfo) {
                    onInfo.onTrackInfo(result.trackInfo);
                } else {
                    // Only the failure branch ends the pending state here.
                    stopTimeout();
                    refreshControls();
                    onError.run();
                }
            }
        });
    }

    /** Stops the pending time-out: the request is over. */
    final void stopTimeout() {
        if (null != timeout) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
        if (null != progress) {
            progress.dismiss();
        }
        // The list stays disabled until refreshControls runs.
        requestPending = false;
    }

    final void refreshInfoText() {
        infoText = trackInfoText();
        // removeDialog drops the cached dialog 2, so the next showDialog(2) rebuilds it through
        // onCreateDialog with the new text.
        removeDialog(2);
    }

    /** The track list takes taps only while no info request is pending. */
    final void refreshControls() {
        trackList.setEnabled(!requestPending);
    }

    /** Dialog 2's text: a line a field, each under its label. */
    final String describe(int[] labels, String... values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; ++i) {
            // values must hold at least labels.length entries, and a null shows as empty. With
            // labels reading Title and Year and values "A" and null, "Title: A\nYear: \n" trims to
            // "Title: A\nYear:".
            text.append(getString(labels[i])).append(": ")
                    .append(null == values[i] ? "" : values[i]).append('\n');
        }
        return text.toString().trim();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (2 == id) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
        }
        if (3 == id) {
            // Kept in a field so stopTimeout can dismiss it; later showDialog(3) calls reuse this
            // instance.
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
