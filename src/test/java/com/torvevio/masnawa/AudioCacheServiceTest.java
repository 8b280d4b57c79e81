/*
 * Robolectric tests that drive AudioCacheService against a local HTTP server and check what comes
 * out: broadcasts, cache entries, files on disk and the download notification. setUp starts the
 * server and registers one receiver for the service's broadcasts. Each test gets the service
 * through newService and calls it mostly as an AudioCacheProvider. The test hands the service
 * intents it started to a Host. tearDown frees any stalled response, stops the server, destroys
 * every service built, and clears the in-memory cache maps of both cache files, so no test sees
 * another's state.
 */
package com.torvevio.masnawa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService as the app joins it: intents in or its ServiceBinder, broadcasts and files out. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String BROADCAST = "com.torvevio.masnawa.AudioCache.broadcast.";
    private static final String EXTRA = "com.torvevio.masnawa.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Each byte is set to its index cast to byte, so the values repeat in a wrapping pattern and a
     * shifted or cut-short copy fails assertArrayEquals.
     */
    private final byte[] song = new byte[200_000];
    /**
     * slowStarted opens once a /slow response has sent its first 1000 bytes. slowRelease holds
     * back the rest until a test or tearDown counts it down.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Holds the Accept header of the latest request. It is written on the server's thread and read
     * by the test, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * Every controller built, so tearDown can destroy them all, including services replaced
     * mid-test.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private AudioCacheService service;
    private AudioCacheProvider cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            // Paths ending in .html get text/html; everything else gets audio/mpeg, the 404
            // answers included.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends headers only, with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, song.length);
                OutputStream body = exchange.getResponseBody();
                if (path.startsWith("/slow")) {
                    body.write(song, 0, 1000);
                    body.flush();
                    slowStarted.countDown();
                    Host.awaitQuietly(slowRelease);
                    body.write(song, 1000, song.length - 1000);
                } else {
                    body.write(song);
                }
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded. Other broadcasts, such as progress, never reach
        // broadcasts.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        service = newService();
        // The same object as service. The provider interface covers most calls; service is kept
        // for calls outside it, such as mergeCache.
        cache = service;
    }

    @After
    public void tearDown() {
        // Released first, so a /slow handler still waiting can finish its response before the
        // server stops.
        slowRelease.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        host.stopAll();
        for (String file : new String[] {"a.cache", "b.cache"}) {
            // Drops the in-memory cache maps of both files these tests use.
            AudioCacheService.putCacheMap(file, null);
        }
    }

    /** A created service, as a bound client sees it through its ServiceBinder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        // onBind returns a plain IBinder, hence the unchecked cast to ServiceBinder.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The names of the AudioCache broadcasts since the last call. */
    private List<String> broadcastNames() {
        // LocalBroadcastManager delivers sendBroadcast later on the main thread. Idling the main
        // looper first runs any pending deliveries.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(BROADCAST.length()));
        }
        // Cleared, so the next call returns only broadcasts received after this one.
        broadcasts.clear();
        return names;
    }

    private boolean downloadNotificationShown() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts as shown while a notification with this id is posted or the service is still in
        // the foreground, so false needs both to be gone.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null
                || !shadowOf(service).isForegroundStopped();
    }

    private void startCommand(String action, String filename) {
        // A null filename puts a null FILENAME extra.
        service.onStartCommand(new Intent("com.torvevio.masnawa.AudioCache.action." + action)
                .putExtra(EXTRA + "FILENAME", filename), 0, 1);
    }

    @Test
    public void downloadPutsTheServedFileInTheCache() throws Exception {
        String uri = url("/song.mp3");
        assertTrue(cache.download(uri, false, false, null));
        // The notification is up as soon as the download is accepted, before any service has run.
        assertTrue(downloadNotificationShown());
        host.runStartedServices();

        String path = cache.getPath(uri);
        assertEquals(new File(cache.getCachePath()), new File(path).getParentFile());
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        // Idles without clearing, so the first broadcast's extras can be read before
        // broadcastNames empties the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, broadcasts.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(List.of("DOWNLOADED"), broadcastNames());
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        // Once downloaded, getUri gives the local path in place of the remote URI.
        assertEquals(path, cache.getUri(uri));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void downloadAgainIsAlreadyInCache_badAnswersAreErrors_offlineNothingStarts() {
        String uri = url("/song.mp3");
        cache.download(uri, false, false, null);
        host.runStartedServices();
        broadcastNames();

        // A repeat request still returns true, but sends ALREADY_IN_CACHE and leaves the status
        // READY rather than DOWNLOADED.
        assertTrue(cache.download(uri, false, false, null));
        assertEquals(List.of("ALREADY_IN_CACHE"), broadcastNames());
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
        assertFalse(downloadNotificationShown());

        // page.html is answered 200 with text/html, and missing.mp3 is answered 404. Both end as
        // ERROR with no file left.
        for (String bad : new String[] {url("/page.html"), url("/missing.mp3")}) {
            cache.download(bad, false, false, null);
            host.runStartedServices();
            assertEquals(List.of("ERROR"), broadcastNames());
            assertEquals(CacheItem.Status.ERROR, cache.getItem(bad).status);
            assertFalse(cache.isDownloaded(bad));
            assertFalse(new File(cache.getPath(bad)).exists());
        }

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false and starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("/other.mp3"), false, false, null));
        assertNull(shadowOf(context).getNextStartedService());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void cancelEndsARunningAndAQueuedDownload() throws Exception {
        String running = url("/slow.mp3");
        String queued = url("/song.mp3");
        cache.download(running, false, false, null);
        // Only the /slow download runs now. The await makes sure it is mid-body, with 1000 of
        // 200,000 bytes sent, before either cancel.
        host.start(shadowOf(context).getNextStartedService());
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        cache.download(queued, false, false, null);
        // The queued download is cancelled before it starts, and the running one is cancelled
        // while it reads.
        cache.cancel(queued);
        cache.cancel(running);
        Intent intent;
        // Starts everything left, including the queued download and the cancel intents.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            host.start(intent);
        }
        // Lets the stalled response continue, so the running download reads again and can see its
        // cancel.
        slowRelease.countDown();
        host.idle();

        for (String uri : new String[] {running, queued}) {
            assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
            assertFalse(cache.isDownloaded(uri));
            assertFalse(new File(cache.getPath(uri)).exists());
        }
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = url("/song.mp3");
        cache.download(uri, false, false, null);
        host.runStartedServices();
        String path = cache.getPath(uri);
        broadcastNames();

        assertTrue(cache.delete(uri));
        host.idleUntil(() -> !broadcasts.isEmpty());
        assertEquals(List.of("DELETED"), broadcastNames());
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
        // The entry is gone, so a second delete returns false.
        assertFalse(cache.delete(uri));

        cache.download(uri, false, false, null);
        host.runStartedServices();
        broadcastNames();
        assertTrue(cache.delete(uri));
        // The service is destroyed right after delete returns. DELETED must still arrive and the
        // file must still be removed.
        services.remove(0).destroy();
        host.idleUntil(() -> !broadcasts.isEmpty());
        assertEquals(List.of("DELETED"), broadcastNames());
        assertFalse(new File(path).exists());
    }

    @Test
    public void savedCacheLoadsInAFreshService_andLoadsAgainOnLoadCache() {
        String uri = url("/song.mp3");
        cache.setCurrent("a.cache");
        cache.download(uri, false, false, null);
        host.runStartedServices();
        broadcastNames();

        // With no filename, the save goes to the current file, a.cache, as the next assert checks.
        startCommand("SAVE_CACHE", null);
        host.runStartedServices();
        assertEquals(List.of("SAVED"), broadcastNames());
        assertTrue(context.getFileStreamPath("a.cache").exists());

        // A new process: the service is gone, and no cache map is in memory.
        services.remove(0).destroy();
        AudioCacheService.putCacheMap("a.cache", null);
        service = newService();
        // setCurrent alone loads the saved file into the fresh service.
        service.setCurrent("a.cache");
        host.runStartedServices();
        assertEquals(List.of("LOADED"), broadcastNames());
        assertTrue(service.isDownloaded(uri));

        // LOAD_CACHE reloads the current file and sends LOADED again.
        startCommand("LOAD_CACHE", null);
        host.runStartedServices();
        assertEquals(List.of("LOADED"), broadcastNames());
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void eachCacheFileKeepsItsEntries_mergeBringsThemTogether() throws Exception {
        String first = url("/first.mp3");
        String second = url("/second.mp3");
        cache.setCurrent("a.cache");
        cache.download(first, false, false, null);
        host.runStartedServices();

        // Switching to b.cache shows only b's entries. first stays in a.cache.
        cache.setCurrent("b.cache");
        host.runStartedServices();
        assertFalse(cache.contains(first));
        cache.download(second, false, false, null);
        host.runStartedServices();

        cache.setCurrent("a.cache");
        host.runStartedServices();
        assertTrue(cache.isDownloaded(first));
        assertFalse(cache.contains(second));

        broadcastNames();
        // Merges b.cache into the current a.cache, which then holds both entries.
        service.mergeCache("b.cache");
        host.runStartedServices();
        assertEquals(List.of("LOADED"), broadcastNames());
        assertTrue(cache.isDownloaded(first) && cache.isDownloaded(second));
        // b.cache is removed only later, hence idleUntil. a.cache remains.
        host.idleUntil(() -> !context.getFileStreamPath("b.cache").exists());
        assertTrue(context.getFileStreamPath("a.cache").exists());
    }

    @Test
    public void downloadFinishedAfterTheCurrentFileChangedGoesToItsOwnFile() throws Exception {
        String uri = url("/song.mp3");
        cache.setCurrent("a.cache");
        host.runStartedServices();
        cache.download(uri, false, false, null);
        // The current file changes after the download is requested but before it runs.
        cache.setCurrent("b.cache");
        host.runStartedServices();

        assertFalse(cache.contains(uri));
        assertTrue(broadcastNames().contains("DOWNLOADED"));
        // The finished entry went to a.cache's file, not to the current b.cache.
        assertTrue(AudioCacheMap.load(context, "a.cache").isDownloaded(uri));
        assertFalse(downloadNotificationShown());

        cache.setCurrent("a.cache");
        assertTrue(cache.isDownloaded(uri));
    }

    @Test
    public void entryPastTheCapacityDropsTheLeastRecentlyUsedAndItsFile() throws Exception {
        String uri = url("/song.mp3");
        cache.download(uri, false, false, null);
        host.runStartedServices();
        String path = cache.getPath(uri);
        broadcastNames();

        // Adds defaultCacheSize() entries after the song, so the cache holds one more than its
        // capacity. The song's entry was touched before any of them.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setStatus(url("/other" + i + ".mp3"), CacheItem.Status.READY);
        }
        host.idleUntil(() -> !broadcasts.isEmpty());
        assertEquals(List.of("DELETED"), broadcastNames());
        assertFalse(cache.contains(uri));
        assertFalse(new File(path).exists());
        // The newer entries stay; only the song and its file are dropped.
        assertTrue(cache.contains(url("/other0.mp3")));
    }
}
