/*
 * Fetches one URI per queued request on the IntentService worker thread and stores the body at the
 * request's TO_PATH. It writes to TO_PATH plus ".tmp" first and renames that file only once the
 * whole body has arrived. Each outcome ends in a local broadcast built by reply, which echoes the
 * request's URI, path and cache filename: already present, cancelled, HTTP or MIME refusal, I/O
 * failure, or downloaded. Cancels arrive on the main thread through onStartCommand and go into the
 * shared cancels map. The worker polls that map through isCancelled before connecting, after each
 * read and after the loop.
 */
package com.prinovan.sukisivam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI a request, over HTTP(S), into a temp file that is then moved to TO_PATH.
 * Each step is told by a local broadcast. A CANCEL stops the download of its URI, running or
 * queued.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.prinovan.sukisivam.FileDownloader.";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_ACCEPT_HEADER = "com.prinovan.sukisivam.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "com.prinovan.sukisivam.extra.OVERWRITE";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.prinovan.sukisivam.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.prinovan.sukisivam.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.prinovan.sukisivam.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.prinovan.sukisivam.extra.TOTAL_BYTES";

    /**
     * Applied to the connect and to each read, so a stalled server ends the request with an
     * IOException after 30 s instead of holding up the queue.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Progress is reported at most once per 250 ms while reading; the final count is always sent
     * after the loop.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // URI -> time of its latest cancel; a request made no later than that is cancelled.
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the main thread, so that it reaches a download that is running.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (null != uri) {
                // A cancel without a timestamp is dated now, so it stops every request for that
                // URI dated up to this moment.
                cancels.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP,
                        System.currentTimeMillis()));
            }
        }
        // The cancel intent still goes to super and is queued like any other; onHandleIntent then
        // drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (null == uri || null == toPath) {
            return;
        }
        File target = new File(toPath);
        // An existing file counts as done unless OVERWRITE is set, and no connection is made.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastDownloaded(intent);
            return;
        }
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            if (isCancelled(intent)) {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (null != accept) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code outside 200 to 299, such as 404, becomes
            // an error message of "HTTP 404 " plus the server's reason text.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            if (null != mimeType) {
                // Parameters are dropped before the comparison, so "text/html; charset=utf-8"
                // becomes "text/html". Entries of the banned list must be lower case to match.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> banned =
                        intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (null != banned && banned.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable MIME type " + mimeType);
                    return;
                }
            }
            broadcast(BROADCAST_DOWNLOADING, intent);
            File directory = target.getParentFile();
            if (null != directory) {
                directory.mkdirs();
            }
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                // read returns -1 at the end of the body. A cancel breaks out with the temp file
                // partly written, and the streams are closed before the check below.
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports; chunks at t,
                    // t+100 and t+300 ms report at t and t+300.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // Checked again after the loop, so a cancel that lands after the last chunk still
            // discards the file.
            if (isCancelled(intent)) {
                temp.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            broadcastProgress(intent, done, total);
            // The old target is removed first because what renameTo does onto an existing file
            // depends on the platform. If either step fails, the catch deletes the temp file.
            if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                throw new IOException("Cannot move the download to " + toPath);
            }
            broadcastDownloaded(intent);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well: a URI whose scheme is not http or https opens a
            // connection that fails the HttpURLConnection cast.
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    /**
     * A request counts as cancelled when a cancel for its URI is dated at or after the request.
     * With a cancel at 1000, a request at 900 is cancelled and one at 1100 is not. A request
     * without EXTRA_TIMESTAMP reads 0, so any recorded cancel for its URI stops it.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancels.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return null != cancelTime
                && cancelTime >= request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
    }

    private Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        // An intent carrying a category only matches filters that list it, so receivers of these
        // replies must add CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI,
                request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH,
                request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(action, request));
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = reply(BROADCAST_DOWNLOADED, request);
        // Every extra of the request is copied on top, so the receiver also gets whatever else the
        // caller put in it.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = reply(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = reply(BROADCAST_ERROR, request);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
