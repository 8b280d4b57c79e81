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
 * Service for loading, expanding and saving playlists.
 */
public class Audioplayer_1585533087_b1d7e31dec_PlaylistManager extends IntentService
{
	/**
	 * The system creates the service through this no-argument constructor; the string only names
	 * the IntentService worker thread.
	 */
	public Audioplayer_1585533087_b1d7e31dec_PlaylistManager()
	{
		super("Audioplayer_1585533087_b1d7e31dec_PlaylistManager");
	}

	/** Action for loading/creating a playlist in a Service */
	private static final String ACTION_LOAD_PLAYLIST = "com.torvevio.masnawa.Audioplayer_1585533087_b1d7e31dec.PlaylistManager.action.LOAD";
	
	/** Action for expanding the indexed tracks of a playlist in a Service */
	private static final String ACTION_EXPAND_PLAYLIST = "com.torvevio.masnawa.Audioplayer_1585533087_b1d7e31dec.PlaylistManager.action.EXPAND";
	
	/** Action for saving a playlist in a Service */
	private static final String ACTION_SAVE_PLAYLIST = "com.torvevio.masnawa.Audioplayer_1585533087_b1d7e31dec.PlaylistManager.action.SAVE";

	/** Action for canceling loading of a playlist in a Service */
	private static final String ACTION_CANCEL = "com.torvevio.masnawa.Audioplayer_1585533087_b1d7e31dec.PlaylistManager.action.CANCEL";
	
	
	/** Broadcast action for a playlist saved broadcast */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.torvevio.masnawa.Audioplayer_1585533087_b1d7e31dec.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Broadcast action for a playlist loaded broadcast */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.torvevio.masnawa.Audioplayer_1585533087_b1d7e31dec.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** Broadcast action for playlist not loaded broadcast */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torvevio.masnawa.Audioplayer_1585533087_b1d7e31dec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcast action for a playlist expanded broadcast */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torvevio.masnawa.Audioplayer_1585533087_b1d7e31dec.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action for exceptional situation broadcast */
	private static final String BROADCAST_ERROR = "com.torvevio.masnawa.Audioplayer_1585533087_b1d7e31dec.PlaylistManager.broadcast.ERROR";
		
	/** Intent key for playlist filename String */
	private static final String EXTRA_FILENAME = "com.torvevio.masnawa.PlaylistManager.extra.FILENAME"; 
	

	/** Intent key for status String */
	private static final String EXTRA_STATUS = "com.torvevio.masnawa.PlaylistManager.extra.STATUS";

	/** Intent key for string array resource id int */
	private static final String EXTRA_FILES_RES_ID = "com.torvevio.masnawa.PlaylistManager.extra.FILES_RES_ID";

	/** Intent key for string array resource id int */
	private static final String EXTRA_TITLES_RES_ID = "com.torvevio.masnawa.PlaylistManager.extra.TITLES_RES_ID";

	/** Intent key for string array resource id int */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvevio.masnawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Intent key for string array resource id int */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvevio.masnawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Intent key for playlist id string */
	private static final String EXTRA_PLAYLIST_ID = "com.torvevio.masnawa.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Intent key for a boolean: when true, the expanded playlist is written back to the file named
	 * by EXTRA_FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvevio.masnawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Intent key for max age for reusing previously saved playlists */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.torvevio.masnawa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	

	
	
	
	/** No loading task was started so far */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The playlist object returned to the caller */
	private static Playlist loadedPlaylist;

	/**
	 * These are fields so that onStartCommand() and onDestroy(), which run on the main thread, can
	 * cancel work on the worker thread. Volatile makes the latest instance visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/** Set to true when cancel has been called */
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate(). Every broadcast helper relies on it being non-null.
	 */
	private LocalBroadcastManager broadcastManager; 
    

	/** Creates an Intent that loads the given playlist file regardless of its age. */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist(), so a file of any age is
		// loaded.
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1585533087_b1d7e31dec_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Runs on the IntentService worker thread, one Intent at a time.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// The status is persisted before the work starts, so readStatus() callers see
				// LOADING while it runs.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if (filename != null && !"".equals(filename)) {
					// This local shadows the static loadedPlaylist. The static field changes only
					// in broadcastPlaylistLoaded().
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after load returns, so a cancel that arrives mid-load wins over a
					// good result. The status is set before broadcastError() because that method
					// reads this.status.
					if (cancelled  ||  (loader != null && loader.isCancelled())  ||  (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// notify AudioService that PlaylistItems were loaded
						AudioService.onPlaylistLoaded(loadedPlaylist);
						// notify activity that a new Playlist is ready
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					} else {
						// The status extra carries whatever loadPlaylist() left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The Intent carries no playlist. This expands the static one, which is the last
				// playlist loaded or expanded.
				Playlist loadedPlaylistToExpand = loadedPlaylist;
				String playlistIdToExpand = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (loadedPlaylistToExpand != null) {
					playlistIdToExpand = loadedPlaylistToExpand.id;
					// All four resource id extras are needed. A missing one defaults to 0, which
					// is not a valid id for getStringArray().
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);		
					filename = intent.getStringExtra(EXTRA_FILENAME);
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistToExpand.id);
						return;
					} else if (loadedPlaylistToExpand != null) {
						// prepare for expanding the playlist
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander takes the id and name and copies the title, author,
							// description and image, so the expanded playlist keeps the loaded
							// one's identity and metadata.
							expander = new Playlist.PlaylistExpander(loadedPlaylistToExpand.id, loadedPlaylistToExpand.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.title = loadedPlaylistToExpand.title;
								expander.author = loadedPlaylistToExpand.author;
								expander.description = loadedPlaylistToExpand.description;
								expander.imageUri = loadedPlaylistToExpand.imageUri;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during the expansion discards the result, and the return skips any save.
					if (expander != null  &&  expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdToExpand);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// notify AudioService that PlaylistItems were expanded
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// notify activity that a new expanded Playlist is ready
						broadcastPlaylistExpanded(expandedPlaylist);
						
						// By now broadcastPlaylistExpanded() has already put the expanded playlist
						// in the static field. savePlaylist() sends its own saved or error
						// broadcast.
						if (saveAfterExpanding) {
							// save the expanded playlist back to the same file
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdToExpand);
					}
				} else {
					// No playlist has been loaded, so the id is null and the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdToExpand);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves the static playlist. A null playlist or a null or empty filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// this method does a broadcast or error end
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}	
	
