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
 * Manages loading, expanding and saving a Playlist in the background via an IntentService.
 * The results are announced with local broadcasts.
 *
 * - protected void onHandleIntent(Intent intent)
 *   Uses a PlaylistLoader and PlaylistExpander to load and possibly expand a playlist
 *   Sends the "PLAYLIST_LOADED" broadcast once done
 *
 * NOTE: This class does not support the running of multiple simultaneous background
 * tasks because it uses an IntentService.
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 * @see AudioService
 *
 */
public class Radio109423_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate. All broadcasts from this service go through it, so only receivers in this
	 * app process get them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The prefix of the actions and broadcasts of this service
	 */
	private static final String PACKAGE_PREFIX = "com.fenvanix.mississippiusa.Radio109423.PlaylistManager.";

	/**
	 * This is the SharedPreferences key
	 */
	private static final String STATUS = "STATUS";

	// Action intents that this service supports
	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	// Constants for extras that are added to the received intents' data
	public static final String EXTRA_FILENAME = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Actions of the broadcasts that this service emits
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	// Constants for extras that are added to the sent intents' data
	public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS";

	// Expand action and its extras
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The fields marked volatile are written on the main thread (onStartCommand, onDestroy) and
	 * read on the worker thread running onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Only ever set to true. Once a CANCEL arrives, every later LOAD or EXPAND handled by this
	 * instance reports cancellation until the service is created again.
	 */
	private volatile boolean cancelRequested;
	
	/** Share data structures between Activities and PlaylistManager. */
	private static Playlist sharedPlaylist;

	/**
	 * Create the intent for starting this service in order to get the
	 * specified playlist loaded.
	 * @param appContext The context the intent is created for
	 * @param filename The name of the playlist file to load
	 * @return The intent
	 */
	static Intent createLoadIntent(Context appContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, appContext,
				Radio109423_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
		// whatever its age. Without this extra the default is 86400000 ms (one day).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so the age is measured from when the request
				// started.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// cancelled or failed: no playlist is returned
				} else {
					long lastModifiedMilliSecs = playlistLoader.timestamp;
					long ageMilliSecs = currentTime - lastModifiedMilliSecs;
					// This check applies only when maxAge > 0. A negative age (modified time in
					// the future) also counts as stale. Example: maxAge 86400000 and a file
					// modified 90000000 ms ago gives STALE and a null result.
					if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Get the latest playlist status.
	 * @param context Used for reading from shared storage
	 * @return The latest playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one in setStatus, or readers never see the stored
		// status.
		SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.mississippiusa.Radio109423.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Get this class's PACKAGE_PREFIX
	 * @return The PACKAGE_PREFIX
	 */
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	/**
	 * Set the "static" (across instances) Playlist.
	 * @param playlist The playlist to share
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorOccurred = false;
		// A null shared playlist or a null or empty filename gives ERROR_SAVING without touching
		// any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			errorOccurred = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that the file is saved
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					errorOccurred = true;
				}
			}
		}
		if (errorOccurred) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Save this status to shared storage
	 * @param status The status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.mississippiusa.Radio109423.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously on the worker thread, so readStatus callers see the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The second argument goes out as EXTRA_PLAYLIST_ID. Null arguments are left out of the
	 * broadcast.
	 */
	private void broadcastError(String filename, String extraBooleanData) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the current status, so callers must call setStatus before this method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (extraBooleanData != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, extraBooleanData);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	public Radio109423_PlaylistManager() {
		super("Radio109423_PlaylistManager");
	}
	
	/**
	 * Whether the PlaylistManager is currently expanding
	 * @param context Used for reading from shared storage
	 * @return true if the PlaylistManager is currently expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether the PlaylistManager is currently loading
	 * @param context Used for reading from shared storage
	 * @return true if the PlaylistManager is currently loading
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether the PlaylistManager is currently saving
	 * @param context Used for reading from shared storage
	 * @return true if the PlaylistManager is currently saving
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so destroying the service leaves the
		// save alone.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the specified file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default of one day applies.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist;
					
					// The playlist field is null when the file is stale, missing, unreadable,
					// cancelled or failed.
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Was a cancel requested, or was the loading or a pending EXPAND request cancelled?
					if (cancelRequested ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancellation wins even if a playlist was read. playlistExpander may
						// still hold a cancelled expander from an earlier EXPAND.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast that the playlist was loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before broadcasting, so receivers
							// calling getSharedPlaylist get the new one.
							sharedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Broadcast that the playlist was NOT loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader was cancelled without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs a playlist from an earlier LOAD or from setSharedPlaylist.
				// Otherwise it ends in ERROR_EXPANDING with no id.
				Playlist loadedPlaylist = sharedPlaylist;
				Playlist expandedPlaylist = null;

				// Expand the loaded playlist with the string array resources given in the intent
				if (loadedPlaylist != null) {
					final String loadedPlaylistId = loadedPlaylist.id;
					// Resource ids default to 0. getStringArray throws Resources.NotFoundException
					// for an id that does not exist.
					final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is true and the filename is not the empty
					// string.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (playlistExpander != null) {
								String[] urls = resources.getStringArray(resIdFiles);
								String[] titles = resources.getStringArray(resIdTitles);
								String[] descriptions = resources.getStringArray(resIdDescriptions);
								String[] trackTypes = resources.getStringArray(resIdTrackTypes);
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.category = loadedPlaylist.category;
								playlistExpander.image = loadedPlaylist.image;

								expandedPlaylist = playlistExpander.expand(urls, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If the expanding was cancelled, notify of cancellation
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(loadedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before broadcasting, so
								// receivers see the expanded playlist.
								sharedPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								// The save runs after the EXPANDED broadcast, so status moves on
								// to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the shared playlist to the given file
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);	
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * CANCEL is handled here on the main thread. onHandleIntent takes one intent at a time, so a
	 * queued CANCEL would only be seen after the running task ended.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Trigger local flag that will, if any action is pending, abort that action
				cancelRequested = true;
				// If servicing the LOAD intent, stop it
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				// If servicing the EXPAND intent, stop it
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
