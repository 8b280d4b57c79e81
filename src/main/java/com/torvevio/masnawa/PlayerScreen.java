package com.torvevio.masnawa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens share. Each lists the tracks of its own PlaylistManager's current
 * playlist: on start it asks that manager for its saved playlist, and when there is none it has
 * the manager expand a new playlist from the screen's string arrays and save it. A chosen track's
 * info is fetched through DialogHost while dialog 3 (progress) is up, then shown in dialog 2.
 */
abstract class PlayerScreen extends ListActivity {

    private static final String EXTRA_PREFIX = "com.torvevio.masnawa.PlaylistManager.extra.";

    /** Prefix of the manager's actions and broadcasts. */
    private final String managerPrefix;
    private final Class<? extends IntentService> manager;
    private final String playlistFilename;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;

    /** Fetches the chosen track's leading bytes; null once ended. */
    private DialogHost fileInfo;
    /** The track whose info is to be shown; null once ended. Used on the UI thread only. */
    private AudioItem trackInfoItem;
    /** Dialog 2 and its text, set as the fields are filled, before the dialog is shown. */
    private AlertDialog infoDialog;
    private String infoText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    PlayerScreen(String managerPrefix, Class<? extends IntentService> manager, String playlistFilename,
                 int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.managerPrefix = managerPrefix;
        this.manager = manager;
        this.playlistFilename = playlistFilename;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    /** The manager's intent that loads the given playlist file. */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The screen's callback for the info of the given track. */
    abstract DialogHost.Callback createTrackInfoCallback(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFilename));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        endFileInfo();
        endTrackInfo();
        super.onDestroy();
    }

    /** Sets a new playlist of this screen as current and has the manager expand and save it. */
    private void expandPlaylist() {
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, manager);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesResId);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesResId);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesResId);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename);
        startService(intent);
    }

    /** Lists the current playlist's track titles. */
    void showPlaylist() {
        List<String> titles = new ArrayList<>();
        for (AudioItem track : getCurrentPlaylist().tracks) {
            titles.add(track.title);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        AudioItem item = getCurrentPlaylist().tracks.get(position);
        endFileInfo();
        showDialog(3);
        trackInfoItem = item;
        fileInfo = new DialogHost(createTrackInfoCallback(item));
        fileInfo.fetch(item.location);
    }

    /**
     * Called on DialogHost's thread with what it read of the item: reads the track's tags, then on
     * the UI thread hands them to tagsShown, or runs noTags when the track has none, or unreadable
     * when it could not be read. Nothing runs once the track info was ended.
     */
    final void showTrackInfoResult(final AudioItem item, final TrackInfo trackInfo, final TrackInfoListener tagsShown,
                                   final Runnable noTags, final Runnable unreadable) {
        final TrackInfoResult result = (trackInfo != null) ? TrackInfoResult.fromTags(trackInfo) : null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (item != trackInfoItem) {
                    return;
                }
                if (trackInfo == null) {
                    unreadable.run();
                } else if (result == null) {
                    noTags.run();
                } else {
                    tagsShown.onResult(result);
                }
            }
        });
    }

    /** Ends fetching the track's bytes. */
    void endFileInfo() {
        if (fileInfo != null) {
            fileInfo.cancel();
            fileInfo = null;
        }
    }

    /** Ends showing the track's info. */
    void endTrackInfo() {
        trackInfoItem = null;
    }

    /** Sets dialog 2's text: a line for each label (a string id) whose value is not empty. */
    final void setInfoText(int[] labels, String... values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(getString(labels[i])).append(": ").append(values[i]).append('\n');
            }
        }
        infoText = text.toString().trim();
        if (infoDialog != null) {
            infoDialog.setMessage(infoText);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return infoDialog;
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    endFileInfo();
                    endTrackInfo();
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