	/**
	 * Returns the playlist only when the load succeeded and, for a positive maxAgeMillis, the
	 * saved time lies within maxAgeMillis before now. Otherwise returns null and leaves the reason
	 * in the status. Example: with the one-day default of 86400000 ms, a file saved 25 hours ago
	 * gives STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist returnPlaylist = null;
		// Assigned before load() starts, so a cancel from onStartCommand() can reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the time spent loading does not count toward the file's
				// age.
				final long expectedLoadedTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed load sets no new status, so the status stays LOADING.
				if (loader.isCancelled()  ||  loader.hasFailed()) {
					returnPlaylist = null;
				} else if ((maxAgeMillis > 0)  &&  (expectedLoadedTimeMillis - loader.timestampMillis < 0  ||  expectedLoadedTimeMillis - loader.timestampMillis > maxAgeMillis)) {
					// the saved playlist is too old (or dated in the future)
					setStatus(PlaylistStatus.STALE);
				} else {
					returnPlaylist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is its subclass. A missing file is reported as NOT_FOUND without a stack trace.
				returnPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				returnPlaylist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnPlaylist;
	}

	
	/**
	 * Get the keyPrefix to use with SharedPreferences.
	 * @return the keyPrefix 
	 */
	public static String getKeyPrefix()
	{
		// The status itself is stored under the plain key "STATUS", not under this prefix.
		return "com.torvevio.masnawa.Audioplayer_1585533087_b1d7e31dec.PlaylistManager.";
	}

	/**
	 * Get the last status persisted by the PlaylistManager.
	 * @param contextWrapper
	 * @return the stored status, or UNKNOWN if none was stored
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// The status lives in SharedPreferences, so callers can read it without binding to the
		// service and it outlasts the service instance.
		PlaylistStatus currentLoadingTaskStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = 
				contextWrapper.getSharedPreferences("com.torvevio.masnawa.Audioplayer_1585533087_b1d7e31dec.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			String currentLoaderStatusString = 
					sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			currentLoadingTaskStatus = PlaylistStatus.valueOf(currentLoaderStatusString); 
		}
		return currentLoadingTaskStatus;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the playlist most recently loaded or expanded.
	 * @return
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylistIn) {
		loadedPlaylist = loadedPlaylistIn;
	}
	
	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * @param playlistObject
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlistObject, final String filename) {
		// Any of these conditions reports ERROR_SAVING without creating a loader.
		if (playlistObject == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. While the status is SAVING, onDestroy() does not cancel
			// it.
			loader = new Playlist.PlaylistLoader(playlistObject);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);				
				}
			}
		}
	}

	/** Cache the new status in memory and in persistent storage */
	private void setStatus(PlaylistStatus statusIn)
	{
		// The field is set first because the broadcast helpers read this.status.
		status = statusIn;
		saveStatus("STATUS", statusIn);		
	}

	
	/** Sent when the Playlist has been saved. */
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Sent when the Playlist has been loaded. */
	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		// The playlist is stored in the static field before broadcasting, so receivers calling
		// getLoadedPlaylist() get this one.
		if (loadedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(loadedPlaylist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/** Sent when no Playlist could be loaded from the file. */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Sent when the PlaylistItems have been expanded. */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(expandedPlaylist);
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/** Error handling for broadcasts of exceptional status */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included. The filename and id are added only when non-null, so
		// receivers must allow for their absence.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	

	private void saveStatus(String preferenceName, PlaylistStatus preferenceValue)
	{
		SharedPreferences sharedPreferences = 
			this.getSharedPreferences("com.torvevio.masnawa.Audioplayer_1585533087_b1d7e31dec.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(preferenceName, preferenceValue.name());
				// commit() writes synchronously on the calling thread, so the status is stored
				// before the following broadcast.
				sharedPreferencesEditor.commit();
			}
		}
	}

	/** Create the broadcast manager for sending broadcasts */
	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent() only runs after onCreate(), so every broadcast finds this set.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a save in progress can finish.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Cancel the loading task either before the playlist has been created,
	 * while it is being loaded, or while it is expanding its indexed audio
	 * tracks. The cancel Intent is handled here rather than in
	 * onHandleIntent() so that it does not wait behind the running task.
	 *
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread, so the flags are set even while the worker thread is busy in
		// onHandleIntent().
		if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stopping leads to onDestroy(), which also cancels a loader or expander that is still
			// running.
			stopSelf();
		}
		// The cancel Intent is still queued for onHandleIntent(), where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
