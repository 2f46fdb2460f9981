/*
 * Loads, expands and saves a playlist on the IntentService worker thread, with one intent action
 * for each step. Results go out as local broadcasts. Each status change is also written to shared
 * preferences, so the static helpers can report progress from any context. Loading reads a file,
 * checks its age and hands a fresh playlist to AudioService. Expanding rebuilds the static current
 * playlist from four string-array resources, so a load (or setCurrentPlaylist) must come first. A
 * cancel intent is caught in onStartCommand on the main thread and sets flags that the worker
 * checks.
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

public class Radio109393_PlaylistManager extends IntentService
{
	/**
	 * Serves as both the shared-preferences file name and the base of every action name; the
	 * status is stored in it under the key "STATUS".
	 */
	private static final String PLAYLIST_MANAGER_PREFS_KEY = "com.fenvanix.mississippiusa.Radio109393.PlaylistManager";

	// Actions
	private static final String ACTION_PREFIX = getActionPrefix();
	/**
	 * ACTION_PREFIX is set by calling this during static initialisation. That works because
	 * PLAYLIST_MANAGER_PREFS_KEY is a constant initialised from a literal, so it already holds its
	 * value.
	 */
	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER_PREFS_KEY + ".";
	}
	// Load the playlist from disk
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	// Expand the playlist
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	// Save the playlist to disk
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	// Cancel the current activity
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	// Broadcast when the playlist has been successfully loaded
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	// Broadcast when the playlist hasn't been loaded: not found, stale, I/O error etc.
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	// Broadcast when the playlist has been successfully expanded
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	// Broadcast when the playlist has been successfully saved
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	// Broadcast an error
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras
	private static final String EXTRA_PREFIX = "com.fenvanix.mississippiusa.PlaylistManager.extra.";
	// Playlist filename
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// The playlist status
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	// Maximum age in milliseconds before the playlist is considered stale, <=0 means never stale
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// Resource IDs of string arrays
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	// The playlist ID, used when broadcasting status
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	// Save playlist to disk after expanding is finished
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// No more than one day by default
	static final long AGE_ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * loader and expander are volatile because onStartCommand and onDestroy run on the main thread
	 * and cancel them while onHandleIntent is using them on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Static, so it outlives any one service instance and can be read through getCurrentPlaylist
	 * without a running service.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager = null;

	static Intent createLoadIntent(Context context, String fileName)
	{
		// Create the intent and set the action
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio109393_PlaylistManager.class);
		// Put the filename
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Never stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Only onStartCommand sets this, and nothing here clears it. Once set, every later intent
	 * handled by this instance takes the cancelled path.
	 */
	private volatile boolean cancelled = false;

	public Radio109393_PlaylistManager()
	{
		super("Radio109393_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is
	 * fresh; otherwise it returns null and leaves a status behind. For example, with a max age of
	 * 86,400,000 and a timestamp two hours old, the age is 7,200,000, so the playlist is fresh. A
	 * timestamp in the future gives a negative age and counts as stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds)
	{
		Playlist newPlaylist = null;
		// Stored in the field so that a cancel intent arriving mid-load can mark this loader
		// CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if(null != loader)
		{
			try
			{
				// Load the file
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// On cancellation no new status is set, so the status stays LOADING.
				if(loader.isCancelled() || loader.hasFailed())
				{
					// Cancelled or error
					return newPlaylist;
				}
				// Check for staleness
				if(maxAgeInMilliseconds <= 0)
				{
					// Playlist is always fresh, load tracks
					newPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				}
				else
				{
					long age = now - loader.timestamp;
					if((age >= 0) && (age <= maxAgeInMilliseconds))
					{
						// Playlist is fresh, load tracks
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else
					{
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e) 
			{
				newPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				newPlaylist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Reads the persisted value, so it works even when the service is not running. A missing key
	 * gives UNKNOWN, and a stored name that is not a PlaylistStatus makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
		if(null != prefs)
		{
			if(prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Sends PLAYLIST_SAVED with the file name on success; a missing playlist, an empty or null
	 * name, or an IOException leads to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if((null == playlist) || (null == fileName) || ("".equals(fileName)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist so the loader does the writing. This also replaces the loader
			// field, so a later cancel reaches this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if(null == loader)
			{
				return;
			}
			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Counts EXPANDING as loading as well; isBusy by contrast counts SAVING and EXPANDING but not
	 * LOADING.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		if(status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		return false;
	}

	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
			return true;
		}
		return false;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set here, since onCreate runs before any intent reaches onHandleIntent and every
		// broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left alone on destroy, so the write can finish; loads and expansions
		// are cancelled.
		if(status != PlaylistStatus.SAVING)
		{
			if(null != loader)
			{
				if((loader.isPending()) || (loader.isRunning()))
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if(null != expander)
		{
			if((expander.isRunning() || expander.isPending()))
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(null != intent)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day is treated as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AGE_ONE_DAY_MILLISECS);
				Playlist newPlaylist = null;
				if((null == fileName) || ("".equals(fileName)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					newPlaylist = loadPlaylist(fileName, maxAge);
					// A load counts as cancelled if the cancel flag, the loader state or an
					// expander left over from an earlier expand says so.
					if(!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled()))
					{
						if(null == newPlaylist)
						{
							// Broadcast
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds the status loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING,
							// or LOADING after a cancelled load.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							// Broadcast
							if(null != newPlaylist)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a successful load.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
					else
					{
						// Overwrites whatever status loadPlaylist left, so receivers see
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(null == playlist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistID = playlist.id;
					Playlist expandedPlaylist = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null file name still passes this check;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resources are read, so a pending cancel skips expansion
					// entirely.
					if(cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if(null != playlist)
						{
							Resources res = getResources();
							if(null != res)
							{
								// Assigned to the field before expand runs, so onStartCommand can
								// cancel it during expansion.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if(null != expander)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.image = playlist.image;
									expander.category = playlist.category;
									// Expand
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// If no expander was built, expandedPlaylist stays null and the result is
					// ERROR_EXPANDING rather than a cancellation.
					if(null == expander || !expander.isCancelled())
					{
						if(null == expandedPlaylist)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
						else
						{
							// Store
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist read at the start;
							// currentPlaylist is switched to the expanded one only in the block
							// below.
							AudioService.onPlaylistExpanded(playlist);
							// Broadcast the fact that the playlist is now expanded
							if(null != expandedPlaylist)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Save the playlist to disk after expanding if requested
							if(saveAfterExpanding)
							{
								// Runs after the expanded broadcast, so the status moves from
								// EXPANDED through SAVING to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, fileName);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// if fileName is null, ERROR_SAVING status will be set by savePlaylist
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, so a cancel takes effect at once
	 * rather than waiting behind queued intents. super still queues the intent, and onHandleIntent
	 * ignores it. Unlike onDestroy, this marks the loader cancelled even during a save.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(null != intent)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(null != loader)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(null != expander)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates both the field and the stored value; commit writes synchronously, so a getStatus
	 * call right afterwards sees the new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Store
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
		if(null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(null != editor)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers can tell the kind of failure; the file name
	 * and playlist ID are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null != fileName)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(null != playlistID)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
