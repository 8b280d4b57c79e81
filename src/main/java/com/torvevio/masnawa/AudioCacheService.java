package com.torvevio.masnawa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheProvider {

    /**
     * Static table from cache filename to map, shared by every instance and looked up by name. It
     * is created lazily as a ConcurrentHashMap, and null or empty filenames are never stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // Cache maps

    /**
     * An empty string means "none" for these four names. loadingFile and savingFile stop the same
     * job from starting twice, and they are reset to "" when a result for that name arrives.
     */
    private String currentFile   = "";                   // Filename currently loaded
    private String loadingFile;                          // Filename currently loading
    private String savingFile;                           // Filename currently saving
    private String pendingLoadFile = "";                 // Filename pending load

    /**
     * needsSave compares these two values. lastChangeTime moves on every status change, load and
     * merge. lastSaveTime moves only when a SAVED broadcast arrives for the tracked savingFile.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;   // Receive updates from FileDownloader
    private AudioCacheSaverReceiver saverReceiver;       // Receive updates from AudioCacheSaver
    private AudioCacheLoaderReceiver loaderReceiver;     // Receive updates from AudioCacheLoader
    private AudioCacheUpdaterReceiver updaterReceiver;   // Receive updates from AudioCacheUpdater

    /**
     * This set is null whenever it holds no downloads, because every removal sets it back to null
     * once it is empty. Always read it through isPendingDownload or behind a null check.
     */
    private Set<String> pendingDownloads;                // Currently downloading files

    /**
     * Incremented once for each download that download() really starts. It is decremented by
     * terminal broadcasts for pending or current-file downloads and clamped at 0. At 0 the
     * foreground notification is stopped.
     */
    private int activeDownloads;                         // The number of active download notifications
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // Listen for AudioCacheMap status changes
    private AudioCacheProvider.StatusListener statusChangeListener = new AudioCacheProvider.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            // A status change counts as an unsaved change. It is rebroadcast with the enum name,
            // and then the external listener, if any, is called.
            lastChangeTime = System.currentTimeMillis(); /*we've just changed the cache*/

            Intent intent = new Intent();
            intent.setAction("com.torvevio.masnawa.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.torvevio.masnawa.extra.STATUS", status.name());
            intent.putExtra("com.torvevio.masnawa.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, status);
            }
        }
    };
    private AudioCacheProvider.StatusListener externalListener;           // Listen for AudioCacheMap status changes

    // Listen for AudioCacheMap delete items
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String fromUri, String toPath, boolean success) {
            // A successful delete is broadcast as DELETED; a failed one as ERROR with a message
            // naming the path.
            if (success) {
                notifyDeleted(fromUri, toPath);
                return;
            }
            notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set when this map is
     * built. Declaring cache above deleteListener would pass null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener); // Cache map currently loaded

    // Key used in SharedPreferences to store that an AudioCache file was not found during a merge operation.
    private static final String NOT_FOUND_KEY = "notfound_";

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>( this );
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = ( NotificationManager ) this.getSystemService( Context.NOTIFICATION_SERVICE );

        // Notification channels exist only on API 26 and later. The id "audio_cache" must match
        // the one used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel.

            NotificationChannel notificationChannel = new NotificationChannel(
                            "audio_cache",
                            this.getString( R.string.audio_manager_notification_channel ),
                            NotificationManager.IMPORTANCE_LOW );

            notificationChannel.setLockscreenVisibility( Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            this.notificationManager.createNotificationChannel( notificationChannel );
        } // if Notification Channel

        // Initialize the cache to an empty map.

        if (this.cache == null || this.cache == AudioCacheMap.EMPTY ) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener );
        }

        this.cache.statusListener = this.statusChangeListener;

        // The null checks keep a receiver from being registered twice. onDestroy unregisters all
        // four and sets them back to null.
        if (this.downloaderReceiver == null) {

            // Create a filter to listen for status messages from FileDownloader.

            IntentFilter downloaderFilter = new IntentFilter("com.torvevio.masnawa.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.torvevio.masnawa.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.torvevio.masnawa.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.torvevio.masnawa.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.torvevio.masnawa.FileDownloader.broadcast.ERROR");

            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }

        } // if Downloader Receiver

        if (this.saverReceiver == null) {

            // Create a filter to listen for status messages from AudioCacheSaver.

            IntentFilter saverFilter = new IntentFilter("com.torvevio.masnawa.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torvevio.masnawa.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torvevio.masnawa.AudioCacheSaver.broadcast.ERROR");

            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                this.savingFile = "";
            }

        } // if Saver Receiver

        if (this.loaderReceiver == null) {

            // Create a filter to listen for status messages from AudioCacheLoader.

            IntentFilter loaderFilter = new IntentFilter("com.torvevio.masnawa.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torvevio.masnawa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.torvevio.masnawa.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torvevio.masnawa.AudioCacheLoader.broadcast.ERROR");

            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFile = "";
            }

        } // if Loader Receiver

        if (this.updaterReceiver == null) {

            // Create a filter to listen for status messages from AudioCacheUpdater.

            IntentFilter updaterFilter = new IntentFilter("com.torvevio.masnawa.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.torvevio.masnawa.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.torvevio.masnawa.AudioCacheUpdater.broadcast.ERROR");

            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null) {
                broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }

        } // if Updater Receiver

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*
	 * onDestroy is Called by the system to notify a Service that it is no longer used and is being removed.
	 */

    @Override
    public void onDestroy() {

        // Receivers are unregistered before the final save, so this instance never sees the result
        // of that save.
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Save again if needed.

        this.saveIfNeeded();

        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        // Free resources

        this.cache = null;

        super.onDestroy();
    }

    /* This method is called after the user swipes away the task or finish() is called. */

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /*
	 * onStartCommand() is called by the system every time a client starts the service by calling startService(Intent).
	 */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start intent must carry an action. Actions not listed here do nothing.
        String action = intent.getAction();

        if ( action.equals("com.torvevio.masnawa.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals( "com.torvevio.masnawa.AudioCache.action.SAVE_CACHE")) {

            // Retrieve the filename to be saved and the flag. Use the current cache filename if none provided.

            String filename = intent.getStringExtra("com.torvevio.masnawa.extra.FILENAME");
            boolean onlyIfChanged = intent.getBooleanExtra("com.torvevio.masnawa.extra.ONLY_IF_CHANGED", false);

            // When no filename is given the current file is used. If both are empty, startSaver
            // ignores the request.
            if ( (filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }

            // Without ONLY_IF_CHANGED the save always runs.
            boolean doSave = !onlyIfChanged || this.needsSave();

            if (doSave) {
                this.saveCache(filename);
            }

        } else if (action.equals( "com.torvevio.masnawa.AudioCache.action.LOAD_CACHE" ) ) {

            // Retrieve the filename to be loaded. Use the current cache filename if none provided.

            String filename = intent.getStringExtra("com.torvevio.masnawa.extra.FILENAME");

            // When no filename is given the current file is used. If both are empty, loadCache
            // ignores the request.
            if ( (filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }

            this.loadCache(filename);

        } else if ( action.equals("com.torvevio.masnawa.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals( "com.torvevio.masnawa.AudioCache.action.DOWNLOAD")) {

            // Download an URL, saving its result in the cache directory and
            // changing the cache item status.

            String fromUri = intent.getStringExtra("com.torvevio.masnawa.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torvevio.masnawa.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.torvevio.masnawa.extra.AUTOPLAY", false);

            // If present, invoke intent on successful download.

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.masnawa.extra.AUTOPLAY_INTENT");

            this.download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals( "com.torvevio.masnawa.AudioCache.action.DELETE" )) {

            // Delete the cached file.

            String fromUri = intent.getStringExtra("com.torvevio.masnawa.extra.FROM_URI");

            this.delete(fromUri);

        }

        // If the service is killed, it is not restarted until new intents are delivered.

        return START_NOT_STICKY;
    }

    final boolean isPendingDownload( String fromUri ) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * The set is created on first use. Adding the same URI twice keeps a single entry.
     */
    private void addPendingDownload( String fromUri ) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Every new map in this class is built with this same size.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Saves under currentFile. Nothing happens when currentFile is empty or when a save of that
     * same file is already running.
     */
    private void saveIfNeeded()
    {
        if ( this.needsSave() ) {
            this.startSaver( this.currentFile, this.cache );
        }
    }

    /**
     * Returns true only if a change came after the last completed save. Example: lastSaveTime 1000
     * and lastChangeTime 1500 give true. A change in the same millisecond as a save gives false.
     */
    private boolean needsSave()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /*
     * Private function used by the various methods that generate notifications.
     */

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused for all downloads, so fields set for one download
        // remain until overwritten. download() resets the content text to "".
        if ( this.notificationBuilder == null ) {
            Context context = this.getApplicationContext();

            this.notificationBuilder = new NotificationCompat.Builder( context, "audio_cache" )
                            .setContentTitle(this.getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert in android 8.0+
                            .setOngoing(true)
                            .setShowWhen(false);
        } // if notificationBuilder
        return this.notificationBuilder;
    } // getNotificationBuilder

    /**
     * All downloads share the notification id R.id.audio_download_notification. Every call adds
     * one to activeDownloads.
     */
    private void startForegroundNotification( Notification notification )
    {
        this.activeDownloads++;

        this.startForeground( R.id.audio_download_notification, notification );
    }

    /**
     * A null cache removes the entry. A null or empty filename is ignored.
     */
    public static void putCacheMap( String filename, AudioCacheMap cache ) {

        if ( filename != null && filename.length() > 0 ) {

            if ( AudioCacheService.cacheMaps == null ) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }

            if (AudioCacheService.cacheMaps != null ) {
                if ( cache != null ) {
                    AudioCacheService.cacheMaps.put( filename, cache );
                } else {
                    AudioCacheService.cacheMaps.remove( filename );
                }
            }
        }
    }

    /**
     * Returns null for a null, empty or unknown filename.
     */
    public static AudioCacheMap getCacheMap( String filename ) {
        AudioCacheMap map = null;

        if ( filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null ) {
            map = AudioCacheService.cacheMaps.get( filename );
        }
        return map;
    }

    /**
     * apply() writes asynchronously. This class never clears the flag, so a marked file is skipped
     * by mergeCache from then on.
     */
    private static void markNotFound( Context context, String filename ) {
        if ( filename != null && filename.length() > 0 ) {
            SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean( NOT_FOUND_KEY + filename, true );
                    editor.apply();
                }
            }

        } // if
    }

    /**
     * savingFile tracks one save at a time. A request for the name already being saved is ignored.
     * A save of a different name replaces the tracked name, and only results for the tracked name
     * are acted on.
     */
    private void startSaver( String filename, AudioCacheMap cache ) {
        if ( filename != null && filename.length() > 0 && cache != null && !filename.equals( this.savingFile ) ) {
            Intent saverIntent = new Intent( this, AudioCacheSaver.class );

            // The saver intent carries only the filename, so the map is published in cacheMaps
            // under that name before the saver starts.
            AudioCacheService.putCacheMap(filename, cache );

            saverIntent.putExtra( "com.torvevio.masnawa.extra.FILENAME", filename );

            this.savingFile = filename;

            // On API 26 and later, a service started this way must call startForeground within the
            // system time limit.
            ContextCompat.startForegroundService( this, saverIntent );

        } // if
    }

    private void saveCache(String filename) {
        this.startSaver(filename, this.cache);
    }

    /**
     * Makes filename the current cache file. If no map for it is in memory, a fresh empty map is
     * registered and a load is started; the current entries are not carried over in that branch,
     * whatever the value of save. If a map exists, the listeners are moved onto it, and with save
     * set the current entries are merged into it.
     */
    private void switchCache( String filename, boolean save) {

        // Look for a cache map already available with that filename.

        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

        if ( cacheMap == null ) {
            this.cache = new AudioCacheMap( defaultCacheSize(), this.deleteListener);
            this.cache.statusListener = this.statusChangeListener;

            // Add the new cache associated with this file.

            AudioCacheService.putCacheMap(filename, this.cache);

            // Load the cache for the given file.

            this.loadCache(filename);

        } else {

            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.statusChangeListener;

            // Entries of the current cache that may not have been saved yet are
            // preserved by merging them into the new cache.

            if ( save && this.cache  != null && cacheMap != this.cache) {
                cacheMap.merge(this.cache);
            }

            this.cache = cacheMap;
        }

        // Set the current file being edited.

        this.currentFile = filename;
    } // switchCache

    /**
     * Ignored while the same file is already loading. If the file started here is the deferred
     * one, the deferral is cleared.
     */
    final void loadCache( String filename ) {

        if ( filename != null && filename.length() > 0 && !filename.equals( this.loadingFile ) ) {
            Intent loaderIntent = new Intent( this, AudioCacheLoader.class );

            loaderIntent.putExtra("com.torvevio.masnawa.extra.FILENAME", filename);

            this.loadingFile = filename;

            this.startService( loaderIntent);

            if ( filename.equals( this.pendingLoadFile ) ) {
                this.pendingLoadFile = "";
            }

        } // if
    } // loadCache

    /**
     * fromFile must not be null. The current file and files marked as not found are skipped. The
     * loader replies with MERGE_AND_DELETE set.
     */
    public final void mergeCache(String fromFile) {
        if ( fromFile.length() > 0 ) {

            boolean notFound = fromFile.length() > 0 &&
                    (this.currentFile == null || !fromFile.equals( this.currentFile ) ) &&
                    this.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE ).
                            getBoolean(NOT_FOUND_KEY + fromFile, false);

            // If a cache of a given filename was not found previously, we don't want to attempt a merge again.

            if ( !notFound && !fromFile.equals( this.currentFile ) ) {

                // Launch the loader to read from the cache of the given filename and merge it into the
                // current cache map and delete the cache of the given filename.

                Intent loaderIntent = new Intent( this, AudioCacheLoader.class);

                loaderIntent.putExtra("com.torvevio.masnawa.extra.FILENAME", fromFile);
                loaderIntent.putExtra("com.torvevio.masnawa.extra.MERGE_AND_DELETE", true);

                this.startService(loaderIntent);

            } // if fromFile 2

        } // if fromFile
    } // mergeCache

    /*
     * Methods to send notifications
     */

    final void notifyLoaded( String fromFile ) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.masnawa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra( "com.torvevio.masnawa.extra.FILENAME", fromFile );
        broadcastManager.sendBroadcast(intent);
    } // notifyLoaded

    final void notifyCancelled( String fromFile ) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.masnawa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra( "com.torvevio.masnawa.extra.FILENAME", fromFile );
        broadcastManager.sendBroadcast(intent);
    } // notifyCancelled

    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.masnawa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra( "com.torvevio.masnawa.extra.FILE", "" );
        broadcastManager.sendBroadcast(intent);
    } // notifyError

    final void notifyErrorMessage( String fromUri, String message ) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.masnawa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra( "com.torvevio.masnawa.extra.ERROR_MESSAGE", message);
        intent.putExtra( "com.torvevio.masnawa.extra.FILE", fromUri );
        broadcastManager.sendBroadcast(intent);
    } // notifyErrorMessage

    final void notifyDownloaded( String fromUri, String toPath ) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.masnawa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra( "com.torvevio.masnawa.extra.FROM_URI", fromUri );
        intent.putExtra( "com.torvevio.masnawa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    } // notifyDownloaded

    final void notifyDeleted( String fromUri, String toPath ) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.masnawa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra( "com.torvevio.masnawa.extra.FROM_URI", fromUri );
        intent.putExtra( "com.torvevio.masnawa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    } // notifyDeleted

    private void notifyAlreadyInCache( String fromUri, String toPath ) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.masnawa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra( "com.torvevio.masnawa.extra.FROM_URI", fromUri );
        intent.putExtra( "com.torvevio.masnawa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    } // notifyAlreadyInCache

    /*
     * Broadcast Receiver for intents from the AudioCacheUpdater.
     */

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent baseIntent) {

            String action = baseIntent.getAction();

            if ("com.torvevio.masnawa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // Retrieve the source Uri that was downloaded and its path.

                String key  = baseIntent.getStringExtra("com.torvevio.masnawa.extra.KEY");

                if (key != null && key.length() > 0) {

                    String path = baseIntent.getStringExtra("com.torvevio.masnawa.extra.PATH");

                    boolean autoplay = baseIntent.getBooleanExtra("com.torvevio.masnawa.extra.AUTOPLAY", false);

                    // Autoplay fires before the pending and counter bookkeeping, and it fires even
                    // if the key was never pending.
                    if (autoplay) {
                        PendingIntent autoplayIntent = baseIntent.getParcelableExtra("com.torvevio.masnawa.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Intent cancelled before it could be executed.
                            }
                        }
                    }

                    // Only downloads this service counted lower the counter; others are just
                    // reported.
                    if (isPendingDownload(key)) {

                        // Remove the pending download for this key since we're done.

                        pendingDownloads.remove(key);
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }

                        // Notify listeners that the download is complete.

                        notifyDownloaded(key, path);

                        // Decrement the number of active downloads.

                        activeDownloads--;

                        // If this is the last download request, stop the foreground service notification.

                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;

                            // If the current cache file has changed, save it.

                            saveIfNeeded();

                            // Passing true removes the notification. The builder is kept, so the
                            // next download reuses it.
                            stopForeground( true /* remove the notification */ );
                        }

                    } else {

                        notifyDownloaded(key, path);

                    } // if DownloadSet

                } // if Key
            } else if ("com.torvevio.masnawa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // Retrieve the source Uri of the cancelled update.

                String key  = baseIntent.getStringExtra("com.torvevio.masnawa.extra.KEY");

                // Updater cancellations for keys that are not pending are ignored.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {

                    // Remove the pending download for this key since we're done.

                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove(key);
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }

                    // Decrement the number of active downloads.

                    activeDownloads--;

                    // If this is the last download request, stop the foreground service notification.

                    if ( activeDownloads <= 0 ) {
                        activeDownloads = 0;

                        // If the current cache file has changed, save it.

                        saveIfNeeded();

                        stopForeground( true /* remove the notification */ );
                    }

                } // if Key
            } else if ("com.torvevio.masnawa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // Retrieve the source Uri of the failed update.

                String key  = baseIntent.getStringExtra("com.torvevio.masnawa.extra.KEY");

                if (key != null && key.length() > 0 && isPendingDownload(key)) {

                    // Remove the pending download for this key since we're done.

                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove(key);
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }

                    // Decrement the number of active downloads.

                    activeDownloads--;

                    // If this is the last download request, stop the foreground service notification.

                    if ( activeDownloads <= 0 ) {
                        activeDownloads = 0;

                        // If the current cache file has changed, save it.

                        saveIfNeeded();

                        stopForeground( true /* remove the notification */ );
                    }

                } // if Key
            } // if action

        } // onReceive

    } // class

    /*
     * Broadcast Receiver for intents from the FileDownloader
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String filename = intent.getStringExtra("com.torvevio.masnawa.extra.AUDIO_CACHE_FILENAME");

            // isCurrentFile is true when the download was requested while filename was the current
            // cache file. Events for other files are still applied if the current cache contains
            // the URI.
            boolean isCurrentFile = filename != null && filename.equals( currentFile );

            if ("com.torvevio.masnawa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // Retrieve the source Uri that is downloading and destination path.

                String fromUri = intent.getStringExtra("com.torvevio.masnawa.extra.FROM_URI");

                // The URI is marked pending here too, so downloads reported by the downloader but
                // not started through download() also count as this service's.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {

                    String toPath = intent.getStringExtra("com.torvevio.masnawa.extra.TO_PATH");

                    // Update the status to "downloading".

                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    addPendingDownload(fromUri);

                    // Notify listeners that the download has started.

                    Intent startedIntent = new Intent();
                    startedIntent.setAction("com.torvevio.masnawa.AudioCache.broadcast.DOWNLOADING");
                    startedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    startedIntent.putExtra("com.torvevio.masnawa.extra.FROM_URI", fromUri);
                    startedIntent.putExtra("com.torvevio.masnawa.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(startedIntent);

                } // if fromUri (DOWNLOADING)
            } // if DOWNLOADING
            else if ("com.torvevio.masnawa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // Retrieve the source Uri that was downloaded and its path.

                String fromUri = intent.getStringExtra("com.torvevio.masnawa.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    boolean updateStatus = isCurrentFile || cache.contains(fromUri);

                    if (updateStatus) {
                        String toPath = intent.getStringExtra("com.torvevio.masnawa.extra.TO_PATH");

                        // Mark the entry as downloaded.

                        cache.setDownloaded(fromUri, true);

                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.torvevio.masnawa.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.masnawa.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Intent cancelled before it could be executed.
                                }
                            }
                        }

                        // Only decrement the activeDownloads counter for the current file or for
                        // downloads started by this service.

                        boolean doDecrement = isCurrentFile || isPendingDownload(fromUri);

                        // Remove the pending download for this key since we're done.

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        // Notify listeners that the download is complete.

                        notifyDownloaded(fromUri, toPath);

                        // doDecrement was computed before the pendingDownloads removal above,
                        // because isPendingDownload is false for this URI once it has been
                        // removed.
                        if (doDecrement) {

                            // Decrement the number of active downloads.

                            activeDownloads--;

                            // If this is the last download request, stop the foreground service notification.

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // If the current cache file has changed, save it.

                                saveIfNeeded();

                                stopForeground(true /* remove the notification */);
                            }
                        }

                    } // if updateStatus

                    // A download that belongs to another cache file is also handed to
                    // AudioCacheUpdater, even when the current cache holds the same URI. The
                    // original extras are copied first, and then the file, key and path are
                    // overridden.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.torvevio.masnawa.extra.TO_PATH");

                        // Register the download in a cache other than the one being edited, via
                        // the AudioCacheUpdater service.

                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

                            Intent updaterIntent = new Intent("com.torvevio.masnawa.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if ( intent != null ) {
                                updaterIntent.putExtras( intent.getExtras() );
                            }

                            updaterIntent.putExtra("com.torvevio.masnawa.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.torvevio.masnawa.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.torvevio.masnawa.extra.PATH", toPath);

                            ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
                        }

                    } // if !isCurrentFile
                } // if fromUri

            } // if DOWNLOADED
            else if ("com.torvevio.masnawa.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvevio.masnawa.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {

                    // The byte counts are cast to int for the notification, so values above
                    // 2,147,483,647 do not fit.
                    long progress = intent.getLongExtra("com.torvevio.masnawa.extra.PROGRESS_BYTES", 0 );
                    long total    = intent.getLongExtra("com.torvevio.masnawa.extra.TOTAL_BYTES", 0 );

                    String filePath  = intent.getStringExtra("com.torvevio.masnawa.extra.TO_PATH");
                    String fileName = "";

                    // Extract the filename.

                    if ( filePath != null ) {
                        // Keeps the last path segment. For example "/a/cache/song.mp3" gives
                        // "song.mp3", and a path with no separator is used as it is.
                        int index = filePath.lastIndexOf('/');

                        if (index < 0) index = filePath.lastIndexOf('\\');

                        fileName = (index < 0) ? filePath : filePath.substring(index + 1);
                    }

                    Notification notification = getNotificationBuilder().
                                    setContentText( fileName ).
                                    setProgress( (int) total, (int) progress, false).build();

                    // This uses the same id as the foreground notification, so each progress
                    // update replaces it rather than adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification );

                } // if fromUri

            } // if PROGRESS
            else if ("com.torvevio.masnawa.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Retrieve the source Uri of the cancelled download.

                String fromUri = intent.getStringExtra("com.torvevio.masnawa.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {

                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // If this is the currently loaded file or a download started here, update our own notification.

                    if ( isCurrentFile || isPendingDownload(fromUri) ) {

                        // Remove the pending download for this key since we're done.

                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the number of active downloads.

                        activeDownloads--;

                        // If this is the last download request, stop the foreground service notification.

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // If the current cache file has changed, save it.

                            saveIfNeeded();

                            stopForeground(true /* remove the notification */);
                        }

                    } // if isCurrentFile

                } // if fromUri
            } // if CANCELLED
            else if ("com.torvevio.masnawa.FileDownloader.broadcast.ERROR".equals(action)) {

                // Retrieve the source Uri of the failed download.

                String fromUri = intent.getStringExtra("com.torvevio.masnawa.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {

                    // Mark the URI as having an error.

                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.torvevio.masnawa.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        notifyErrorMessage(fromUri, errorMessage);
                    } else {
                        notifyError();
                    }

                    // If this is the currently loaded file or a download started here, update our own notification.

                    if (isCurrentFile || isPendingDownload(fromUri) ) {
                        // Remove the pending download for this key since we're done.

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the number of active downloads.

                        activeDownloads--;

                        // If this is the last download request, stop the foreground service notification.

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // If the current cache file has changed, save it.

                            saveIfNeeded();

                            stopForeground(true /* remove the notification */);
                        }

                    } // if isCurrentFile
                } // if fromUri
            } // if ERROR
        } // onReceive

    } // FileDownloaderReceiver

    /*
     * Broadcast Receiver for intents from the AudioCacheLoader
     */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.torvevio.masnawa.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // Retrieve the filename that was loaded.

                String filename = intent.getStringExtra("com.torvevio.masnawa.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    // A merge result is processed only if cacheMaps holds a map under this
                    // filename; otherwise the broadcast is dropped and the file is neither deleted
                    // nor marked. The merge runs in this direction: the current entries are merged
                    // into the loaded map, and that map then becomes the current cache under
                    // currentFile.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.torvevio.masnawa.extra.MERGE_AND_DELETE", false);

                    AudioCacheMap deleteCache = null;

                    if ( mergeAndDelete ) { // MERGE_AND_DELETE

                        // If merging, we need to get the cache from another file, delete it and mark
                        // it as not to be looked up again.

                        if ( filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            deleteCache = AudioCacheService.getCacheMap( filename );
                        }

                        if ( deleteCache != null ) {

                            deleteCache.deleteListener = deleteListener;
                            deleteCache.statusListener = statusChangeListener;

                            // Merge this cache with the current cache.

                            if ( deleteCache != cache && cache != null ) {
                                deleteCache.merge( cache );
                            }

                            // Assign this new value to current cache
                            cache = deleteCache;

                            AudioCacheService.putCacheMap( currentFile, cache );

                            // After merging, the source cache file in the app's private files
                            // directory is deleted in the background. The result of that delete is
                            // ignored.
                            File file = getFileStreamPath(filename);
                            String filePath = file.getAbsolutePath();

                            if ( file.exists() ) {
                                new DeleteFileTask( new DeleteFileTask.Callback() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                        // The result of deleting the merged cache file is ignored.
                                    }
                                } ).execute( filePath );

                            } // if exists

                            // The source is marked as not found even though it loaded, so
                            // mergeCache never asks for it again.
                            AudioCacheService.markNotFound( AudioCacheService.this, filename );

                            // Now remove the cache associated with the given filename.

                            if ( filename != null && filename.length() > 0 && cacheMaps != null ) {
                                cacheMaps.remove( filename );
                            }

                            // Bumping lastChangeTime makes needsSave true, so the next
                            // saveIfNeeded writes the merged entries under currentFile.
                            lastChangeTime = System.currentTimeMillis(); /*we've just changed the cache*/

                            notifyLoaded(filename);

                        } // if

                    } else { // LOAD response

                        // A load result is applied only while its file is still current, so a late
                        // load for a file the user has already left cannot replace the cache.
                        // switchCache merges the current entries into the loaded map, unless that
                        // map is already the current one.
                        if ( filename.equals( currentFile ) ) {

                            AudioCacheService.this.switchCache(filename, true);

                            if ( filename.equals( pendingLoadFile ) ) {
                                pendingLoadFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis(); /*we've just changed the cache*/

                            notifyLoaded(filename);

                            loadingFile = "";
                        } // if currentFile

                    } // if MERGE_AND_DELETE

                } // if filename

            } // if LOADED
            else if ("com.torvevio.masnawa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Retrieve the filename whose loading was cancelled.

                String filename = intent.getStringExtra("com.torvevio.masnawa.extra.FILENAME");

                // Cancellations for a name other than the one loading are ignored.
                if (filename != null && filename.equals( loadingFile ) ) {
                    notifyCancelled(filename);

                    loadingFile = "";
                }

            } else if ("com.torvevio.masnawa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                boolean mergeAndDelete = intent.getBooleanExtra("com.torvevio.masnawa.extra.MERGE_AND_DELETE", false);

                String filename = intent.getStringExtra("com.torvevio.masnawa.extra.FILENAME");

                // The filename may be null here; markNotFound ignores it.
                if ( mergeAndDelete ) { // MERGE_AND_DELETE
                    // When not finding a filename in cache for a merge operation, we don't want to
                    // scan that same cache again, so we mark the cache filename as "not found".

                    AudioCacheService.markNotFound( AudioCacheService.this, filename );

                } else { // LOAD response

                    // A missing file for a plain load is reported as a generic error.
                    if ( filename != null && filename.equals( loadingFile ) ) {

                        notifyError();

                        loadingFile = "";

                    } // if loadingFile

                } // if !MERGE_AND_DELETE

            } // if FILE_NOT_FOUND
            else if ("com.torvevio.masnawa.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Retrieve the filename that failed to load.

                String filename = intent.getStringExtra("com.torvevio.masnawa.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.torvevio.masnawa.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped silently.
                if ( !mergeAndDelete && filename != null && filename.equals( loadingFile ) ) {

                    notifyError();

                    loadingFile = "";

                } // if merge

            } // if ERROR

        } // onReceive

    } // class

    /*
     * Broadcast Receiver for intents from the AudioCacheSaver
     */

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.torvevio.masnawa.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                // Retrieve the filename that was saved.

                String filename = intent.getStringExtra("com.torvevio.masnawa.extra.FILENAME");

                // Only the tracked save counts. Setting lastSaveTime makes needsSave false until
                // the next change.
                if (filename != null && filename.equals( savingFile ) ) {

                    lastSaveTime = System.currentTimeMillis();

                    // Send an intent notification.

                    Intent bintent = new Intent();

                    bintent.setAction("com.torvevio.masnawa.AudioCache.broadcast.SAVED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);

                    bintent.putExtra("com.torvevio.masnawa.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(bintent);

                    savingFile = "";

                    // A load deferred in pendingLoadFile starts only after the save ends, whether
                    // it succeeded, was cancelled or failed.
                    if ( pendingLoadFile != null && pendingLoadFile.length() > 0 ) {
                        AudioCacheService.this.loadCache( pendingLoadFile );
                        pendingLoadFile = "";
                    }
                } // if savingFile
            } else if ("com.torvevio.masnawa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // Retrieve the filename whose saving was cancelled.

                String filename = intent.getStringExtra("com.torvevio.masnawa.extra.FILENAME");

                if (filename != null && filename.equals( savingFile ) ) {

                    notifyCancelled(filename);

                    savingFile = "";

                    if ( pendingLoadFile != null && pendingLoadFile.length() > 0 ) {
                        AudioCacheService.this.loadCache( pendingLoadFile );
                        pendingLoadFile = "";
                    }

                } // if savingFile(cancel)
            } else if ("com.torvevio.masnawa.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // Retrieve the filename that failed to save.

                String filename = intent.getStringExtra("com.torvevio.masnawa.extra.FILENAME");

                if (filename != null && filename.equals( savingFile ) ) {

                    notifyError();

                    savingFile = "";

                    if ( pendingLoadFile != null && pendingLoadFile.length() > 0 ) {
                        AudioCacheService.this.loadCache( pendingLoadFile );
                        pendingLoadFile = "";
                    }

                } // if savingFile(error)
            } // if action

        } // onReceive

    } // class

    @Override
    public boolean onUnbind( Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    // Public functions

    @Override
    public final void setCurrent(String filename) {

        if ( filename.length() > 0 ) {

            if ( this.cache != null ) {

                if ( filename.equals( this.currentFile ) ) return;

                // Save and switch to a new cache.

                boolean loaded = (this.currentFile != null && this.currentFile.length() > 0);

                if ( loaded ) {

                    // Before saving, put it under the current filename in the mapping table.

                    AudioCacheService.putCacheMap( this.currentFile, this.cache );

                    // The save must start before switchCache, because startSaver reads this.cache,
                    // which switchCache replaces.
                    this.saveCache(this.currentFile);
                } else {

                    // No cache loaded yet: keep the current entries in the new cache.

                    this.switchCache(filename, true);
                    return;
                }

            } // if cache

            this.switchCache(filename, false);

        } // if filename

    } // setCurrent

    @Override
    public final CacheItem getItem(String fromUri) {
        // With no cache, as after onDestroy, these return empty values instead of throwing.
        return (this.cache != null) ? this.cache.getItem(fromUri) : CacheItem.empty();
    } // getItem

    @Override
    public final String getCachePath() {
        return (this.cache != null) ? this.cache.getCachePath() : "";
    } // getCachePath

    @Override
    public final boolean download(String fromUri, boolean replace, boolean autoplay, PendingIntent autoplayIntent ) {

        // A URI already pending returns true without touching the notification or the counter.
        if (isPendingDownload(fromUri)) return true;

        if ( this.cache != null && fromUri != null && fromUri.length() > 0 ) {

            // If we have already downloaded this Uri, we can skip the download request.

            if ( !replace && this.cache.isDownloaded( fromUri ) ) {
                String toPath = this.cache.getPath(fromUri);

                // Since the file may have been deleted, we still check if the file
                // exists and download again if it doesn't.

                if (new File(toPath).exists()) {

                    // Mark the file as ready and notify.

                    this.cache.setStatus(fromUri, CacheItem.Status.READY);

                    notifyAlreadyInCache(fromUri, toPath);

                    return true;
                } // if exists
            } // if !replace

            // Check if we have a network connection.

            if (NetworkState.isConnected()) {

                // Set the status of the file being downloaded.

                this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // The return value of mkdirs is ignored; an existing directory is fine.
                new File(this.cache.getCachePath()).mkdirs();

                String toPath = this.cache.createPath(fromUri);

                this.cache.setPath(fromUri, toPath);

                // Download from the Net; the FileDownloader reports back via broadcasts.

                Intent downloaderIntent = new Intent(this, FileDownloader.class);

                downloaderIntent.putExtra("com.torvevio.masnawa.extra.FROM_URI", fromUri);
                // The path is read back from the cache after setPath, so the downloader gets what
                // the cache stored.
                downloaderIntent.putExtra("com.torvevio.masnawa.extra.TO_PATH", this.cache.getPath(fromUri));

                downloaderIntent.putExtra("com.torvevio.masnawa.extra.ACCEPT_HEADER", "audio/*");

                downloaderIntent.putExtra("com.torvevio.masnawa.extra.AUTOPLAY", autoplay);

                // The downloader echoes this name back, so the receiver can tell whether a
                // completion belongs to the file that is current at that time.
                downloaderIntent.putExtra( "com.torvevio.masnawa.extra.AUDIO_CACHE_FILENAME", this.currentFile);

                // Add a timestamp to the request.

                downloaderIntent.putExtra( "com.torvevio.masnawa.extra.TIMESTAMP", System.currentTimeMillis() );

                // If present, invoke intent on successful download.

                if ( autoplayIntent != null ) {
                    downloaderIntent.putExtra("com.torvevio.masnawa.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloaderIntent.putExtra("com.torvevio.masnawa.extra.OVERWRITE", false);

                // Reject HTML responses.

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();

                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.torvevio.masnawa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The foreground notification and the counter go up only here, where a download
                // really starts, so the cached, offline and invalid-URI paths leave them alone.
                Notification notification = this.getNotificationBuilder().setContentText("").build();
                this.startForegroundNotification( notification );

                this.startService(downloaderIntent);

                // The URI is marked pending only when a download was actually started, so repeat
                // calls return at the check above.
                addPendingDownload(fromUri);

                return true;
            } // if networkAvailable

        } // if fromUri

        return false;
    } // download

    @Override
    public final boolean add(String fromUri) {
        return download( fromUri, false, false, null /* no intent */ );
    } // add

    @Override
    public final void cancel(String fromUri) {

        // Only QUEUED or DOWNLOADING items are cancelled. The status becomes CANCELLED when the
        // downloader's CANCELLED broadcast arrives, not here.
        if ( this.cache != null && fromUri != null && fromUri.length() > 0 ) {

            CacheItem.Status status = this.cache.getStatus( fromUri );

            if ( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ) {

                // Send a cancel intent to the FileDownloader

                Intent intent = new Intent("com.torvevio.masnawa.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.torvevio.masnawa.extra.FROM_URI", fromUri);

                // Add a timestamp to the request.

                intent.putExtra( "com.torvevio.masnawa.extra.TIMESTAMP", System.currentTimeMillis() );

                intent.putExtra( "com.torvevio.masnawa.extra.AUDIO_CACHE_FILENAME", this.currentFile);

                this.startService(intent);
            } // if QUEUED or DOWNLOADING

        } // if fromUri
    } // cancel

    @Override
    public final boolean delete(final String fromUri) {

        // Returns true when a delete was started or the stale state was reset; false when there is
        // no cache, the URI is empty, or the item is not downloaded. The outcome is reported
        // through DELETED or ERROR broadcasts.
        if ( this.cache != null && fromUri != null && fromUri.length() > 0 && this.cache.isDownloaded(fromUri) ) {

            final String filePath = this.cache.getPath(fromUri);

            if (filePath != null && filePath.length() > 0) {

                File file = new File(filePath);

                if ( file.exists() ) {

                    new DeleteFileTask( new DeleteFileTask.Callback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {

                                // Mark the entry as no longer downloaded, unless the service
                                // was destroyed meanwhile and its cache let go.

                                if (AudioCacheService.this.cache != null) {
                                    AudioCacheService.this.cache.setDownloaded(fromUri, false);

                                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.READY);
                                }

                                notifyDeleted(fromUri, filePath);
                            } else {
                                notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    } ).execute( filePath );

                } else { // if exists
                    // When the file is already gone, only the entry is reset, and no DELETED
                    // broadcast is sent.
                    this.cache.setDownloaded(fromUri, false);
                    this.cache.setStatus(fromUri, CacheItem.Status.READY);
                } // if !exist

            } // if file != null

            return true;
        } // if cached

        return false;
    } // delete


    @Override
    public final boolean contains(String fromUri) {
        return ( this.cache != null ) ? this.cache.contains(fromUri) : false;
    } // contains

    @Override
    public final boolean isDownloaded(String fromUri) {
        return ( this.cache != null ) ? this.cache.isDownloaded(fromUri) : false;
    } // isDownloaded

    @Override
    public final String getPath(String fromUri) {
        return ( this.cache != null ) ? this.cache.getPath(fromUri) : "";
    } // getPath

    @Override
    public final String getUri(String fromUri) {
        return ( this.cache != null ) ? this.cache.getUri(fromUri) : "";
    } // getUri

    @Override
    public final void setProgress(String fromUri, int percent) {
        if (this.cache != null) this.cache.setProgress(fromUri, percent);
    }

    @Override
    public final void setProgressAndStatus(String fromUri, int percent, CacheItem.Status status) {
        if (this.cache != null) this.cache.setProgressAndStatus(fromUri, percent, status);
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if(this.cache != null) this.cache.setStatus(fromUri, status);
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (this.cache != null) this.cache.setDownloaded(fromUri, downloaded);
    }

}
