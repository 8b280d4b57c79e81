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
 * Service that loads, expands and saves the playlist file
 */
public class Audioplayer_1585533086_716cd00eb3_PlaylistManager extends IntentService {

	/**
	 * Also used as the SharedPreferences file name (SETTINGS_FILENAME), so changing it moves where
	 * the status is stored, and readStatus stops finding values written earlier.
	 */
	private static final String ACTION_PREFIX = "com.torvevio.masnawa.Audioplayer_1585533086_716cd00eb3.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX +".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX +".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX +".action.CANCEL";
	
	/**
	 * Extra keys use a different prefix from the actions. Senders and receivers must build keys
	 * from these constants, not from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.torvevio.masnawa.PlaylistManager";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX +".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX +".extra.STATUS";
	
	/**
	 * Receivers match these exact action strings, so renaming one stops delivery without any
	 * error.
	 */
	private static final String ACTION_PREFIX_RECEIVE = "com.torvevio.masnawa.Audioplayer_1585533086_716cd00eb3.PlaylistManager.broadcast";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_RECEIVE + ".PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_RECEIVE + ".PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_RECEIVE + ".PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_RECEIVE + ".PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX_RECEIVE + ".ERROR";
	
	private static final String SETTINGS_FILENAME = ACTION_PREFIX;
	private static final String SETTING_STATUS = "STATUS";
	
