/*
 * Runs each player-screen behaviour on each of the five PlayerActivity subclasses in SCREENS: the
 * track list, the info dialog a tap opens, the error toast and the timeout that gives up on a
 * request. start launches a screen and lets a ServiceRunner drive the services it starts until
 * nothing is left to do; tap clicks a row and idles the main looper; shownInfo and
 * assertNoProgressShowing read the dialogs Robolectric records. setUp clears the static playlist
 * first so no test sees one left by another.
 */
package com.prinovan.sukisivam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Each job, run on each of the five player screens. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private static final List<Class<? extends PlayerActivity>> SCREENS = Arrays.asList(
            Audioplayer_1619444959_9639000f05.class, Audioplayer_1619445172_5023e6709a.class,
            Audioplayer_1619445592_251fccd72e.class, Audioplayer_1619450319_18e9599dd8.class,
            Audioplayer_1619450705_536a686596.class);
    /**
     * The path the shadow retriever is given metadata or an exception for; the tests expect
     * tapping the first track to read it.
     */
    private static final String PATH = "/sdcard/Music/morning_walk.mp3";

    List<Class<? extends PlayerActivity>> screens() {
        return SCREENS;
    }

    @Before
    public void setUp() {
        // The managers keep their playlist in a static field, which outlives a test.
        for (Class<? extends PlayerActivity> screen : SCREENS) {
            // A built but not created activity is enough here, since the playlist it clears is
            // static.
            Robolectric.buildActivity(screen).get().setCurrentPlaylist(null);
        }
    }

    static PlayerActivity start(Class<? extends PlayerActivity> screen) {
        // The runner is made before the activity because its constructor replaces the
        // LocalBroadcastManager; receivers the screen registers on the earlier one would never
        // hear the services' broadcasts.
        ServiceRunner runner = new ServiceRunner();
        PlayerActivity activity = Robolectric.buildActivity(screen).setup().get();
        runner.runAll();
        return activity;
    }

    static ListView trackList(PlayerActivity activity) {
        return (ListView) activity.findViewById(R.id.track_list);
    }

    private static PlayerActivity tapFirstTrack(Class<? extends PlayerActivity> screen) {
        PlayerActivity activity = start(screen);
        tap(activity, 0);
        return activity;
    }

    private static void tap(PlayerActivity activity, int position) {
        ListView list = trackList(activity);
        // Row view, position and id are all passed as the position.
        list.performItemClick(list.getChildAt(position), position, position);
        // Idling runs the work the click posts, such as starting a request or opening a dialog,
        // before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertNoProgressShowing(String screen) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a ProgressDialog still showing fails; one already dismissed passes.
            assertFalse(screen, dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    private static String shownInfo(String screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is a showing AlertDialog, and then returns its message
        // text.
        assertTrue(screen, dialog instanceof AlertDialog && dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void listsTheExpandedPlaylistFirstAndTheSavedOneNext() {
        for (Class<? extends PlayerActivity> screen : SCREENS) {
            String name = screen.getSimpleName();
            ListView list = trackList(start(screen));
            // Three tracks must be listed, the third titled "Evening talk".
            assertEquals(name, 3, list.getAdapter().getCount());
            assertEquals(name, "Evening talk", list.getAdapter().getItem(2));

            // An instance that is never created reads the static playlist the first start left;
            // clearing it forces the next start to fetch it again, and the same id on a different
            // object shows it was read back rather than kept in memory.
            PlayerActivity first = Robolectric.buildActivity(screen).get();
            Playlist expanded = first.currentPlaylist();
            first.setCurrentPlaylist(null);
            PlayerActivity next = start(screen);
            assertEquals(name, 3, trackList(next).getAdapter().getCount());
            assertEquals(name, expanded.id, next.currentPlaylist().id);
            assertTrue(name, expanded != next.currentPlaylist());
        }
    }

    @Test
    public void eachTapShowsTheInfoReadForItsTrack() {
        // Async tasks run inline, so the metadata read finishes within the tap.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaMetadataRetriever.addMetadata(PATH, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(PATH, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        for (Class<? extends PlayerActivity> screen : SCREENS) {
            PlayerActivity activity = tapFirstTrack(screen);
            String info = shownInfo(screen.getSimpleName());
            // One screen shows the tagged title and the other four show the artist.
            assertTrue(info, info.contains(screen == Audioplayer_1619445592_251fccd72e.class
                    ? "Tagged Title" : "Some Artist"));
            assertNoProgressShowing(screen.getSimpleName());
            assertTrue(trackList(activity).isEnabled());

            ShadowDialog.getLatestDialog().dismiss();
            tap(activity, 1);
            info = shownInfo(screen.getSimpleName());
            // The second track has no metadata entry, so the dialog must show its file name on one
            // screen and its playlist title on the rest, with none of the first track's tags
            // carried over.
            assertTrue(info, info.contains(screen == Audioplayer_1619445592_251fccd72e.class
                    ? "river_song.mp3" : "River song"));
            assertFalse(info, info.contains("Some Artist") || info.contains("Tagged Title"));
            assertNoProgressShowing(screen.getSimpleName());
        }
    }

    @Test
    public void anUnreadableSourceShowsTheErrorToast() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Keyed through DataSource so the exception is thrown for the same path the retriever is
        // pointed at.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(PATH),
                new IllegalArgumentException("unreadable"));
        for (Class<? extends PlayerActivity> screen : SCREENS) {
            // Reset for each screen so the toast compared is the one this screen raised.
            ShadowToast.reset();
            PlayerActivity activity = tapFirstTrack(screen);
            assertEquals(screen.getSimpleName(), activity.getString(R.string.unable_to_get_track_info),
                    ShadowToast.getTextOfLatestToast());
            assertTrue(trackList(activity).isEnabled());
        }
    }

    @Test
    public void aRequestThatDoesNotAnswerInTimeShowsBlankInfo() {
        // Tasks given to the executor are dropped, so the request never answers and only the
        // timeout can end it.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        for (Class<? extends PlayerActivity> screen : SCREENS) {
            PlayerActivity activity = tapFirstTrack(screen);
            // While a request is pending, the list stays disabled so no further tap can start
            // another.
            assertFalse(trackList(activity).isEnabled());
            // Advancing the clock by TRACK_INFO_TIMEOUT_MILLIS fires the timeout, after which the
            // dialog must show the track without read metadata and the list must be enabled again.
            shadowOf(Looper.getMainLooper()).idleFor(
                    Duration.ofMillis(PlayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
            String info = shownInfo(screen.getSimpleName());
            assertTrue(info, info.contains(screen == Audioplayer_1619445592_251fccd72e.class
                    ? "morning_walk.mp3" : "Morning walk"));
            assertFalse(info, info.contains("Some Artist"));
            assertNoProgressShowing(screen.getSimpleName());
            assertTrue(trackList(activity).isEnabled());
        }
    }
}
