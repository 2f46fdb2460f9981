/*
 * Runs playlist work on the IntentService worker thread, one queued Intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. The static currentPlaylist carries results between steps: a
 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it. Each step records its
 * progress through setStatus, which also persists it so other components can query it with the
 * static isLoading/isSaving/isExpanding helpers, and each step ends with a local broadcast. CANCEL
 * is handled on the main thread in onStartCommand by flagging the active loader or expander, which
 * the worker then checks.
 */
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
 * A service that works with the PlaylistLoader and PlaylistExpander
 * to manage playlists, responds to an Intent by starting a loader or
 * expander.
 */
public class Radio109396_PlaylistManager extends IntentService {
	
	/**
	 * Set only after a successful load or expand; it stays null until one succeeds, so EXPAND and
	 * SAVE fail before that.
	 */
	private static Playlist currentPlaylist; // A static object in memory that allows the current playlist to be accessed by other activities without having to reload it again.
	
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader loader; // Assigned when loading or saving and used to cancel loading in onDestroy and onStartCommand.
	private volatile Playlist.PlaylistExpander expander; // Also mark as volatile for the same reason as above
	private volatile boolean cancelled; // A flag set by onStartCommand to indicate a cancelled operation
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread updates it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio109396_PlaylistManager() {
		super("Radio109396_PlaylistManager");
	}
	
	/**
	 * Creates an Intent to load a playlist.
	 * @param context
	 * @param fileName the playlist file to load
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio109396_PlaylistManager.class);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", fileName);
		// A zero maximum age turns off the staleness check in loadPlaylist, so loads started here
		// accept a file of any age.
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null on a stale, missing, failed or cancelled load. The outcome is recorded in
	 * status, where onHandleIntent reads it back for the NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			PlaylistStatus returnedStatus;
			try {
				// Taken before load() runs, so the time spent loading does not count toward the
				// file's age.
				long nowMillisecs = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long ageMillisecs = nowMillisecs - this.loader.timestamp;
					// Example: with the one-day default of 86400000 ms and a timestamp two days
					// old, the age is 172800000, so the result is STALE. A negative age (timestamp
					// in the future) is also treated as stale.
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before onHandleIntent publishes the playlist to
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				// Failed loads set ERROR_LOADING; cancelled or unfinished loads return null
				// without changing the status, which stays LOADING.
				if (!this.loader.isCancelled() && this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				returnedStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				returnedStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(returnedStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Library method to read the status from shared preferences.
	 * @param contextWrapper
	 * @return the previously stored status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name and key as setStatus, because the value read here is
		// the name() that setStatus wrote.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fenvanix.mississippiusa.Radio109396.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant of
			// PlaylistStatus.
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return s;
	}
	
	
	/**
	 * Keeps the in-memory field and the persisted copy in step. commit() writes synchronously, so
	 * a readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.mississippiusa.Radio109396.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Sends whatever status is current, so callers must call setStatus before this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return "com.fenvanix.mississippiusa.Radio109396.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return Radio109396_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio109396_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, so callers that check either helper wait
		// while an expansion runs.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any onHandleIntent, so every broadcast below can use
		// this field.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If a loader is connecting or downloading, cancel it
		if (this.status != PlaylistStatus.SAVING) { // This check is to make sure we don't cancel saving a file in progress
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may pass a null Intent.
		if (intent == null) return;
		
		String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String fileName = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			final long maxAgeMillisecs = intent.getLongExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			// The expander checked here may be left over from an earlier EXPAND, because nothing
			// clears this field between Intents.
			if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (playlist != null) {
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Only a successful load replaces the shared playlist; every failure path
					// leaves the previous one in place.
					Radio109396_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", fileName);
					broadcastIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				final Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries STALE, NOT_FOUND, ERROR_LOADING or, after a cancel, a leftover LOADING, depending on why
				// the load returned null.
				broadcastIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// EXPAND works on whatever LOAD or an earlier EXPAND last stored.
			Playlist inputPlaylist = Radio109396_PlaylistManager.currentPlaylist;
			if (inputPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String inputPlaylistId = inputPlaylist.id;
			// These resource ids default to 0 when the extras are missing, and that 0 is passed
			// straight to getStringArray.
			int filesResId = intent.getIntExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME"); // The file name of a playlist to save for future quick loading.
			// A null fileName passes this test because "".equals(null) is false. If the flag is
			// set, savePlaylist then rejects the null name with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			// A CANCEL handled in onStartCommand before this point sets the flag, and the
			// expansion never starts.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylistId);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
					if (this.expander != null) {
						String[] fileNames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						this.expander.image = inputPlaylist.image;
						this.expander.author = inputPlaylist.author;
						this.expander.description = inputPlaylist.description;
						this.expander.category = inputPlaylist.category;
						// The copied image, author, description and category carry the input
						// playlist's metadata into the expanded one.
						playlist = this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Covers a cancel that arrived while expand() was running on this thread.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(inputPlaylist);

				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the input, so a later SAVE writes the
					// expanded version.
					Radio109396_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
				if (saveAfterExpanding) {
					// Status goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING. The
					// EXPANDED broadcast has already gone out by then.
					this.savePlaylist(playlist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, inputPlaylistId);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME");
			Playlist playlist = Radio109396_PlaylistManager.currentPlaylist;
			// A null currentPlaylist or a missing name is turned into ERROR_SAVING inside
			// savePlaylist.
			this.savePlaylist(playlist, fileName);
		}
	}
	
	/**
	 * Handles the CANCEL Action passed in the Intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the Intent is queued, so it can flag work
			// already running on the worker thread. The CANCEL Intent is still passed to super and
			// queued, but onHandleIntent has no branch for it, so it does nothing there.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Volatile, so the worker thread sees it at its checks in onHandleIntent.
				cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				// The expander is cancelled again in onDestroy. The loader is too, unless a save
				// is in progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// This matters when called from EXPAND, where the status was EXPANDED. While it reads
		// SAVING, onDestroy will not cancel this loader.
		setStatus(PlaylistStatus.SAVING);
		// Replaces any load loader, so a CANCEL arriving during the save targets this loader.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent intent = new Intent();
			    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

}
