/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast within the app. Every step is recorded through
 * setStatus, both in a field and in a private preferences file, so static helpers such as
 * isLoading can query progress from any ContextWrapper without holding the service. The loaded or
 * expanded playlist is kept in a static field shared by all instances; SAVE writes whatever that
 * field holds. A CANCEL intent is caught in onStartCommand on the main thread, which sets flags
 * that the worker checks after loading or before expanding.
 */
package com.torvevio.masnawa;

import static com.torvevio.masnawa.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585533087_5ae2423d87_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from the most recent load or save, so a CANCEL or onDestroy can mark it
     * cancelled while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistCache = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Only onStartCommand sets this, and nothing here clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster = null;

    /**
     * Static, so it outlives a destroyed service instance within the process; it is replaced only
     * after a successful, uncancelled load or expand.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist () { return currentPlaylist; }

    static void setCurrentPlaylist (Playlist playlist) { currentPlaylist = playlist; }

    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
     * return true.
     */
    static boolean isExpanding (ContextWrapper context) { return readStatus(context) == EXPANDING; }

    static boolean isLoading (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSaving (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == SAVING || status == EXPANDING);
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audioplayer_1585533087_5ae2423d87_PlaylistManager() {
        super("Audioplayer_1585533087_5ae2423d87_PlaylistManager");
    }

    /**
     * The trailing dot is stripped to name the preferences file, giving
     * "com.torvevio.masnawa.Audioplayer_1585533087_5ae2423d87.PlaylistManager".
     */
    public static String getPrefix () { return "com.torvevio.masnawa.Audioplayer_1585533087_5ae2423d87.PlaylistManager."; }

    /**
     * A max age of 0 turns off the staleness check, since loadPlaylist marks STALE only when
     * maxAgeMillis is above 0; a LOAD intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context,
                                   Audioplayer_1585533087_5ae2423d87_PlaylistManager.class);
        intent.putExtra("com.torvevio.masnawa.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.torvevio.masnawa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }

    /**
     * Returns null on every path except FRESH. If the loader reports cancelled or failed without
     * throwing, no status is set here, so the caller's LOADING stays. Example: max age 86400000
     * and a timestamp two days old give an age of 172800000, which exceeds it, so STALE is set and
     * null returned; a timestamp in the future gives a negative age, also STALE.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        Playlist playlist = null;

        try {
            playlistCache = new Playlist.PlaylistLoader();
            if (playlistCache != null) {
                // Taken before load, so the time spent loading is not added to the file's age.
                long currMillis = System.currentTimeMillis();
                playlistCache.load(this, filename);
                if (playlistCache.isCancelled() || playlistCache.hasFailed()) {
                    // nothing loaded
                } else {
                    long ageMillis = currMillis - playlistCache.timestampMillis;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(STALE);
                    } else {
                        playlist = playlistCache.toPlaylist(this);
                        setStatus(FRESH);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * A null playlist or an empty or null filename skips the write and ends in ERROR_SAVING with
     * an error broadcast carrying that filename. The loader wrapping the playlist replaces
     * playlistCache, which onDestroy leaves alone while status is SAVING.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        boolean error = false;

        if (playlist == null) { error = true; }
        else if (filename == null || "".equals(filename)) { error = true; }

        if (! error) {
            setStatus(SAVING);
            playlistCache = new Playlist.PlaylistLoader(playlist);
            if (playlistCache != null) {
                try {
                    playlistCache.save(this, filename);
                    setStatus(SAVED);
                    broadcastSaved(filename);

                    // Returning here keeps the error status and broadcast below for the failure
                    // paths only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The preferences file name is the prefix without its trailing dot; commit writes
     * synchronously, so a readStatus right after sees the new value.
     */
    private void saveStatus (String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0,
                            getPrefix().length()-1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored yet. The stored text comes from name() in
     * saveStatus, so valueOf maps it back to the same constant; text that names no constant would
     * make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0,
                getPrefix().length()-1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));

        return status;
    }

    /**
     * Keeps the field and the persisted copy in step; static readers see only the persisted one.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() +"broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.masnawa.PlaylistManager.extra.FILENAME", filename);
        // broadcaster is set in onCreate, which runs before any intent is handled.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is read from the status field, so callers set the failure status before
     * calling this. A null filename or id leaves that extra out.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() +"broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.masnawa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)  intent.putExtra("com.torvevio.masnawa.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)  intent.putExtra("com.torvevio.masnawa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A loader is not marked cancelled while a save is in progress; an expander still pending
        // or running is cancelled regardless.
        if (status != SAVING && playlistCache != null && (playlistCache.isPending() || playlistCache.isRunning()))
            playlistCache.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() +"action.LOAD").equals(action)) {
                // Persisted first so isLoading returns true for the whole load.
                setStatus(LOADING);
                final String filename = intent.getStringExtra("com.torvevio.masnawa.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day (24 × 60 × 60 × 1000), used only when the extra is
                // absent.
                final long maxAgeMillis = intent.getLongExtra("com.torvevio.masnawa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                   86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A playlist that loaded is still dropped as CANCELLED_LOADING if the service
                    // flag, the loader or an expander left from an earlier EXPAND shows a cancel.
                    if (!cancelled && (playlistCache == null || !playlistCache.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // AudioService is notified, once no cancel dropped the playlist,
                            // before currentPlaylist is replaced and the broadcast sent.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(getPrefix() +"broadcast.PLAYLIST_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced only after AudioService has the new playlist.
                            currentPlaylist = playlist;

                            loadIntent.putExtra("com.torvevio.masnawa.PlaylistManager.extra.FILENAME", filename);
                            loadIntent.putExtra("com.torvevio.masnawa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadIntent);
                        } else {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(getPrefix() +"broadcast.PLAYLIST_NOT_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS holds STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                            // when the loader failed without an exception.
                            loadIntent.putExtra("com.torvevio.masnawa.PlaylistManager.extra.STATUS", status.name());
                            loadIntent.putExtra("com.torvevio.masnawa.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(loadIntent);
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ((getPrefix() +"action.EXPAND").equals(action)) {
                // EXPANDING makes isLoading and isSaving report true until a later status replaces
                // it.
                setStatus(EXPANDING);
                playlist = null;
                if (currentPlaylist != null) {
                    // the original playlist, which is already saved, and needs to remain so
                    final String origPlaylistId = currentPlaylist.id;

                    // Each of the four ids must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for an id that doesn't,
                    // and nothing here catches it.
                    final int filesResId = intent.getIntExtra("com.torvevio.masnawa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.torvevio.masnawa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.torvevio.masnawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.torvevio.masnawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.torvevio.masnawa.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null one passes this test, so with the
                    // flag set, savePlaylist later reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename) &&
                            intent.getBooleanExtra("com.torvevio.masnawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before the expand starts ends it here with nothing built,
                    // naming the current playlist's id in the error.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander reuses the current id and title, so the expanded
                            // playlist keeps the same id.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // copy the original playlist's properties
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.imageUri = currentPlaylist.imageUri;

                                // addTracks returns the expander, so build yields the new playlist
                                // from the copied properties plus the resource arrays.
                                playlist = playlistExpander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel seen by the expander wins over any playlist it managed to build,
                    // and currentPlaylist stays the original.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (playlist != null) {
                        setStatus(EXPANDED);

                        // Gets the expanded playlist; currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent expandIntent = new Intent();
                        expandIntent.setAction(getPrefix() +"broadcast.PLAYLIST_EXPANDED");
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        expandIntent.putExtra("com.torvevio.masnawa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(expandIntent);

                        // Saving runs after the expand broadcast, and its SAVING then SAVED or
                        // ERROR_SAVING status overwrites EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                   }
                } else {
                    // Without a current playlist there is no id to report, so the error carries
                    // neither filename nor id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() +"action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist sets
                // ERROR_SAVING and broadcasts the error.
                setStatus(SAVING);
                String filename = intent.getStringExtra("com.torvevio.masnawa.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((getPrefix() +"action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect at once instead of
     * waiting in the worker queue behind the request it is cancelling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() +"action.CANCEL").equals(action)) {
                cancelled = true;
                // The loader is cancelled by setting its state directly, while the expander has
                // its own cancel method.
                if (playlistCache != null)  playlistCache.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                if (playlistExpander != null)  playlistExpander.cancel();

                // Stopping the service leads to onDestroy, which again cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
