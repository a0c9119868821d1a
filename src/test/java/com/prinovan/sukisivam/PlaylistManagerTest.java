/*
 * Exercises the six PlaylistManager IntentServices through their intents and broadcasts: save and
 * load round trips, failures without a playlist, expansion from resource arrays, cancelling a
 * queued load, and the status helpers. The managers differ in their name prefix and in the names
 * of some static methods, so Manager records those names and calls the methods reflectively. Each
 * test makes a ServiceRunner that hears the five broadcast actions under a manager's prefix; run
 * sends one request, drives it to the end and requires exactly one broadcast back. setUp clears
 * each manager's static current playlist, since it outlives a test.
 */
package com.prinovan.sukisivam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

/** Each job, run on each of the six playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix for every manager, while action, broadcast and preference
     * names carry each manager's own prefix.
     */
    private static final String EXTRA = "com.prinovan.sukisivam.PlaylistManager.extra.";

    /** A manager and the names of its static members that differ from the others'. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        /**
         * playlist is the suffix of the static get and set pair; status, loading and saving name
         * the status helper methods.
         */
        final String prefix, playlist, status, loading, saving;

        Manager(Class<? extends IntentService> type, String playlist, String status,
                String loading, String saving) {
            this.type = type;
            // A type named X_PlaylistManager gives the prefix
            // "com.prinovan.sukisivam.X.PlaylistManager.", which action and broadcast names are
            // built on.
            this.prefix = "com.prinovan.sukisivam."
                    + type.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
            this.playlist = playlist;
            this.status = status;
            this.loading = loading;
            this.saving = saving;
        }

        Playlist current() {
            return ReflectionHelpers.callStaticMethod(type, "get" + playlist);
        }

        void setCurrent(Playlist playlist) {
            ReflectionHelpers.callStaticMethod(type, "set" + this.playlist,
                    ClassParameter.from(Playlist.class, playlist));
        }

        /**
         * Calls a static helper taking a ContextWrapper, passing the application.
         */
        Object ask(String method) {
            return ReflectionHelpers.callStaticMethod(type, method,
                    ClassParameter.from(ContextWrapper.class, RuntimeEnvironment.getApplication()));
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1619444380_5038bd4b81_PlaylistManager.class, "CurrentPlaylist",
                "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"),
        new Manager(Audioplayer_1619444959_9639000f05_PlaylistManager.class, "LoadedPlaylist",
                "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"),
        new Manager(Audioplayer_1619445172_5023e6709a_PlaylistManager.class, "SharedPlaylist",
                "readStatus", "isLoading", "isSaving"),
        new Manager(Audioplayer_1619445592_251fccd72e_PlaylistManager.class, "CurrentPlaylist",
                "readStatus", "isLoading", "isSavingOrExpanding"),
        new Manager(Audioplayer_1619450319_18e9599dd8_PlaylistManager.class, "CurrentPlaylist",
                "getStatus", "isLoadingOrExpanding", "isSavingOrExpanding"),
        new Manager(Audioplayer_1619450705_536a686596_PlaylistManager.class, "CurrentPlaylist",
                "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"),
    };

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (Manager manager : MANAGERS) {
            manager.setCurrent(null);
        }
    }

    /**
     * Sets each public builder field to its own name plus " of base" through reflection, so the
     * expansion test can tell copied values apart; each such field must accept a String or the set
     * throws.
     */
    private static Playlist base() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("base-id", "Base");
        for (Field field : Playlist.PlaylistBuilder.class.getFields()) {
            try {
                field.set(builder, field.getName() + " of base");
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // The expansion test expects three tracks once the resource tracks are added to this
        // single one.
        return builder.addTracks(new String[] {"/a/one.mp3"}, new String[] {"One"},
                new String[] {"First"}, new String[] {"music"}).build();
    }

    private static ServiceRunner runner(Manager manager) {
        // The runner hears only these five broadcasts, all under this manager's prefix.
        String b = manager.prefix + "broadcast.";
        return new ServiceRunner(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED",
                b + "PLAYLIST_SAVED", b + "PLAYLIST_EXPANDED", b + "ERROR");
    }

    private static Intent request(Manager manager, String action, String fileName) {
        return new Intent(manager.prefix + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    private static Intent run(ServiceRunner runner, Manager manager, Intent request) {
        // Cleared first so the single-broadcast check counts only this request's answer.
        runner.broadcasts.clear();
        runner.start(manager.type, request);
        runner.runAll();
        assertEquals(manager.type.getSimpleName(), 1, runner.broadcasts.size());
        return runner.broadcasts.get(0);
    }

    private static void assertBroadcast(Manager manager, String broadcast, PlaylistStatus status,
                                        Intent intent) {
        String name = manager.type.getSimpleName();
        assertEquals(name, manager.prefix + "broadcast." + broadcast, intent.getAction());
        // A null status skips the STATUS extra check for broadcasts where only the action matters.
        if (null != status) {
            assertEquals(name, status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void saveThenLoadReturnsThePlaylist() throws InterruptedException {
        for (Manager manager : MANAGERS) {
            ServiceRunner runner = runner(manager);
            Playlist saved = base();
            // SAVE writes the current static playlist, so it is set before and cleared after,
            // making the LOAD result come from the file.
            manager.setCurrent(saved);
            assertBroadcast(manager, "PLAYLIST_SAVED", null,
                    run(runner, manager, request(manager, "SAVE", "list")));
            manager.setCurrent(null);

            Intent loaded = run(runner, manager, request(manager, "LOAD", "list"));
            assertBroadcast(manager, "PLAYLIST_LOADED", null, loaded);
            assertEquals("base-id", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist current = manager.current();
            // A load must also hand the very same object to AudioService.
            assertSame(current, AudioService.getPlaylist());
            assertEquals("Base", current.name);
            assertEquals("/a/one.mp3", current.items.get(0).path);
            // notes is one of the reflectively filled builder fields and must survive the save and
            // load.
            assertEquals(saved.notes, current.notes);

            // After 5 ms the file is older than the 1 ms MAX_AGE, so the load reports STALE; a
            // missing file gives NOT_FOUND and an empty file name gives ERROR_LOADING.
            Thread.sleep(5);
            assertBroadcast(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, run(runner, manager,
                    request(manager, "LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
            assertBroadcast(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND,
                    run(runner, manager, request(manager, "LOAD", "missing")));
            assertBroadcast(manager, "ERROR", PlaylistStatus.ERROR_LOADING,
                    run(runner, manager, request(manager, "LOAD", "")));
        }
    }

    @Test
    public void withoutAPlaylistExpandAndSaveFail() {
        for (Manager manager : MANAGERS) {
            ServiceRunner runner = runner(manager);
            // With no current playlist, EXPAND and SAVE each answer ERROR with their own status.
            assertBroadcast(manager, "ERROR", PlaylistStatus.ERROR_EXPANDING,
                    run(runner, manager, request(manager, "EXPAND", "list")));
            assertBroadcast(manager, "ERROR", PlaylistStatus.ERROR_SAVING,
                    run(runner, manager, request(manager, "SAVE", "list")));
        }
    }

    @Test
    public void expandAddsTheResourceTracksAndSaves() throws ReflectiveOperationException {
        for (Manager manager : MANAGERS) {
            String name = manager.type.getSimpleName();
            ServiceRunner runner = runner(manager);
            Playlist base = base();
            manager.setCurrent(base);
            // AudioService is given the base too, and afterwards must hold the expanded playlist
            // instead.
            AudioService.onPlaylistLoaded(base);
            // Started directly rather than through run, which requires one broadcast, because
            // SAVE_AFTER_EXPANDING makes two: EXPANDED and then SAVED.
            runner.start(manager.type, request(manager, "EXPAND", "expanded")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            runner.runAll();

            assertEquals(name, java.util.Arrays.asList(manager.prefix + "broadcast.PLAYLIST_EXPANDED",
                    manager.prefix + "broadcast.PLAYLIST_SAVED"), runner.actions());
            Playlist expanded = manager.current();
            assertSame(name, expanded, AudioService.getPlaylist());
            assertEquals("base-id", expanded.id);
            assertEquals(name, "Base", expanded.name);
            assertEquals(3, expanded.items.size());
            AudioItem last = expanded.items.get(2);
            assertEquals("evening_talk.mp3", last.name);
            assertEquals("Evening talk", last.title);
            assertEquals("A talk after dinner", last.description);
            assertEquals("speech", last.type);
            // Each builder field that is non-null on the expanded playlist must equal the base's
            // value, and at least four must carry over; Playlist needs a public field for each
            // builder field's name or getField throws.
            int copied = 0;
            for (Field field : Playlist.PlaylistBuilder.class.getFields()) {
                Object value = Playlist.class.getField(field.getName()).get(expanded);
                if (null != value) {
                    assertEquals(name, Playlist.class.getField(field.getName()).get(base), value);
                    ++copied;
                }
            }
            assertTrue(name, copied >= 4);
            // The save after expanding writes a file named "expanded"; it is deleted so the next
            // manager starts without it.
            assertTrue(app.getFileStreamPath("expanded").exists());
            app.getFileStreamPath("expanded").delete();
        }
    }

    @Test
    public void cancelEndsALoadQueuedOnTheSameInstance() throws InterruptedException {
        for (Manager manager : MANAGERS) {
            ServiceRunner runner = runner(manager);
            manager.setCurrent(base());
            run(runner, manager, request(manager, "SAVE", "list"));
            runner.broadcasts.clear();
            // An intent with an unrelated action creates the instance, so its worker looper can be
            // blocked before the real requests arrive.
            IntentService service = runner.start(manager.type, new Intent("none"));
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            CountDownLatch release = new CountDownLatch(1);
            // Blocking the worker until release keeps LOAD queued while CANCEL reaches the same
            // instance; the first broadcast must then be CANCELLED_LOADING.
            new Handler(worker).post(() -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
            runner.start(manager.type, request(manager, "LOAD", "list"));
            runner.start(manager.type, new Intent(manager.prefix + "action.CANCEL"));
            release.countDown();
            runner.runAll();
            assertBroadcast(manager, "ERROR", PlaylistStatus.CANCELLED_LOADING,
                    runner.broadcasts.get(0));
        }
    }

    @Test
    public void statusHelpersAnswerFromTheStoredStatus() {
        for (Manager manager : MANAGERS) {
            String name = manager.type.getSimpleName();
            ServiceRunner runner = runner(manager);
            // Before any request the stored status reads UNKNOWN; a load of a missing file stores
            // NOT_FOUND.
            assertEquals(name, PlaylistStatus.UNKNOWN, manager.ask(manager.status));
            run(runner, manager, request(manager, "LOAD", "missing"));
            assertEquals(name, PlaylistStatus.NOT_FOUND, manager.ask(manager.status));
            // The preferences file is named by the prefix without its trailing dot.
            String prefs = manager.prefix.substring(0, manager.prefix.length() - 1);
            // Each row holds a stored status and then what isExpanding, the loading helper and the
            // saving helper must return; for example, LOADING gives false, true, false.
            String[][] cases = {{"EXPANDING", "true", "true", "true"},
                    {"LOADING", "false", "true", "false"}, {"SAVING", "false", "false", "true"}};
            for (String[] c : cases) {
                // commit writes at once, so the helper reads the new value.
                app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
                        .putString("STATUS", c[0]).commit();
                assertEquals(name + c[0], Boolean.valueOf(c[1]), manager.ask("isExpanding"));
                assertEquals(name + c[0], Boolean.valueOf(c[2]), manager.ask(manager.loading));
                assertEquals(name + c[0], Boolean.valueOf(c[3]), manager.ask(manager.saving));
            }
        }
    }
}
