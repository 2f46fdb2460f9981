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
 * Loads a playlist from storage, expands it and saves it.
 */
public class Radio109401_PlaylistManager extends IntentService {
	
	// PlaylistManager.action.*
	final static String ACTION_CANCEL = "com.fenvanix.mississippiusa.Radio109401.PlaylistManager.action.CANCEL";
	final static String ACTION_EXPAND = "com.fenvanix.mississippiusa.Radio109401.PlaylistManager.action.EXPAND";
	final static String ACTION_LOAD = "com.fenvanix.mississippiusa.Radio109401.PlaylistManager.action.LOAD";
	final static String ACTION_SAVE = "com.fenvanix.mississippiusa.Radio109401.PlaylistManager.action.SAVE";
	
	// PlaylistManager.broadcast.*	
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * LOADED carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID; NOT_LOADED carries EXTRA_STATUS and
	 * EXTRA_FILENAME.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Always carries EXTRA_STATUS; filename and playlist id are added only when non-null.
	 */
	public final static String BROADCAST_ERROR = "com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.ERROR";
	
	// PlaylistManager.extra.*
	
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_FILES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_FILENAME = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME";	
	final static String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	public final static String EXTRA_PLAYLIST_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID";	
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_STATUS = "com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS";	
	final static String EXTRA_TITLES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Default maximum age of a loaded playlist: one day.
	 */
	final static int MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Name of the preferences file holding the status, which this service keeps up-to-date
	 * when loading, expanding and saving playlists.
	 */
	private static final String PREFS_GLOBAL_STATUS = "com.fenvanix.mississippiusa.Radio109401.PlaylistManager";

	/**
	 * Sends the results as local broadcasts.
	 */
	private LocalBroadcastManager broadcaster;
	
	/** Currently-active playlist. */
	private static Playlist currentPlaylist = null;
	/** A local copy of the shared status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Whether a cancel request has been received. */
	private volatile boolean cancelled;
	/** Performs playlist loading. */
	private volatile Playlist.PlaylistLoader pf = null;
	/** Performs playlist expansion. */
	private volatile Playlist.PlaylistExpander ex = null;

	/**
	 * @return true when the stored status is EXPANDING.
	 * @param contextWrapper Context wrapper (ContextWrapper): e.g. MainActivity.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// Reads the stored status, so callers need no reference to a running service.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true when the stored status is LOADING or EXPANDING.
	 * @param contextWrapper Context wrapper (ContextWrapper): e.g. MainActivity.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true when the current status is SAVING or EXPANDING.
	 * @param contextWrapper Context wrapper (ContextWrapper): e.g. MainActivity.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return the currently-active playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives each service instance; null until a load or expansion succeeds.
		return currentPlaylist;
	}
	
	/**
	 * @return the current global playlist status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		{
			final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_GLOBAL_STATUS, MODE_PRIVATE);
			if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
				final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// The stored name must match a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException otherwise.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/**
	 * The name given to super names the worker thread.
	 */
	public Radio109401_PlaylistManager() {
		super("Radio109401_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the playlist from the given file.
	 * A maximum age of zero accepts a stored playlist of any age.
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio109401_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0L, not 0: getLongExtra reads only a long extra, so an int would be ignored and the
		// one-day default applied.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Matches the action and broadcast constants; the extra keys do not start with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.mississippiusa.Radio109401.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, because savePlaylist reuses pf; only a pending or
		// running load is marked cancelled here.
		if (status != PlaylistStatus.SAVING && pf != null && (pf.isPending() || pf.isRunning())) {
			pf.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (ex != null && (ex.isPending() || ex.isRunning())) {
			ex.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the one-day default applies; newLoadIntent passes 0 to accept
				// any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {				
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					if (cancelled || (pf != null && pf.isCancelled()) || (ex != null && ex.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist is set before the broadcast is sent, so receivers
							// calling getCurrentPlaylist see it.
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// EXTRA_STATUS carries whatever status loadPlaylist last set, e.g. STALE
						// or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured now, because a successful expansion replaces the current
				// playlist.
				final String currentPlaylistId = originalPlaylist.id;
				// All four ids must be supplied: 0 is no valid resource id, and getStringArray
				// throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				/**
				 * Whether to save the expanded playlist afterwards.
				 */	
				boolean saveAfterExpanding = false;
				final String filenameAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				if ((!"".equals(filenameAfterExpanding)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}	
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				else if (originalPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						ex = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (ex != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							ex.description = originalPlaylist.description;
							ex.author = originalPlaylist.author;
							ex.category = originalPlaylist.category;
							ex.image = originalPlaylist.image;
							expandedPlaylist = ex.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if (ex != null && ex.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told of the original playlist, before the expanded one
					// becomes current.
					AudioService.onPlaylistExpanded(originalPlaylist);
					
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// The save runs on this same worker thread after the broadcast, moving the
					// status through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filenameAfterExpanding);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent runs on the worker thread, so
		// cancelling can interrupt the intent being handled. cancelled is never reset, so any
		// later load or expand in this instance reports as cancelled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Respond immediately, even if the service currently has a different intent in its queue.
			cancelled = true;
			if (pf != null) {
				pf.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (ex != null) {
				ex.cancel();
			}
			stopSelf();
		}	
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist from file storage synchronously and returns it if successful.
	 * @return the playlist, or null when it is missing, stale, could not be read or loading was cancelled.
	 * @param filename File from which to load the playlist.
	 * @param maxAgeMillis Maximum age of the stored playlist; zero or less accepts any age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		pf = new Playlist.PlaylistLoader();
		if (pf != null) {
			try {
				// now is taken before loading, so time spent reading the file does not count
				// towards the age.
				final long now = System.currentTimeMillis();
				pf.load(this, filename);
				if (pf.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A failed or cancelled load returns null. A cancel leaves the status unchanged.
				if (pf.isCancelled() || pf.hasFailed()) {
					// Cancelled or failed: nothing to return.
				}
				else {
					final long ageMillis = now - pf.timestamp;
					// Zero or less skips the check. A negative age (saved time later than now)
					// counts as stale. Example: saved at 1,000 and now 86,402,000 gives an age of
					// 86,401,000, over 86,400,000, so the playlist is STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {						
						loadedPlaylist = pf.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
		else {
			setStatus(PlaylistStatus.SAVING);
			// pf is reused for saving; onDestroy checks for SAVING so this save is not cancelled.
			pf = new Playlist.PlaylistLoader(playlist);
			if (pf != null) {
				try {
					pf.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Set the global playlist status.
	 * @param status Status
	 */
	private void setStatus(final PlaylistStatus status) {
		// Save to the class variable first.
		this.status = status;
		// AND save to preferences for cross-thread reading without synchronization.
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_GLOBAL_STATUS, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Send an error broadcast with the global playlist status as extra.
	 * @param filename Filename, if available.
	 * @param playlistId Playlist ID, if available.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so the extra explains the error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
