/*
 * Queues each download request on the IntentService's single worker thread, which handles one at a
 * time, but records a CANCEL intent in onStartCommand on the main thread first, so a download
 * already running can see it. The worker compares a request's TIMESTAMP with the last cancel time
 * of its FROM_URI twice: before connecting, and after each chunk it reads. A failed or cancelled
 * download deletes whatever it wrote at TO_PATH, and every outcome goes out through broadcast.
 */
package com.torvevio.masnawa;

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
 * Service that downloads a URI over HTTP to a path, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's extras, so
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT go back with it.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.torvevio.masnawa.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.torvevio.masnawa.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.torvevio.masnawa.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.torvevio.masnawa.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.torvevio.masnawa.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torvevio.masnawa.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Milliseconds: on a request it is when the request was made, and on a cancel it is when the
     * cancel was made.
     */
    private static final String EXTRA_TIMESTAMP = "com.torvevio.masnawa.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.torvevio.masnawa.extra.PROGRESS_BYTES";
    /**
     * Content-Length of the response, which is -1 when the server sends none.
     */
    private static final String EXTRA_TOTAL_BYTES = "com.torvevio.masnawa.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.torvevio.masnawa.extra.ERROR_MESSAGE";

    /**
     * When each URI was last cancelled. A cancel ends the downloads of that URI requested up to
     * then, queued or running. Written on the main thread by onStartCommand, read on the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on here, on the main thread, so a download already running sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            // A cancel without TIMESTAMP counts as made now. A later cancel of the same URI
            // replaces an earlier one.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued like a request; onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction())) {
            download(intent);
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // Example: a request stamped 1000 is ended by a cancel stamped 1000 or later, but not by
        // one stamped 999. A request without TIMESTAMP reads as 0, so any recorded cancel of its
        // URI ends it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void download(Intent request) {
        // Checked before connecting, so a request cancelled while it waited in the queue sends no
        // DOWNLOADING and creates no file.
        if (isCancelled(request)) {
            broadcast("CANCELLED", request);
            return;
        }
        broadcast("DOWNLOADING", request);

        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200, 206 included, is thrown to the catch below, which sends ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Example: "Text/HTML; charset=UTF-8" becomes "text/html". A missing Content-Type
            // becomes "", which is rejected only if the list holds "".
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType);
            }
            long total = connection.getContentLength();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                // A cancel seen after a read does not skip that chunk: it is still written and
                // reported, and the loop stops before the next read.
                while (!cancelled && (count = in.read(buffer)) > 0) {
                    cancelled = isCancelled(request);
                    out.write(buffer, 0, count);
                    progress += count;
                    broadcast("PROGRESS", new Intent(request)
                            .putExtra(EXTRA_PROGRESS_BYTES, progress).putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
        } catch (IOException e) {
            // Runs before the finally block disconnects. It removes a partial file; if the failure
            // came before the file was opened, there is nothing to delete.
            file.delete();
            broadcast("ERROR", new Intent(request).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached when the stream ended or a cancel was seen. The partial file of a cancelled
        // download is removed.
        if (cancelled) {
            file.delete();
            broadcast("CANCELLED", request);
        } else {
            broadcast("DOWNLOADED", request);
        }
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // An intent matches only filters that list every category it carries, so receivers must
        // add CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so a receiver can tell which download a broadcast
        // belongs to.
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }
}
