/*
 * Runs four playlist manager services as the host would. Each Manager bundles the service's action
 * prefix, its static accessors for the current playlist and stored status, its status predicates,
 * and the playlist fields that service copies when expanding. Tests deliver LOAD, EXPAND, SAVE and
 * CANCEL intents through Host to one service instance. They collect the local broadcasts named
 * prefix + "broadcast." + name and compare the names and STATUS extras. They also check the
 * current playlist, AudioService.playlist and the stored status.
 */
package com.torvevio.masnawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/** The four PlaylistManagers, each run as the host runs it: intents in, broadcasts and status out. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share this base for every manager, whatever that manager's own action prefix is.
     */
    private static final String EXTRA = "com.torvevio.masnawa.PlaylistManager.extra.";

    /** What differs between the managers: names, and the properties each copies when expanding. */
    static final class Manager {
        final Class<?> service;
        final String prefix;
        final Supplier<Playlist> getCurrent;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> readStatus;
        final Predicate<ContextWrapper> isLoading;
        final Predicate<ContextWrapper> isExpanding;
        final Predicate<ContextWrapper> isSaving;
        /**
         * Picks out the fields this manager must carry from the source playlist into the expanded
         * one; the result is compared as a list.
         */
        final Function<Playlist, List<Object>> copied;

        Manager(Class<?> service, String prefix, Supplier<Playlist> getCurrent, Consumer<Playlist> setCurrent,
                Function<ContextWrapper, PlaylistStatus> readStatus, Predicate<ContextWrapper> isLoading,
                Predicate<ContextWrapper> isExpanding, Predicate<ContextWrapper> isSaving,
                Function<Playlist, List<Object>> copied) {
            this.service = service;
            this.prefix = prefix;
            this.getCurrent = getCurrent;
            this.setCurrent = setCurrent;
            this.readStatus = readStatus;
            this.isLoading = isLoading;
            this.isExpanding = isExpanding;
            this.isSaving = isSaving;
            this.copied = copied;
        }

        @Override
        public String toString() {
            return service.getSimpleName();
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The last two managers supply the combined isLoadingOrExpanding and isSavingOrExpanding
        // as their loading and saving checks; the status test expects an EXPANDING status to
        // answer true to all three checks for every manager.
        return Arrays.asList(new Object[][] {
                {new Manager(Audioplayer_1585533086_716cd00eb3_PlaylistManager.class,
                        Audioplayer_1585533086_716cd00eb3_PlaylistManager.getActionPrefix(),
                        Audioplayer_1585533086_716cd00eb3_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1585533086_716cd00eb3_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1585533086_716cd00eb3_PlaylistManager::readStatus,
                        Audioplayer_1585533086_716cd00eb3_PlaylistManager::isLoading,
                        Audioplayer_1585533086_716cd00eb3_PlaylistManager::isExpanding,
                        Audioplayer_1585533086_716cd00eb3_PlaylistManager::isSaving,
                        p -> Arrays.asList(p.currentIndex, p.repeat, p.shuffle, p.currentPosition))},
                {new Manager(Audioplayer_1585533087_5ae2423d87_PlaylistManager.class,
                        Audioplayer_1585533087_5ae2423d87_PlaylistManager.getPrefix(),
                        Audioplayer_1585533087_5ae2423d87_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1585533087_5ae2423d87_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1585533087_5ae2423d87_PlaylistManager::readStatus,
                        Audioplayer_1585533087_5ae2423d87_PlaylistManager::isLoading,
                        Audioplayer_1585533087_5ae2423d87_PlaylistManager::isExpanding,
                        Audioplayer_1585533087_5ae2423d87_PlaylistManager::isSaving,
                        p -> Arrays.asList(p.title, p.description, p.category, p.author, p.imageUri))},
                {new Manager(Audioplayer_1585533087_b1d7e31dec_PlaylistManager.class,
                        Audioplayer_1585533087_b1d7e31dec_PlaylistManager.getKeyPrefix(),
                        Audioplayer_1585533087_b1d7e31dec_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1585533087_b1d7e31dec_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1585533087_b1d7e31dec_PlaylistManager::readStatus,
                        Audioplayer_1585533087_b1d7e31dec_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1585533087_b1d7e31dec_PlaylistManager::isExpanding,
                        Audioplayer_1585533087_b1d7e31dec_PlaylistManager::isSavingOrExpanding,
                        p -> Arrays.asList(p.title, p.author, p.description, p.imageUri))},
                {new Manager(Audioplayer_1585533087_d361b7f38f_PlaylistManager.class,
                        Audioplayer_1585533087_d361b7f38f_PlaylistManager.getActionPrefix(),
                        Audioplayer_1585533087_d361b7f38f_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1585533087_d361b7f38f_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1585533087_d361b7f38f_PlaylistManager::getStoredStatus,
                        Audioplayer_1585533087_d361b7f38f_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1585533087_d361b7f38f_PlaylistManager::isExpanding,
                        Audioplayer_1585533087_d361b7f38f_PlaylistManager::isSavingOrExpanding,
                        p -> Arrays.asList(p.title, p.description, p.author, p.baseUrl, p.version))}});
    }

    private final Manager manager;
    private final Application context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Collects every matching broadcast into the list that run clears and reads.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void listen() {
        manager.setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Subscribes to five broadcast names under this manager's prefix; anything else sent
            // is not recorded.
            filter.addAction(manager.prefix + "broadcast." + name);
        }
        // A broadcast matches only if all of its categories appear in the filter, so this admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Stopping the services keeps any of them from acting on intents or broadcasts in later
        // tests.
        host.stopAll();
    }

    private Intent intent(String action) {
        // An explicit intent to the manager's class, with the action prefix + "action." + name and
        // no data.
        return new Intent(manager.prefix + "action." + action, null, context, manager.service);
    }

    /** Runs the intents in one instance of the manager; returns each broadcast's name and status. */
    private List<String> run(Intent... intents) {
        // Cleared so the result holds only broadcasts caused by these intents.
        broadcasts.clear();
        for (Intent intent : intents) {
            // All intents are handed over before any idling, so a CANCEL reaches the service ahead
            // of the LOAD or EXPAND that follows it.
            host.start(intent);
        }
        host.idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Removes the prefix and "broadcast." and appends the STATUS extra if there is one;
            // for example ERROR with STATUS ERROR_LOADING becomes "ERROR ERROR_LOADING".
            names.add(broadcast.getAction().substring(manager.prefix.length() + "broadcast.".length())
                    + (status != null ? " " + status : ""));
        }
        return names;
    }

    private Intent load(String filename, long maxAgeMillis) {
        // The tests pass 0 for files they expect to load or find missing, and 1 after a 20 ms
        // sleep to get a stale file.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private Intent expand(String filename) {
        // Every manager is expanded from the 5ae2423d87 arrays and asked to save afterwards, so a
        // success yields two broadcasts.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.player_5ae2423d87_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.player_5ae2423d87_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.player_5ae2423d87_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.player_5ae2423d87_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    /**
     * Sets every field that any manager copies, all to non-default values, so a field that was not
     * copied cannot match by chance.
     */
    private static Playlist sourcePlaylist() {
        Playlist source = new Playlist("list-1", "My list");
        source.description = "Description";
        source.author = "Author";
        source.category = "Category";
        source.imageUri = "image.png";
        source.baseUrl = "http://example.org/";
        source.version = 3;
        source.currentIndex = 2;
        source.repeat = true;
        source.shuffle = true;
        source.currentPosition = 1234;
        return source;
    }

    @Test
    public void expandThenSave_thenLoadGivesTheSameTracks() {
        Playlist source = sourcePlaylist();
        manager.setCurrent.accept(source);

        // Expanding replaces the tracks with the shipped ones, then the save to list.playlist
        // sends its own broadcast.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand("list.playlist")));
        Playlist expanded = manager.getCurrent.get();
        List<String> shipped = Arrays.asList(context.getResources().getStringArray(R.array.player_5ae2423d87_titles));
        assertEquals(shipped, titles(expanded));
        assertEquals("list-1", expanded.id);
        // Only the fields this manager copies are compared; the id is checked on its own above.
        assertEquals(manager.copied.apply(source), manager.copied.apply(expanded));
        // The expanded playlist must also be the very object AudioService holds.
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, manager.readStatus.apply(context));

        manager.setCurrent.accept(null);
        // With the in-memory playlist cleared, the LOAD must read the file just saved, and its
        // broadcast carries the playlist id.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load("list.playlist", 0)));
        assertEquals("list-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(shipped, titles(manager.getCurrent.get()));
        assertSame(manager.getCurrent.get(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, manager.readStatus.apply(context));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws InterruptedException {
        manager.setCurrent.accept(sourcePlaylist());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.playlist")));
        // The 20 ms sleep makes the saved file older than the 1 ms limit used next.
        Thread.sleep(20);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load("old.playlist", 1)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load("missing.playlist", 0)));
        // An empty file name is an error, not NOT_FOUND, and it becomes the stored status.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(load("", 0)));
        assertEquals(PlaylistStatus.ERROR_LOADING, manager.readStatus.apply(context));
        // The failed loads leave the playlist set at the start of the test in place.
        assertEquals("list-1", manager.getCurrent.get().id);
    }

    @Test
    public void expandAndSaveFailWithoutAPlaylist() {
        // With no current playlist both EXPAND and SAVE fail, and no file is written.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expand("list.playlist")));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.playlist")));
        assertFalse(context.getFileStreamPath("list.playlist").exists());
    }

    @Test
    public void cancelEndsTheLoadOrExpandBehindIt() {
        manager.setCurrent.accept(sourcePlaylist());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.playlist")));

        // Each CANCEL ends the request queued right behind it; the cancelled load must report
        // CANCELLED_LOADING, not PLAYLIST_LOADED.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(intent("CANCEL"), load("list.playlist", 0)));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(intent("CANCEL"), expand("other.playlist")));
        // The source playlist had no tracks, and the cancelled expand added none and saved
        // nothing.
        assertTrue(manager.getCurrent.get().tracks.isEmpty());
        assertFalse(context.getFileStreamPath("other.playlist").exists());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // Drops the last character of the action prefix to get the SharedPreferences file name the
        // status is stored in.
        String settings = manager.prefix.substring(0, manager.prefix.length() - 1);
        assertEquals(PlaylistStatus.UNKNOWN, manager.readStatus.apply(context));

        // The status is stored as the enum name under "STATUS"; commit writes it before the checks
        // read it.
        context.getSharedPreferences(settings, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(manager.isLoading.test(context) && manager.isExpanding.test(context) && manager.isSaving.test(context));

        context.getSharedPreferences(settings, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        // SAVING counts as saving only, unlike EXPANDING, which counts for all three.
        assertTrue(manager.isSaving.test(context));
        assertFalse(manager.isLoading.test(context) || manager.isExpanding.test(context));
    }
}
