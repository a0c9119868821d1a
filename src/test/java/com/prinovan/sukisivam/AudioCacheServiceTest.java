/*
 * Robolectric tests of the audio cache service against a local HTTP server. They cover downloads,
 * failures, cancel, delete, and the saving, loading, merging and eviction of named cache files.
 * setUp resets the service's static map registry, serves four kinds of response and starts the
 * service. Each test drives the queued work through the runner and then checks broadcasts, files
 * on disk and item statuses.
 */
package com.prinovan.sukisivam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.prinovan.sukisivam.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Only the bytes matter; the server sends them labelled audio/mpeg.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();
    private static final String BROADCAST = "com.prinovan.sukisivam.AudioCache.broadcast.";

    private HttpServer server;
    /**
     * Cleared in tearDown so a slow response stops writing and the server can stop.
     */
    private final AtomicBoolean slowServing = new AtomicBoolean(true);
    private Application app;
    private ServiceRunner runner;
    private AudioCacheService service;
    private final List<ItemStatus> statuses = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Clears the static registry so maps registered by one test do not carry into the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; url reads it back from server.getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/missing/", exchange -> {
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/page/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Answers 200 with text/html, so only the content-type check can refuse it.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 means a chunked body of unknown size. At 64 bytes every 50 ms for up
            // to 200 rounds, it keeps arriving for up to about 10 s.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            try {
                for (int i = 0; i < 200 && slowServing.get(); ++i) {
                    body.write(new byte[64]);
                    body.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        // Every action the tests look up through runner.last is among these names.
        runner = new ServiceRunner(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR",
                BROADCAST + "LOADED", BROADCAST + "SAVED", "autoplay");
        service = runner.start(AudioCacheService.class, new Intent(AudioCacheService.START_ACTION));
    }

    @After
    public void tearDown() {
        slowServing.set(false);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String uri) {
        return new Intent("com.prinovan.sukisivam.AudioCache.action.DOWNLOAD")
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    private List<ItemStatus> statusesOf(String uri) {
        List<ItemStatus> result = new ArrayList<>();
        for (Intent intent : runner.broadcasts) {
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                result.add(ItemStatus.valueOf(intent.getStringExtra(AudioCacheService.EXTRA_STATUS)));
            }
        }
        return result;
    }

    private void downloaded(String uri) {
        runner.start(AudioCacheService.class, download(uri));
        // Returns once the service reports the URI as downloaded.
        runner.runUntil(() -> service.isDownloaded(uri));
    }

    @Test
    public void downloadCachesTheFileAndAnswersAlreadyInCacheAfterwards() throws Exception {
        String uri = url("/audio/one.mp3");
        // This PendingIntent goes with the AUTOPLAY request; the count below expects it to fire
        // once.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        runner.start(AudioCacheService.class, download(uri)
                .putExtra("com.prinovan.sukisivam.extra.AUTOPLAY", true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        runner.runAll();

        // The full status sequence of a successful download.
        assertEquals(java.util.Arrays.asList(ItemStatus.QUEUED, ItemStatus.DOWNLOADING,
                ItemStatus.DOWNLOADED), statusesOf(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals(uri, runner.last(BROADCAST + "DOWNLOADED")
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // Exactly one autoplay broadcast was sent.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "autoplay".equals(i.getAction())).count());

        // The same URI again is answered from the cache and no downloader starts.
        runner.start(AudioCacheService.class, download(uri));
        runner.runAll();
        assertNotNull(runner.last(BROADCAST + "ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        // No download was started, so the service is not left in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorWithAMessage() {
        for (String path : new String[] {"/missing/two.mp3", "/page/three.mp3"}) {
            String uri = url(path);
            // Cleared each round so runner.last finds this URI's error, not the previous one's.
            runner.broadcasts.clear();
            runner.start(AudioCacheService.class, download(uri));
            runner.runAll();
            assertEquals(ItemStatus.ERROR, service.getCacheItem(uri).status);
            String message = runner.last(BROADCAST + "ERROR")
                    .getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            // The 404 message names the status code, and the page's message names its MIME type.
            assertTrue(message, message.contains(path.startsWith("/missing") ? "404" : "text/html"));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void withoutNetworkNothingIsQueued() {
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, queueDownload refuses before anything is recorded or
        // started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String uri = url("/audio/four.mp3");
        assertFalse(service.queueDownload(uri));
        assertFalse(service.containsItem(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void progressShowsAndCancelStopsARunningDownloadLeavingNoFile() {
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
        // The slow path keeps the body arriving long enough for the cancel to catch it
        // mid-download.
        String uri = url("/slow/five.mp3");
        assertTrue(api.startDownload(uri, false, false, null));
        runner.deliverStarted();
        // Waits until the item reaches DOWNLOADING, so the cancel below hits a running download.
        runner.runMainUntil(() -> api.getCacheItem(uri).status == ItemStatus.DOWNLOADING);
        // The progress notification shows while the download runs.
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        runner.runMainUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

        api.cancelDownload(uri);
        runner.deliverStarted();
        runner.runAll();

        // The item ends CANCELLED rather than ERROR.
        assertEquals(ItemStatus.CANCELLED, api.getCacheItem(uri).status);
        assertFalse(new File(api.getFilePath(uri)).exists());
        // The ".tmp" path, where the partial body was written, must be gone as well.
        assertFalse(new File(api.getFilePath(uri) + ".tmp").exists());
    }

    @Test
    public void deleteRemovesTheFileAndMarksItNotDownloaded() {
        String uri = url("/audio/six.mp3");
        downloaded(uri);
        String path = service.getFilePath(uri);

        runner.start(AudioCacheService.class,
                new Intent("com.prinovan.sukisivam.AudioCache.action.DELETE")
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        runner.runUntil(() -> runner.last(BROADCAST + "DELETED") != null);

        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void savedIndexLoadsBackWithTheChangesMadeMeanwhile() {
        // Set before any cache is selected.
        service.setStatus("early", ItemStatus.READY);
        service.selectCache("index");
        runner.runAll();
        // No file yet: the load ends in an error, and the items so far are kept.
        assertNotNull(runner.last(BROADCAST + "ERROR"));
        assertTrue(service.containsItem("early"));

        service.setStatus("saved", ItemStatus.READY);
        runner.start(AudioCacheService.class, new Intent(AudioCacheService.SAVE_CACHE_ACTION));
        runner.runAll();
        assertEquals("index", runner.last(BROADCAST + "SAVED")
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("index").exists());

        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no service.
        runner.start(AudioCacheService.class, new Intent(AudioCacheService.SAVE_CACHE_ACTION)
                .putExtra(AudioCacheService.ONLY_IF_CHANGED, true));
        assertNull(shadowOf(app).getNextStartedService());

        // A null map for the name makes the load read the file. The checks below expect the file's
        // items and the one set in between to end up together.
        AudioCacheService.registerCacheMap("index", null);
        service.setStatus("meanwhile", ItemStatus.READY);
        runner.start(AudioCacheService.class, new Intent(AudioCacheService.LOAD_CACHE_ACTION));
        runner.runAll();
        assertNotNull(runner.last(BROADCAST + "LOADED"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("index");
        assertTrue(loaded.contains("saved") && loaded.contains("early") && loaded.contains("meanwhile"));
        assertTrue(service.containsItem("meanwhile"));
    }

    @Test
    public void onlyOneSaveOfANameRunsAtATime() {
        service.selectCache("busy");
        runner.runAll();
        service.setStatus("a", ItemStatus.READY);
        runner.start(AudioCacheService.class, new Intent(AudioCacheService.SAVE_CACHE_ACTION));
        // A second save is sent while the first is still queued; only one service start is
        // expected.
        runner.start(AudioCacheService.class, new Intent(AudioCacheService.SAVE_CACHE_ACTION));
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aLoadThatFinishesAfterAnotherFileWasSelectedIsIgnored() throws IOException {
        // A capacity-8 map is written straight to the "first" file, so the load has something to
        // bring in.
        AudioCacheMap stored = new AudioCacheMap(8, null);
        stored.setStatus("stored", ItemStatus.READY);
        stored.writeFile(app.getFileStreamPath("first"));
        // The second selection comes before the load of "first" runs, so that load's result must
        // be dropped.
        service.selectCache("first");
        service.selectCache("second");
        runner.runAll();
        assertFalse(service.containsItem("stored"));
        for (Intent intent : runner.broadcasts) {
            // No LOADED broadcast may name "first".
            assertFalse("first".equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME))
                    && (BROADCAST + "LOADED").equals(intent.getAction()));
        }
    }

    @Test
    public void preloadMergesAnotherCacheFileAndDeletesIt() throws IOException {
        service.selectCache("current");
        runner.runAll();
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setStatus("old item", ItemStatus.READY);
        old.writeFile(app.getFileStreamPath("old"));
        service.setStatus("new item", ItemStatus.READY);

        service.preloadCache("old");
        // The merge ends with the old file deleted, which is the condition waited on.
        runner.runUntil(() -> !app.getFileStreamPath("old").exists());
        assertTrue(service.containsItem("old item") && service.containsItem("new item"));
        assertEquals("old", runner.last(BROADCAST + "LOADED")
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));

        service.preloadCache("absent");
        runner.runAll();
        // A name already found missing is not tried again: the second preload starts no service.
        service.preloadCache("absent");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        service.selectCache("x");
        runner.runAll();
        String uri = url("/audio/seven.mp3");
        service.queueDownload(uri);
        // One download that succeeds and one that fails, both queued while "x" is selected.
        service.queueDownload(url("/missing/seven.mp3"));
        // Switching to "y" before they finish; x's file must still record the finished download.
        service.selectCache("y");
        runner.runUntil(() -> runner.last(BROADCAST + "DOWNLOADED") != null);
        runner.runAll();
        // Both ends are counted, the failed one too, so the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        AudioCacheMap x = new AudioCacheMap(8, null);
        // Read straight from disk, apart from the service's maps.
        x.readFile(app.getFileStreamPath("x"));
        assertTrue(x.isDownloaded(uri));
        assertEquals(service.getFilePath(uri), x.getFilePath(uri));
    }

    @Test
    public void pastItsCapacityTheMapDeletesTheLeastRecentlyUsedFile() throws IOException {
        // Capacity 2, so the third downloaded item pushes one out.
        AudioCacheService.registerCacheMap("small", new AudioCacheMap(2, null));
        service.selectCache("small");
        List<String> paths = new ArrayList<>();
        for (String uri : new String[] {"u1", "u2", "u3"}) {
            File file = new File(service.getFilePath(uri));
            file.getParentFile().mkdirs();
            // An empty file is enough, since eviction only has to delete it.
            new FileOutputStream(file).close();
            paths.add(file.getPath());
            service.setStatus(uri, ItemStatus.DOWNLOADED);
            if (uri.equals("u2")) {
                // Touching u1 after u2 is added reorders u1, u2 into u2, u1, so adding u3 evicts
                // u2.
                service.getCacheItem("u1");
                service.setStatus("u1", ItemStatus.READY);
            }
        }
        runner.runAll();
        // u1's file survives although it was written first, because it was used last.
        assertTrue(new File(paths.get(0)).exists());
        assertFalse(new File(paths.get(1)).exists());
        // The eviction is announced with the evicted URI.
        assertEquals("u2", runner.last(BROADCAST + "DELETED")
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }
}
