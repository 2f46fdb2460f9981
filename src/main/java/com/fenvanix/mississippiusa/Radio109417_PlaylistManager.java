/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL intent actions. CANCEL is intercepted in
 * onStartCommand on the main thread so it can reach a load or expansion that is already running.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, so other components
 * can query progress through the static helpers. Results go out as local broadcasts. The playlist
 * is kept in a static field, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND
 * stored.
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

public class Radio109417_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.fenvanix.mississippiusa.Radio109417.PlaylistManager.";
	private static final String PREFS_NAME = "com.fenvanix.mississippiusa.Radio109417.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	private static final String LOAD = "com.fenvanix.mississippiusa.Radio109417.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.fenvanix.mississippiusa.Radio109417.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.fenvanix.mississippiusa.Radio109417.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.fenvanix.mississippiusa.Radio109417.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED_BROADCAST = "com.fenvanix.mississippiusa.Radio109417.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.fenvanix.mississippiusa.Radio109417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.fenvanix.mississippiusa.Radio109417.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.fenvanix.mississippiusa.Radio109417.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = "com.fenvanix.mississippiusa.Radio109417.PlaylistManager.broadcast.ERROR";

	private static final String FILENAME = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS = "com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// one day
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance and can be read through
	 * getCurrentPlaylist or replaced through setCurrentPlaylist while the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * which is why these four fields are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Radio109417_PlaylistManager()
	{
		super("Radio109417_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent would fall back to the one-day default.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename)
	{
		final Intent intent = new Intent(LOAD, null, context, Radio109417_PlaylistManager.class);

		intent.putExtra(FILENAME, playlistFilename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file, and records which case
	 * occurred in status. Callers tell the cases apart by reading status, not by the return value.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) // called from
																																												// onHandleIntent
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			PlaylistStatus playlistStatus;

			try
			{
				// The time is taken before load, so the time spent loading is not counted in the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A failure sets ERROR_LOADING. A cancel leaves the caller's LOADING status, which the
				// caller then replaces with CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) { if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING); return playlist; }

				long playlistAgeMillisecs = now - loader.timestamp;

				// With maxAgeMillisecs 86400000 and a timestamp 25 hours old, the age is 90000000,
				// which is above the limit, so the result is STALE. A negative age, meaning the
				// timestamp is in the future, is also treated as stale.
				if (maxAgeMillisecs > 0L && (playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxAgeMillisecs))
				{
					playlistStatus = PlaylistStatus.STALE;
					setStatus(playlistStatus);

					return null;
				}

				playlist = loader.getPlaylist(this);
				playlistStatus = PlaylistStatus.FRESH;
				setStatus(playlistStatus);

				// AudioService is notified only for a fresh playlist; stale and failed loads skip
				// this call.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is an IOException subclass, so it must be caught before
				// the general handler for NOT_FOUND to be distinguishable from ERROR_LOADING.
				playlistStatus = PlaylistStatus.NOT_FOUND;
				setStatus(playlistStatus);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(playlistStatus);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status name last written by setStatus and maps it back with valueOf. Before any
	 * write, it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(STATUS_PREF)) { status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name())); }

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well as expanding, so during an expansion both isLoading and
	 * isExpanding return true.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued. Handling CANCEL here lets it flag the
	 * running loader and expander immediately instead of waiting behind the current onHandleIntent
	 * call.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (CANCEL.equals(action))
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

				stopSelf();
			}
		}

		// The CANCEL intent is still passed to super and queued, but onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (LOAD.equals(action))
			{
				// LOADING is persisted first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(FILENAME);
				// If the extra is absent, the one-day limit applies; createLoadIntent always sets
				// 0 instead.
				final long maxPlaylistAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);

				// Cancellation from either source wins over any result. It overwrites the status
				// loadPlaylist set and reports CANCELLED_LOADING through the error broadcast.
				boolean taskCancelled = ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()));
				if (cancelled || taskCancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				if (loadedPlaylist != null)
				{
					if (loadedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The static playlist is replaced before the broadcast is sent, so
						// receivers that call getCurrentPlaylist get the new one.
						currentPlaylist = loadedPlaylist;

						broadcastIntent.putExtra(FILENAME, playlistFilename);
						broadcastIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(STATUS, status.name());
					broadcastIntent.putExtra(FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local snapshot is taken so the rest of the expansion works on one playlist
				// even if setCurrentPlaylist is called meanwhile.
				final Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlistToExpand.id;
				Playlist expandedPlaylist = null;
				// The four string-array resource ids default to 0 when absent, so callers are
				// expected to supply all of them.
				final int filenamesIdExtra = intent.getIntExtra(FILES_RES_ID, 0);
				final int titlesIdExtra = intent.getIntExtra(TITLES_RES_ID, 0);
				final int descriptionsIdExtra = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				final int trackTypesIdExtra = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(FILENAME);
				// Saving after expansion needs the flag set and a filename other than the empty
				// string. A null filename passes this test and is then rejected inside
				// savePlaylist with ERROR_SAVING.
				final boolean savePlaylistAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null)
				{
					final Resources res = getResources();

					if (res != null)
					{
						// The expander copies the name, id and metadata of the current playlist,
						// so the built result keeps its description, image, author and category.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

						if (expander != null)
						{
							final String[] filenames = res.getStringArray(filenamesIdExtra);
							final String[] titles = res.getStringArray(titlesIdExtra);
							final String[] descriptions = res.getStringArray(descriptionsIdExtra);
							final String[] trackTypes = res.getStringArray(trackTypesIdExtra);

							expander.description = playlistToExpand.description;
							expander.image = playlistToExpand.image;
							expander.author = playlistToExpand.author;
							expander.category = playlistToExpand.category;

							expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after expand returns, so a CANCEL that arrives during expansion makes
				// the result CANCELLED_EXPANDING even if a playlist was built.
				final boolean expanderIsCancelled = (expander != null && expander.isCancelled());
				if (expanderIsCancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlistToExpand);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving uses the expanded playlist directly rather than re-reading
						// currentPlaylist.
						if (savePlaylistAfterExpanding)
						{
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (SAVE.equals(action))
			{
				// SAVING is set before savePlaylist runs, so isSavingOrExpanding already reports
				// true while the arguments are being checked.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlistToSave = currentPlaylist;
				final String playlistFilename = intent.getStringExtra(FILENAME);

				savePlaylist(playlistToSave, playlistFilename);
			}
			else if (CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Shared by the SAVE action and save-after-expand. It reports either SAVED with a saved
	 * broadcast, or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistFilename)
	{
		if (playlistToSave == null || playlistFilename == null || "".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field with one that wraps the playlist. onDestroy skips cancelling
		// the loader while status is SAVING, so a save in progress is not marked cancelled.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) { return; }

		try
		{
			loader.save(this, playlistFilename);

			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(FILENAME, playlistFilename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Stops work still pending or running when the service is torn down. The SAVING guard applies
	 * only to the loader; the expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Updates the field and the persisted preference together, so the static getters and this
	 * instance agree.
	 */
	private void setStatus(final PlaylistStatus playlistStatus)
	{
		status = playlistStatus;

		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null)
		{
			final SharedPreferences.Editor settingsEditor = settings.edit();

			if (settingsEditor != null)
			{
				settingsEditor.putString(STATUS_PREF, playlistStatus.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows is sent.
				settingsEditor.commit();
			}
		}
	}

	/**
	 * STATUS carries whatever status was set just before this call, which lets receivers tell
	 * which operation failed. The filename and playlist id are added only when known.
	 */
	private void broadcastError(final String playlistFilename, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS, status.name());

		if (playlistFilename != null)
		{
			broadcastIntent.putExtra(FILENAME, playlistFilename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
