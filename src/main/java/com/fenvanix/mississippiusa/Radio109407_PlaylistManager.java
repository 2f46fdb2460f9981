/*
 * Runs playlist jobs in the background: it loads a playlist from a file, expands it from
 * string-array resources, or saves it, and reports each result as a local broadcast.
 * onHandleIntent dispatches on the intent action to loadPlaylist, the expand branch or
 * savePlaylist. Each step records a PlaylistStatus in a field and in shared preferences, so the
 * static helpers such as getStatus and isLoading can read progress from any context. The static
 * currentPlaylist holds the last loaded or expanded playlist, and expand and save work on it, so a
 * load or setCurrentPlaylist must come first. Cancel requests are handled in onStartCommand,
 * before the work queue, so they can reach the running loader or expander.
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

public class Radio109407_PlaylistManager
extends IntentService
{
	public static final String ACTION_CANCEL = "com.fenvanix.mississippiusa.Radio109407.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.fenvanix.mississippiusa.Radio109407.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.fenvanix.mississippiusa.Radio109407.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.fenvanix.mississippiusa.Radio109407.PlaylistManager.action.SAVE";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Set to true by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing here resets it, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; load and expand replace it, save reads it,
	 * and the static accessors expose it to other classes.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Held in fields so that onStartCommand and onDestroy can cancel the current job from another
	 * thread; loader is also replaced by the saving loader in savePlaylist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Preference file and key that hold the status name; setStatus writes them and getStatus reads
	 * them.
	 */
	private static final String PREFS = "com.fenvanix.mississippiusa.Radio109407.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;

	public Radio109407_PlaylistManager()
	{
		super("Radio109407_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns null when loading was cancelled, failed, stale, missing or unreadable. A cancelled
	 * load leaves the status at LOADING, and a failed one sets ERROR_LOADING. A maxAgeMillis of zero or less disables the age
	 * check. A negative age (timestamp in the future) counts as stale. For example, with max
	 * 86,400,000 and a file written 25 hours ago, the age is 90,000,000, so the status is STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		PlaylistStatus error;
		Playlist result;

		result = null;
		error = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long checkedTimeMillis;
				long ageMillis;

				// Sampled before the load, so the age is measured from when loading began rather
				// than when it ended.
				checkedTimeMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
				{
					return result;
				}
				else
				{
					// loader.timestamp is the value that load read; a timestamp later than
					// checkedTimeMillis gives a negative age.
					ageMillis = checkedTimeMillis - loader.timestamp;
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist here, before onHandleIntent
						// stores it in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// The result stays null; a missing file gives NOT_FOUND without a stack trace,
				// while any other IOException gives ERROR_LOADING.
				error = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}

			if (error != null)
			{
				setStatus(error);
			}
		}

		return result;
	}

	/**
	 * Falls back to UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException
	 * for a name that is not a constant; setStatus only ever stores enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		String statusName;
		SharedPreferences sharedPreferences;
		PlaylistStatus status;

		status = PlaylistStatus.UNKNOWN;
		sharedPreferences = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
		{
			statusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix()
	{
		return "com.fenvanix.mississippiusa.Radio109407.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status;

		status = getStatus(contextWrapper);
		// EXPANDING also counts as loading, so callers that check isLoading also wait for an
		// expansion to finish.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status;

		status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0L turns off the age check in loadPlaylist. An intent without this extra falls
	 * back to the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent;

		intent = new Intent(Radio109407_PlaylistManager.ACTION_LOAD, null, context, Radio109407_PlaylistManager.class);
		intent.putExtra(Radio109407_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Radio109407_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING and an error
	 * broadcast, and so does an IOException. Only a save that completes sends
	 * BROADCAST_PLAYLIST_SAVED. Because the status is SAVING during the save, onDestroy leaves
	 * this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent;

				intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
		return;
	}

	/**
	 * The field is updated first, and commit() writes synchronously, so getStatus called right
	 * after this returns sees the new value. Here it runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences sharedPrefs;

		this.status = status;
		sharedPrefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor;

			editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * The status name is taken from the field, so setStatus must be called before this; the file
	 * name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs,
		// which onCreate ensures.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A load that is pending or running is marked CANCELLED; a loader used for saving is
		// skipped while the status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action;

			action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				String fileName;
				long maxAgeMillis;
				Playlist playlist;

				// LOADING is stored before the extras are checked, so an empty file name moves the
				// status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, and it fits in an
				// int before it is widened to long.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName != null && !"".equals(fileName))
				{
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Any of the three cancel signals replaces whatever status loadPlaylist set
					// with CANCELLED_LOADING, and the result is reported as an error.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent intent2;

							intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory("android.intent.category.DEFAULT");
							// currentPlaylist is replaced before the broadcast, so a receiver that
							// calls getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, fileName);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					}
					else
					{
						Intent intent2;

						intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory("android.intent.category.DEFAULT");
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
						// the loader was cancelled.
						intent2.putExtra(EXTRA_STATUS, this.status.name());
						intent2.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(intent2);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				Playlist playlist;

				// EXPANDING is stored even when there is no current playlist; in that case the
				// else branch changes it to ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist != null)
				{
					String fileName;
					boolean saveAfterExpanding;

					// Each resource id defaults to 0 when its extra is absent; getStringArray
					// throws Resources.NotFoundException for an id it cannot resolve.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a file name that is not empty. A null file
					// name passes this check, and savePlaylist then reports ERROR_SAVING; for
					// example, flag true with no EXTRA_FILENAME gives EXPANDED followed by an
					// error broadcast.
					saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					expandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources;

						resources = getResources();
						if (resources != null)
						{
							// The new expander takes the id and name, then copies description,
							// image, author and category; the four arrays are passed to expand,
							// and build produces the new playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] fileAlts;
								String[] titleAlts;
								String[] descriptionAlts;
								String[] trackTypeAlts;

								fileAlts = resources.getStringArray(filesResId);
								titleAlts = resources.getStringArray(titlesResId);
								descriptionAlts = resources.getStringArray(descriptionsResId);
								trackTypeAlts = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.image = playlist.image;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander.expand(fileAlts, titleAlts, descriptionAlts, trackTypeAlts).build();
							}
						}
					}

					// A cancel on the expander takes priority over the result: a cancelled
					// expansion reports CANCELLED_EXPANDING even if a playlist was built.
					if (expander == null || !expander.isCancelled())
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist from before expansion;
							// currentPlaylist is switched to the expanded one only afterwards.
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null)
							{
								Intent intent2;

								intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = expandedPlaylist;
								intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(intent2);
							}

							// The save runs after the EXPANDED broadcast, so listeners get that
							// broadcast first and then either SAVED or an error.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, fileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist.id);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				String fileName;

				// savePlaylist sets SAVING again and saves currentPlaylist; if none was loaded,
				// the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread while a job may be running on the worker, so
			// the cancel takes effect at once. The intent is still queued through super and
			// reaches onHandleIntent, which does nothing for it.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Asks the service to stop; onDestroy then cancels any loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
