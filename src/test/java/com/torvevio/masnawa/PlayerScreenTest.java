/*
 * Runs the same checks against three player screens, each paired with its own playlist manager's
 * setter, status reader and expected track-info text. Each test starts the activity and lets Host
 * start the services the activity asked for. It then checks the listed titles, the saved playlist
 * file and the stored status. The track-info tests save a playlist that points at a local HTTP
 * server and a local file, click rows, and read the dialog or toast that results. Before each test
 * the current playlist is cleared. Afterwards the slow handler is released, the server is stopped,
 * activities are destroyed and services are stopped.
 */
package com.torvevio.masnawa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The player screens, each started from its launcher with the host's part played by Host. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * "{0}" labels each run with the first array element, the screen's simple class name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The %s in an info template is filled with the track's location; the b1d7e31dec templates
        // have none, and String.format ignores the extra argument.
        return Arrays.asList(
                screen(Audioplayer_1585533087_5ae2423d87.class, R.array.player_5ae2423d87_titles,
                        Audioplayer_1585533087_5ae2423d87_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1585533087_5ae2423d87_PlaylistManager::readStatus,
                        "Title: Tagged\nArtist: The Artist\nAlbum: The Album\nGenre: Jazz\nLocation: %s",
                        "Title: Untagged\nLocation: %s"),
                screen(Audioplayer_1585533087_b1d7e31dec.class, R.array.player_b1d7e31dec_titles,
                        Audioplayer_1585533087_b1d7e31dec_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1585533087_b1d7e31dec_PlaylistManager::readStatus,
                        "Title: Tagged\nArtist: The Artist\nAlbum: The Album\nComment: A comment\nDescription: First",
                        "Title: Untagged\nDescription: Second"),
                screen(Audioplayer_1585533087_d361b7f38f.class, R.array.player_d361b7f38f_titles,
                        Audioplayer_1585533087_d361b7f38f_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1585533087_d361b7f38f_PlaylistManager::getStoredStatus,
                        "Title: Tagged\nLocation: %s\nName: Song Title\nURI: http://example.org/song\nDescription: A comment",
                        "Title: Untagged\nLocation: %s"));
    }

    /**
     * The order of the array elements must match the constructor's parameters; the name comes
     * first and is used only as the label.
     */
    private static Object[] screen(Class<? extends PlayerScreen> screen, int titlesResId, Consumer<Playlist> setCurrent,
                                   Function<ContextWrapper, PlaylistStatus> readStatus, String taggedInfo, String untaggedInfo) {
        return new Object[] {screen.getSimpleName(), screen, titlesResId, setCurrent, readStatus, taggedInfo, untaggedInfo};
    }

    private final Class<? extends PlayerScreen> screenClass;
    private final int titlesResId;
    private final Consumer<Playlist> setCurrent;
    private final Function<ContextWrapper, PlaylistStatus> readStatus;
    private final String taggedInfo;
    private final String untaggedInfo;

    private final Host host = new Host();
    private final List<ActivityController<? extends PlayerScreen>> started = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;

    public PlayerScreenTest(String name, Class<? extends PlayerScreen> screenClass, int titlesResId,
                            Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> readStatus,
                            String taggedInfo, String untaggedInfo) {
        this.screenClass = screenClass;
        this.titlesResId = titlesResId;
        this.setCurrent = setCurrent;
        this.readStatus = readStatus;
        this.taggedInfo = taggedInfo;
        this.untaggedInfo = untaggedInfo;
    }

    @Before
    public void forgetPlaylist() {
        // The current playlist is held through static methods, so it is cleared here to make every
        // test start with no playlist in memory.
        setCurrent.accept(null);
    }

    @After
    public void tearDown() {
        // Releases the /slow.mp3 handler first, so its thread returns at once instead of waiting
        // out the ten-second latch while the server stops.
        slowRelease.countDown();
        if (server != null) {
            server.stop(0);
        }
        for (ActivityController<? extends PlayerScreen> controller : started) {
            controller.destroy();
        }
        host.stopAll();
    }

    private PlayerScreen start() {
        // setup only records the services the screen starts; they do not run yet.
        ActivityController<? extends PlayerScreen> controller = Robolectric.buildActivity(screenClass).setup();
        started.add(controller);
        // Starts the recorded services and idles, so the load or expand they run has finished
        // before the screen is inspected.
        host.runStartedServices();
        return controller.get();
    }

    private static String[] listed(PlayerScreen screen) {
        // Reads the rows back through the list adapter, which must hold String items for the cast
        // to work.
        String[] titles = new String[screen.getListAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = (String) screen.getListAdapter().getItem(i);
        }
        return titles;
    }

    @Test
    public void firstStartExpandsAndSavesTheShippedTracks_secondStartLoadsThem() {
        String[] shipped = context.getResources().getStringArray(titlesResId);

        // On a first start there is no saved file, so the screen must list the shipped titles and
        // write "<SimpleName>.playlist".
        assertArrayEquals(shipped, listed(start()));
        assertTrue(context.getFileStreamPath(screenClass.getSimpleName() + ".playlist").exists());

        // Dropping the in-memory playlist forces the second start to read the file written by the
        // first.
        setCurrent.accept(null);
        PlayerScreen second = start();
        assertArrayEquals(shipped, listed(second));
        // The screen is passed as the ContextWrapper, and after a load from file the stored status
        // must be FRESH.
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(second));
    }

    /** Saves a playlist of a tagged MP3 served over HTTP, an untagged local file and a missing one. */
    private String[] saveTrackPlaylist() throws Exception {
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle("Song Title");
        tag.setArtist("The Artist");
        tag.setAlbum("The Album");
        tag.setGenreDescription("Jazz");
        tag.setComment("A comment");
        tag.setUrl("http://example.org/song");
        // These tag bytes are sent as the start of the served MP3 body.
        byte[] tagged = tag.toBytes();
        // Port 0 lets the system pick a free port, which is read back through getAddress when
        // building the locations.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.mp3", exchange -> {
            // A length of 0 sends a chunked body of unknown length, and the handler then blocks on
            // the latch, so a request for this track stays open until it is released.
            exchange.sendResponseHeaders(200, 0);
            Host.awaitQuietly(slowRelease);
            exchange.close();
        });
        server.createContext("/tagged.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length equals what is written next: the tag plus 1000 zero bytes.
            exchange.sendResponseHeaders(200, tagged.length + 1000);
            exchange.getResponseBody().write(tagged);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        server.start();
        File untagged = new File(context.getFilesDir(), "untagged.mp3");
        try (FileOutputStream out = new FileOutputStream(untagged)) {
            // 2000 zero bytes make a local file that exists but has no tag.
            out.write(new byte[2000]);
        }
        // Indexes 0 to 3 match the list positions of the tracks added below, which the tests click
        // by number.
        String[] locations = {
                "http://127.0.0.1:" + server.getAddress().getPort() + "/tagged.mp3",
                untagged.getPath(),
                new File(context.getFilesDir(), "missing.mp3").getPath(),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3"};
        Playlist playlist = new Playlist("tracks", "Tracks");
        // In the b1d7e31dec screen's expected info, the third argument shows up as the Description
        // line.
        playlist.tracks.add(new AudioItem(locations[0], "Tagged", "First", "audio/mpeg"));
        playlist.tracks.add(new AudioItem(locations[1], "Untagged", "Second", "audio/mpeg"));
        playlist.tracks.add(new AudioItem(locations[2], "Missing", "Third", "audio/mpeg"));
        playlist.tracks.add(new AudioItem(locations[3], "Slow", "Fourth", "audio/mpeg"));
        // Saved under the name the screen loads at start, so start lists these four tracks instead
        // of the shipped ones.
        new Playlist.PlaylistLoader(playlist).save(context, screenClass.getSimpleName() + ".playlist");
        return locations;
    }

    /** Chooses the track; returns dialog 2's text, or null when dialog 2 was not shown. */
    private String chooseAndReadInfo(PlayerScreen screen, int position) throws Exception {
        // A click must first show a ProgressDialog while the info is fetched.
        shadowOf(screen.getListView()).performItemClick(position);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Polls with Host.idleUntil until either dialog 2 has been shown or a toast exists,
        // failing after ten seconds.
        host.idleUntil(() -> shadowOf(screen).getLastShownDialogId() == 2 || ShadowToast.getTextOfLatestToast() != null);
        // Dialog 2 holds the info text; any other outcome is reported as null.
        return (shadowOf(screen).getLastShownDialogId() == 2)
                ? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString() : null;
    }

    @Test
    public void trackInfoShowsTagsOrTheItemsFieldsOrAToast() throws Exception {
        String[] locations = saveTrackPlaylist();
        PlayerScreen screen = start();
        assertArrayEquals(new String[] {"Tagged", "Untagged", "Missing", "Slow"}, listed(screen));

        // The tagged track shows tag fields, which differ by screen; the untagged file falls back
        // to the item's own fields.
        assertEquals(String.format(taggedInfo, locations[0]), chooseAndReadInfo(screen, 0));
        assertEquals(String.format(untaggedInfo, locations[1]), chooseAndReadInfo(screen, 1));

        // A missing file gives no dialog 2, only the toast checked next.
        assertEquals(null, chooseAndReadInfo(screen, 2));
        assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogEndsTheTrackInfo() throws Exception {
        saveTrackPlaylist();
        PlayerScreen screen = start();
        // Position 3 is the slow track, whose request hangs until the latch is released.
        shadowOf(screen.getListView()).performItemClick(3);
        // Cancels the progress dialog while that request is still open.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Lets the request finish only after the cancel; the sleep gives its thread time to end,
        // and idle then runs anything it posted.
        slowRelease.countDown();
        Thread.sleep(200);
        host.idle();
        // Id 3 is still the last dialog shown, and no toast appeared, so the cancelled fetch
        // reported nothing.
        assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
