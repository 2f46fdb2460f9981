package com.fenvanix.mississippiusa;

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
 * Class to handle operations on Playlists.
 * 
 * The current status is also stored in SharedPreferences,
 * where it can be read with readStatus().
 */
public class Radio109411_PlaylistManager extends IntentService {

	/**
	 * Only ever set to true, so once a CANCEL arrives every later load or expand handled by this
	 * instance reports cancelled. It is volatile because onStartCommand sets it on the main thread
	 * while onHandleIntent reads it on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives this service instance, which IntentService destroys once its queue is
	 * empty. getCurrentPlaylist may return null until a load or expand succeeds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the status. updateStatus keeps it and the stored preference in step, and
	 * broadcastError sends this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	/**
	 * Kept in fields so onStartCommand and onDestroy on the main thread can cancel work running on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio109411_PlaylistManager() {
		super("Radio109411_PlaylistManager");
	}

	/**
	 * Create an Intent to load a Playlist.
	 * 
	 * @param context Context
	 * @param filename String name of local file
	 * @return Intent PlaylistManager intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// This action string must match the one compared in onHandleIntent.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio109411_PlaylistManager.class);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent defaults to 86400000 ms, which is 24 hours.
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Load playlist from a local file.
	 *
	 * @param filename String name of local file
	 * @param maxAgeMillis long max age in millisecs
	 * @return Playlist the playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		// Stored in the field so a CANCEL can mark this loader cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open() so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null. A failed load reports ERROR_LOADING, while a cancelled load leaves
				// the status for the caller to set.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return p;
				}
				boolean fresh = true;
				// Example: with a max age of 86400000 and a file modified 25 hours ago, age is
				// 90000000, so the file is STALE. A negative age, from a timestamp in the future,
				// also counts as stale.
				if (maxAgeMillis > 0) {
					long age = now - loader.timestamp;
					fresh = (age >= 0 && age <= maxAgeMillis);
				}
				if (fresh) {
					p = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// Pass playlist to AudioService.
					AudioService.onPlaylistLoaded(p);
				} else {
					updateStatus(PlaylistStatus.STALE);
				}

			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return p;
	}

	/**
	 * Read status of PlaylistManager from SharedPreferences.
	 *
	 * @param context Context
	 * @return PlaylistStatus current status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The name and MODE_PRIVATE must match savePlaylistStatus, or the status is never
		// found.
		SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.mississippiusa.Radio109411.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name is not a current
				// constant, for example after a constant is renamed.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Get the prefix for each action.
	 *
	 * @return String prefix
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.mississippiusa.Radio109411.PlaylistManager.";
	}

	/**
	 * Set Playlist as global currentPlaylist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to a local file.
	 *
	 * @param fullPlaylist Playlist to be saved
	 * @param filename String name of local file
	 */
	private void savePlaylist(Playlist fullPlaylist, String filename) {
		// A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING.
		if (fullPlaylist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces any loading loader. While status is SAVING, onDestroy leaves this loader
			// alone.
			loader = new Playlist.PlaylistLoader(fullPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// Set before the broadcast so receivers calling readStatus see SAVED.
					updateStatus(PlaylistStatus.SAVED);

					// Send broadcast that playlist was saved.
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);

				} catch (java.io.IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Send a broadcast that there was an error.
	 *
	 * @param filename String name of local file, or null
	 * @param playlistId String id of the playlist, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers must call updateStatus before this.
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Save the status of a PlaylistManager action to SharedPreferences.
	 *
	 * @param status PlaylistStatus
	 */
	private void savePlaylistStatus(PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.mississippiusa.Radio109411.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit() writes to disk before returning, so the status is stored before any
				// broadcast that follows.
				e.commit();
			}
		}
	}

	/**
	 * Return the currentPlaylist in memory. It may be null.
	 *
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is the playlist currently being expanded?
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the playlist currently being loaded or expanded?
	 */
	static boolean isLoading(ContextWrapper context) {
		// Reads the stored status, so a process stopped mid-operation leaves LOADING or EXPANDING
		// saved until the next update.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never interrupted. Only a loader that is pending or loading is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing. createLoadIntent always passes 0.
				final long maxAgeMillis = intent.getLongExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
																86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a CANCEL that arrives during the load overrides a
					// playlist that did load.
					if (cancelledOrFinished() || expanderCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							// Send broadcast that playlist was loaded.
							sendPlaylistLoadedBroadcast(p, filename);
						} else {
							// Send broadcast that playlist was not loaded.
							sendPlaylistNotLoadedBroadcast(filename);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy so a setCurrentPlaylist call during expansion does not change
				// which playlist is expanded.
				final Playlist fragPlaylist = currentPlaylist;
				if (fragPlaylist != null) {
					String id = fragPlaylist.id;
					// All four resource-id extras are required. 0 is never a valid resource id, so
					// getStringArray(0) throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, since "".equals(null) is false.
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
														intent.getBooleanExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist p = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fragPlaylist.id);
						return;
					} else if (fragPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(fragPlaylist.id, fragPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.description = fragPlaylist.description;
								expander.author = fragPlaylist.author;
								expander.category = fragPlaylist.category;
								expander.image = fragPlaylist.image;
								p = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					} 
					// Checked before the result, so a cancellation during expand() wins even if a
					// playlist was built.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (p != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// Pass the unexpanded playlist to AudioService.
						AudioService.onPlaylistExpanded(fragPlaylist);
						if (p != null) {
							// Send broadcast that playlist was expanded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the expanded playlist.
							currentPlaylist = p;
							broadcastIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID", p.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Should we save the playlist?
						if (saveAfterExpanding) {
							// Save to local filesystem.
							savePlaylist(p, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/*
	 * Has cancelled field been set or has the loader been completed?
	 */
	private boolean cancelledOrFinished() {
		return (cancelled || (loader != null && loader.isCancelled()));
	}

	/*
	 * Has cancelled field been set or the expander cancelled?
	 */
	private boolean expanderCancelled() {
		return (cancelled || (expander != null && expander.isCancelled()));
	}

	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		savePlaylistStatus(status);
	}

	/*
	 * Send broadcast that playlist was loaded.
	 */
	private void sendPlaylistLoadedBroadcast(Playlist p, String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast so receivers calling getCurrentPlaylist get this playlist.
		currentPlaylist = p;
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID", p.id);
		broadcaster.sendBroadcast(intent);
	}

	/*
	 * Send broadcast that playlist was NOT loaded.
	 */
	private void sendPlaylistNotLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// At this point the status is STALE, NOT_FOUND, or ERROR_LOADING.
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a CANCEL takes effect while
			// another intent is still being handled.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service even with intents still queued, and onDestroy runs the cancel
				// checks again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
