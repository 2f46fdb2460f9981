/*
 * Runs playlist work one job at a time in the background: loading a playlist from a file,
 * expanding the most recently loaded one with track data from string-array resources, and saving a
 * playlist to a file. Callers send LOAD, EXPAND, SAVE or CANCEL intents. Each job records its
 * progress as a PlaylistStatus, both in a field and in private shared preferences, so other
 * components can poll it through readStatus and its helpers. Results go out as local broadcasts
 * that carry the status, filename or playlist ID. The static currentPlaylist links the steps: a
 * successful load or expansion stores it, expansion needs it to be set first, and a save writes it
 * out.
 */
package com.fenvanix.mississippiusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Queued intents run one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields below are what the two sides share.
 */
public class Radio109403_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds only the status, under PREFS_STATUS; setStatus writes it and
	 * readStatus reads it.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.fenvanix.mississippiusa.Radio109403.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Actions handled by onHandleIntent; of these, only LOAD gets an intent builder in this class.
	 */
	private static final String ACTION_LOAD = "com.fenvanix.mississippiusa.Radio109403.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvanix.mississippiusa.Radio109403.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvanix.mississippiusa.Radio109403.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvanix.mississippiusa.Radio109403.PlaylistManager.action.CANCEL";

	/**
	 * Each broadcast is sent with CATEGORY_DEFAULT through makeBroadcast, so a receiver's filter
	 * must match both the action and that category.
	 */
	static final String BROADCAST_PREFIX = "com.fenvanix.mississippiusa.Radio109403.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String PREFIX = "com.fenvanix.mississippiusa.Radio109403.PlaylistManager.";
	// Intent extras use a prefix without the "Radio109403." part
	private static final String EXTRA_PREFIX = "com.fenvanix.mississippiusa.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// The most recently loaded or expanded playlist
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * mirrors the value stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Hold the job in progress so that onStartCommand and onDestroy can cancel it from the main
	 * thread; savePlaylist also reuses loader for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and not reset in this class, so later LOAD and EXPAND jobs on
	 * the same service instance also report cancellation.
	 */
	private volatile boolean cancelled;

	// Convenience method to make broadcasted intents to be received by
	// activities
	private static Intent makeBroadcast(String broadcastName, String category, String playlistId) {
		// A playlist ID is added only when one is given; a null ID gives a broadcast without that
		// extra.
		Intent intent = new Intent(broadcastName, null);
		intent.addCategory(category);
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		return intent;
	}

	// Create intent to load a named playlist
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 means the playlist is never treated as stale
		return makePlaylistIntent(context, ACTION_LOAD, filename, 0);
	}

	// Load a playlist from a file
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null for every outcome except a fresh playlist; the status set here tells
		// onHandleIntent which outcome it was.
		Playlist result = null;
		// Kept in the field so a CANCEL can reach the loader while load blocks this thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of the load, not from when it finishes.
				long startTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// If the playlist is too old, return null
					long playlistAgeMillis = startTimeMillis - loader.timestamp;
					// A maximum of 0 or less accepts any age. A timestamp later than the start
					// time is treated as stale. Example: with a one-day maximum of 86,400,000 ms
					// and a file saved two days earlier, the age is 172,800,000, which gives STALE
					// and a null result.
					if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it and
						// broadcasts.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// If there is no such file, return null
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Because setStatus uses commit, a value is
	 * readable once setStatus returns. A stored string that is not a PlaylistStatus name would
	 * make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN
						.name()));
			}
		}

		return status;
	}
	// Convenience method to make intents with filename and maximum age
	// parameters
	private static Intent makePlaylistIntent(Context context, String action, String filename, long maxAgeMillis) {
		// The explicit component makes the intent start this service.
		Intent intent = new Intent(action, null, context, Radio109403_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Values of <= 0 mean "not stale"
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING is included because an expansion can go on to save its result.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio109403_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio109403_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every result path broadcasts through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// TODO: What if loading or expanding has changed to saving just
		// before this?
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Load a playlist from a file

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// A null filename is left out of the error broadcast; an empty one is
					// included.
					broadcastError(filename, null);

				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation from any source wins over the load result, even if a playlist
					// was returned.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							// Notify success
							if (loadedPlaylist != null) {
								Intent broadcast = makeBroadcast(BROADCAST_PLAYLIST_LOADED, Intent.CATEGORY_DEFAULT,
										loadedPlaylist.id);

								// Store the loaded playlist and broadcast its ID
								currentPlaylist = loadedPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

								localBroadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// If the load fails, we know the status (stale, no such file,
							// error, etc.) so we don't have to do anything besides sending
							// a broadcast
							Intent broadcast = makeBroadcast(BROADCAST_PLAYLIST_NOT_LOADED, Intent.CATEGORY_DEFAULT,
									null);

							// The status here is the one loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell the cases apart.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// Expand the current playlist using the given resource arrays

				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Read once, so a change to currentPlaylist during expansion does not affect this
				// job.
				Playlist prototypePlaylist = currentPlaylist;
				if (prototypePlaylist != null) {
					final String prototypePlaylistId = prototypePlaylist.id;
					// Each ID defaults to 0 when missing and must name a string-array resource,
					// because getStringArray is called on all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean shouldSave = "".equals(filename) ? false : intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					// Check status in case we were cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prototypePlaylist.id);
						return;
					} else if (prototypePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {

							// Expand
							expander = new Playlist.PlaylistExpander(prototypePlaylist.id,
									prototypePlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Metadata comes from the prototype, while tracks come from the
								// four arrays.
								expander.description = prototypePlaylist.description;
								expander.author = prototypePlaylist.author;
								expander.category = prototypePlaylist.category;
								expander.image = prototypePlaylist.image;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check status in case we were cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prototypePlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(prototypePlaylist);

							// Notify success
							if (expandedPlaylist != null) {
								Intent broadcast = makeBroadcast(BROADCAST_PLAYLIST_EXPANDED, Intent.CATEGORY_DEFAULT,
										expandedPlaylist.id);

								// Store the expanded playlist and broadcast its ID
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast, so receivers get that
							// first, then SAVED or an error.
							if (shouldSave) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// Expansion failed: report the error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, prototypePlaylistId);
						}
					}
				} else {
					// With no loaded playlist, the error carries neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Success returns early; a null playlist, a null or empty filename, or an IOException all
	 * reach the error path at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save playlist to a file
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy see a loader tied to this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify success
				Intent broadcast = makeBroadcast(BROADCAST_PLAYLIST_SAVED, Intent.CATEGORY_DEFAULT, null);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Put the current status in a shared preference so we can access it at any time
		// TODO: Are we calling this too often?
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously on this worker thread, so readers in other
				// components see the new status at once.
				sharedPreferencesEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = makeBroadcast(Radio109403_PlaylistManager.BROADCAST_ERROR, Intent.CATEGORY_DEFAULT,
				null);

		// Uses the status field, so callers must set the failure status before calling.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Static, so the playlist is shared across service instances and with other classes.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio109403_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread, so cancelling takes effect while the worker
			// is still busy. The intent is still passed to super and queued, where onHandleIntent
			// ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// job again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
