/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * file through Playlist.PlaylistLoader with an optional age limit, EXPAND rebuilds the current
 * playlist from four string-array resources, and SAVE writes the current playlist to a file.
 * Loaded and expanded playlists go to the static currentPlaylist and to AudioService before a
 * local broadcast announces them. Each status change is kept in a field and in shared preferences,
 * which the static helpers read. CANCEL acts in onStartCommand on the main thread, flagging the
 * loader, expander and cancelled field that the worker checks.
 */
package com.torvevio.masnawa;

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
 * Service that loads, expands and saves playlists in the background.
 * Important: remember to declare this service in AndroidManifest.xml before using it.
 */
public class Audioplayer_1585533087_d361b7f38f_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.torvevio.masnawa.Audioplayer_1585533087_d361b7f38f.";

    /**
     * Returns ACTION_PREFIX followed by "PlaylistManager.", which every action and broadcast name
     * declared below starts with.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * Extra names are built on this prefix rather than on ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.torvevio.masnawa.";

    /**
     * Name of the {@link LocalBroadcastManager} extra containing the
     * status of the playlist operation.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

    /**
     * Name of the {@link LocalBroadcastManager} extra containing the
     * id of the playlist loaded or expanded.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of intent extra for the playlist file name.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";

    /**
     * Private action names; onHandleIntent dispatches on them, and onStartCommand also checks
     * ACTION_CANCEL.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX
            + "PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    /**
     * Local broadcasts sent back to callers, each with CATEGORY_DEFAULT: LOADED carries filename
     * and playlist id, NOT_LOADED filename and status, EXPANDED playlist id, SAVED filename, and
     * ERROR status plus filename and id when known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
            "PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX +
            "PlaylistManager.broadcast.ERROR";

    /**
     * A value of zero or less turns the age check in loadPlaylist off; when the extra is absent,
     * onHandleIntent falls back to DEFAULT_MAX_AGE_DAYS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs of the string arrays an EXPAND intent builds tracks from; each defaults to 0
     * when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final int DEFAULT_MAX_AGE_DAYS = 1;

    /**
     * Preference file and key under which setStatus stores the status name, read back by
     * getStoredStatus.
     */
    private static final String
            PREFS_STATUS_NAME = ACTION_PREFIX + "PlaylistManager",
            PREFS_STATUS_KEY = "STATUS";

    /**
     * Set in onCreate, before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND; nothing here clears it.
     */
    private volatile boolean
            cancelled;

    /**
     * Latest status; setStatus also writes it to preferences, and broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     * The currently loaded or expanded playlist.
     */
    private static Playlist
            currentPlaylist;


    /**
     * Creates an intent that starts this service to load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {

        // A max age of 0 turns off the staleness check, so a file of any age loads.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585533087_d361b7f38f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1585533087_d361b7f38f_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1585533087_d361b7f38f_PlaylistManager");
    }

    /**
     * Returns the loaded playlist, or null when cancelled, failed, stale, missing or unreadable;
     * it sets the status on success and on stale, missing or I/O errors, but on cancel or failure
     * leaves it as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist loadedPlaylist = null;
        // The loader is stored in the field before reading, so a cancel handled in onStartCommand
        // can mark it while load() runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return loadedPlaylist;

        try {

            long startLoadTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return loadedPlaylist;
            }

            // Age of the file's timestamp at load start. With maxAge 86,400,000 and a timestamp
            // 90,000,000 ms before the start, the age exceeds the limit and the result is STALE; a
            // timestamp after the start gives a negative age, also STALE.
            long elapsedMillis = startLoadTimeMillis - playlistLoader.timestampMillis;
            if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            }
            // Conversion happens only after the age check passes.
            loadedPlaylist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // gets its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }


    /*
     * Get the stored status of loading, expanding or saving from shared preferences.
     */
    static PlaylistStatus getStoredStatus (ContextWrapper service) {
        // UNKNOWN when the key was never written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences p = service.getSharedPreferences(PREFS_STATUS_NAME, Context.MODE_PRIVATE);
        if (p != null && p.contains(PREFS_STATUS_KEY)) {
            String statusString = p.getString(PREFS_STATUS_KEY, result.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; values written by saveStatus come from name(), so they match.
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    private void savePlaylist (Playlist playlist, String filename) {
        // broadcastError adds the filename extra only when it is not null, so a null name is left
        // out but an empty one is sent.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is stored before the write starts, so isSavingOrExpanding reports it during the
        // write.
        setStatus(PlaylistStatus.SAVING);

        // The playlist is wrapped in a loader to reuse its save(). It is kept in the field, but
        // onDestroy leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;

        try {
            playlistLoader.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver reading the stored status sees
            // it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the worker thread for each queued intent in arrival order; a null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before any check, so even a bad filename passes through it before
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 1000*60*60*24*1 = 86,400,000 ms, computed in int, which fits.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    1000 * 60 * 60 * 24 * DEFAULT_MAX_AGE_DAYS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // A cancel may arrive during load(); any of the three flags, including a cancelled
            // expander, wins over a loaded playlist, which is then dropped.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {

                // AudioService is told about the new playlist, once no cancel dropped it,
                // before the broadcast.
                AudioService.onPlaylistLoaded(playlist);
                Intent playlistLoadedBroadcast = new Intent();
                playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Set before the broadcast, so a receiver calling getCurrentPlaylist gets the new
                // playlist.
                currentPlaylist = playlist;

                playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                playlistLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(playlistLoadedBroadcast);
            } else {
                Intent playlistNotLoadedBroadcast = new Intent();
                playlistNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still
                // LOADING when the loader reported failure without a status change.
                playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local, so the whole expand works from one playlist even if
            // setCurrentPlaylist changes the static field meanwhile.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            final String playlistId = sourcePlaylist.id;

            // Resources.getStringArray throws Resources.NotFoundException for an ID that names no
            // string array, which includes the default 0.
            final int
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is only requested for a non-empty filename; a null filename still passes here
            // and then ends in savePlaylist with ERROR_SAVING.
            final boolean savePlaylistAfterExpanding =
                    "".equals(filename) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Checked before building, so an earlier CANCEL skips the resource reads.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {

                Resources resources = getResources();
                if (resources != null) {

                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                    if (playlistExpander != null) {

                        String[]
                                entries = resources.getStringArray(filesResId),
                                titles = resources.getStringArray(titlesResId),
                                descriptions = resources.getStringArray(descriptionsResId),
                                trackTypes = resources.getStringArray(trackTypesResId);

                        // The constructor takes only id and title, so the remaining metadata is
                        // copied across.
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.author = sourcePlaylist.author;
                        playlistExpander.baseUrl = sourcePlaylist.baseUrl;
                        playlistExpander.version = sourcePlaylist.version;

                        playlist = playlistExpander.
                                addTracks (entries, titles, descriptions, trackTypes).build();


                    }
                }
            }

            // A cancel that reaches the expander during addTracks or build discards the result.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                // EXPANDED is set before AudioService and the broadcast see the playlist; a save
                // that follows moves the status on to SAVED or ERROR_SAVING and sends its own
                // broadcast.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                Intent playlistExpandedBroadcast = new Intent();
                playlistExpandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;
                playlistExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(playlistExpandedBroadcast);

                if (savePlaylistAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist is current or the
            // filename is null or empty.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // reaches the loader and expander while the worker is still inside a job; the cancel
            // intent is still passed on and onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending() )) {
            playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    private void broadcastError(String filename, String playlistId) {

        // EXTRA_STATUS always carries the current status name; filename and playlist id are added
        // only when not null.
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorBroadcast);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent playlistSavedBroadcast = new Intent();
        playlistSavedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedBroadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(playlistSavedBroadcast);
    }

    private void saveStatus (String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(PREFS_STATUS_NAME, Context.MODE_PRIVATE);
        if (p == null)
            return;

        SharedPreferences.Editor editor = p.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously on the worker thread, so the stored status is in place
            // before the job moves on.
            editor.commit();
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves broadcasts from this instance; the preference copy serves the static
        // helpers, which have only a ContextWrapper.
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    /**
     * @return the currently loaded playlist if any, otherwise null.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives a single service instance and is shared with any code calling
        // getCurrentPlaylist or setCurrentPlaylist.
        return currentPlaylist;
    }

    /**
     * @return true if currently stored status is
     * {@link PlaylistStatus#EXPANDING} indication.
     */
    static boolean isExpanding (ContextWrapper service) {

        // Reads the stored status, not the field, so it works without a reference to the running
        // service.
        PlaylistStatus status = getStoredStatus (service);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if currently stored loading/expanding status is
     * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING} indication.
     */
    static boolean isLoadingOrExpanding (ContextWrapper service) {

        PlaylistStatus status = getStoredStatus (service);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if currently stored status is
     * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING} indication.
     */
    static boolean isSavingOrExpanding (ContextWrapper service) {

        PlaylistStatus status = getStoredStatus(service);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        // An EXPAND or SAVE intent handled afterwards works on the playlist set here.
        currentPlaylist = playlist;
    }
}