	/**
	 * Static so it outlives this IntentService instance, which is destroyed once its queue drains.
	 * Expand and save read it, so they only have a playlist after a load, an expand or
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; // most recently loaded or expanded playlist

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while load, expand and
	 * save run on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader storage;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
	
	// factory method to create intent that loads a given file
	static Intent createLoadIntent(Context parent, String filename) {
		// The explicit component means only this service receives the intent.
		Intent intent = new Intent(ACTION_LOAD, null, parent,
				Audioplayer_1585533086_716cd00eb3_PlaylistManager.class);
		// Passing 0 turns off the age check in loadPlaylist, which needs a positive maximum. An
		// intent without this extra gets one day instead.
		intent.putExtra(EXTRA_FILENAME, filename);
		// by default, don't check the age of the file
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1585533086_716cd00eb3_PlaylistManager() {
		super("Audioplayer_1585533086_716cd00eb3_PlaylistManager");
	}

	// load a file and send it as PLAYLIST_LOADED broadcast
	private void load(Intent intent) {
		// Written first, so readStatus callers see LOADING even when the empty-filename failure
		// below follows.
		this.setStatus(PlaylistStatus.LOADING);
		// get filename (return if none provided)
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// get max age if user requested it (one day otherwise)
		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				86400000L);
		// A missing or empty name reports ERROR_LOADING with no filename extra, since sendError
		// drops null values.
		if ((filename == null) || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			this.sendError(filename, null);
			return;
		}

		// do the actual load
		Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

		// report cancellation if the user cancelled, or if storage or expander was
		// cancelled
		if (this.cancelled || ((this.storage != null) && this.storage.isCancelled())
				|| ((this.expander != null) && this.expander.isCancelled())) {
			// Checked after the load, so a playlist that did load is still dropped and reported as
			// cancelled. The storage and expander checked are whatever the last job left in the
			// fields.
			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
			this.sendError(filename, null);
			return;
		}

		// send result
		if (playlist == null) {
			// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still
			// LOADING when the storage reported a failure.
			Intent outIntent = new Intent();
			outIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
			outIntent.putExtra(EXTRA_STATUS, this.status.name());
			outIntent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(outIntent);
		} else {
			// AudioService gets the playlist, once no cancel dropped it, before PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			this.sendPlaylistLoaded(filename, playlist);
		}
	}

	// expand the given playlist and send it as PLAYLIST_EXPANDED broadcast. May
	// also save the expanded playlist if requested by the user.
	private void expand(Intent intent) {

		// expands the playlist held in currentPlaylist

		this.setStatus(PlaylistStatus.EXPANDING);

		// Expands the shared static playlist, not anything carried in the intent.
		Playlist inPlaylist = currentPlaylist;
		if (inPlaylist == null) {
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.sendError(null, null);
			return;
		}

		// Kept so the error broadcasts below name the input playlist.
		String playlistId = inPlaylist.id;
		Playlist expandedPlaylist = null;
		String filename = null;
		boolean doSave = false;

		// All four ids must be supplied. The default 0 is not a valid resource id, and
		// getStringArray throws Resources.NotFoundException for it.
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		filename = intent.getStringExtra(EXTRA_FILENAME);
		// A null filename still makes doSave true when the flag is set, because "".equals(null) is
		// false. savePlaylist then reports ERROR_SAVING.
		doSave = (("".equals(filename) == false) && intent
				.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

		// if user cancelled, report it and skip the expansion
		if (this.cancelled) {
			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			this.sendError(null, inPlaylist.id);
			return;
		} else if (inPlaylist != null) {
			Resources res = this.getResources();

			if (res != null) {
				// Held in a field, not a local, so onStartCommand and onDestroy can cancel it
				// mid-run.
				this.expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
				if (this.expander != null) {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);

					// copy the playlist settings to the expander
					this.expander.currentIndex = inPlaylist.currentIndex;
					this.expander.repeat = inPlaylist.repeat;
					this.expander.shuffle = inPlaylist.shuffle;
					this.expander.currentPosition = inPlaylist.currentPosition;

					expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}

		// report cancellation if the expander was cancelled
		if ((this.expander != null) && this.expander.isCancelled()) {
			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			this.sendError(null, playlistId);
			return;
		}

		if (expandedPlaylist != null) {
			this.setStatus(PlaylistStatus.EXPANDED);

			// let AudioService know about the expanded playlist before sending the broadcast
			AudioService.onPlaylistExpanded(expandedPlaylist);

			// Replaces currentPlaylist with the expanded one and broadcasts EXPANDED before any
			// save, so receivers see EXPANDED before SAVED or a save error.
			this.sendPlaylistExpanded(expandedPlaylist);

			if (doSave) {
				// Status then moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
				this.savePlaylist(expandedPlaylist, filename);
			}

		} else {
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.sendError(null, playlistId);
			return;
		}
	}

	// save the current playlist and send PLAYLIST_SAVED broadcast
	private void save(Intent intent) {
		this.setStatus(PlaylistStatus.SAVING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Saves whatever currentPlaylist holds at this moment. A null playlist gives ERROR_SAVING.
		this.savePlaylist(currentPlaylist, filename);
	}

	/**
	 * The status name is the only thing telling a receiver which stage failed or was cancelled.
	 * Filename and playlist id are added only when non-null.
	 */
	private void sendError(String filename, 
			String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistLoaded(String filename, 
			Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist changes here only on success, so a stale, missing or cancelled load
			// keeps the previous playlist.
			currentPlaylist = playlist; // keep reference to the loaded playlist
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist; // keep reference to the expanded playlist
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String filename, 
			long maxAgeMillisecs) {
		// A new PlaylistLoader for each load, held in the field so a cancel from the main thread can
		// reach it.
		this.storage = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.storage != null) {
			try {
				// Taken before loading, so time spent reading the file doesn't count toward its
				// age.
				long now = System.currentTimeMillis();
				this.storage.load(this, filename);
				// Status stays LOADING and null is returned. load() then reports either
				// cancellation or NOT_LOADED.
				if (this.storage.isCancelled() || this.storage.hasFailed()) {
					// cancelled or failed: don't bother with status update
				} else {
					// we won't want to play tracks from an older file, so need to check timestamp
					long ageInMillisecs = now - this.storage.timestampMillis;
					// Example: with maxAge 86400000 (one day), a file written 25 hours ago has age
					// 90000000, so it is STALE. A timestamp in the future gives a negative age and
					// is also STALE. A maxAge of 0 or less skips the check.
					if ((maxAgeMillisecs > 0) && ((ageInMillisecs < 0) || (ageInMillisecs > maxAgeMillisecs))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.storage.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfEx) {
				// FileNotFoundException extends IOException, so this catch must stay ahead of the
				// IOException one.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlistIn, String filename) {
		if (playlistIn == null || filename == null || ("".equals(filename))) {
			// assume error if playlist is null
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);

			// Replaces the field, so onDestroy sees this save's storage and leaves it running
			// because status is SAVING.
			this.storage = new Playlist.PlaylistLoader(playlistIn);
			if (this.storage != null) {
				try {
					this.storage.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.sendPlaylistSaved(filename);
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.sendError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus statusIn) {
		// Every change is persisted so other components can poll it through readStatus. commit
		// writes synchronously on the calling thread.
		this.status = statusIn;
		this.writeStatus(SETTING_STATUS, statusIn);
	}

	// reads the playlist status
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusOut = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILENAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(SETTING_STATUS)) {
			// valueOf throws IllegalArgumentException for a name that isn't a PlaylistStatus
			// constant, so renaming a constant breaks reading values already stored.
			statusOut = PlaylistStatus.valueOf(settings.getString(SETTING_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return statusOut;
	}

	private void writeStatus(String settingName, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences(SETTINGS_FILENAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(settingName, status.name());
				editor.commit();
			}
		}
	}

	// prefix shared by this service's actions
	public static String getActionPrefix() {
		// Includes the trailing dot.
		return ACTION_PREFIX + ".";
	}

	// getter for current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// setter for current playlist
	static void setCurrentPlaylist(Playlist inPlaylist) {
		currentPlaylist = inPlaylist;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as loading.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as saving, since an expand may save afterwards.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any handler runs, because every broadcast goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel the storage if it's active and we're not saving
		if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
			this.storage.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}

		// cancel the expander if it's active
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.load(intent);
			} else if (ACTION_EXPAND.equals(action)) {
				this.expand(intent);
			} else if (ACTION_SAVE.equals(action)) {
				this.save(intent);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here: cancellation is handled in onStartCommand

			}
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so the flags
			// change while the worker is still busy with an earlier job.
			if (ACTION_CANCEL.equals(action)) {
				// cancel here rather than in onHandleIntent, so that running jobs see it immediately
				this.cancelled = true;

				// and end the jobs
				if (this.storage != null) {this.storage.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;}
				if (this.expander != null) {this.expander.cancel();}
				
			    // stop the service
			    this.stopSelf();
			}
    }
		// Also called for CANCEL, which queues it to onHandleIntent, where it is ignored. Other
		// actions reach the worker only through this call.
		return super.onStartCommand(intent, flags, startId);
	}

}
