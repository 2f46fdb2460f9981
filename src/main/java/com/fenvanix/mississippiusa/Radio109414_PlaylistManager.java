/*
 * Runs playlist loading, expansion and saving on a background worker and reports each outcome to
 * the rest of the app through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers can query progress from
 * any context. A LOAD reads a file, rejects it if it is older than the allowed age, and makes the
 * result the shared current playlist. An EXPAND builds a new playlist from four parallel
 * string-array resources plus the current playlist's metadata, and can save it afterwards. A
 * CANCEL intercepted in onStartCommand flags the running loader or expander.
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

public class Radio109414_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.fenvanix.mississippiusa.Radio109414.PlaylistManager.";
	/**
	 * Names the preferences file that holds the last status under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.fenvanix.mississippiusa.Radio109414.PlaylistManager";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		
	/**
	 * These actions go out through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.fenvanix.mississippiusa.PlaylistManager.extra.";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of zero or less turns off the age check entirely; when the extra is absent, the
	 * one-day default applies.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// 1 day
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand; it is checked after a load and before an
	 * expansion builds anything.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The in-memory copy of the status; the error and not-loaded broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared with other components through the getter and setter. It is replaced
	 * only after a successful load or expansion, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Radio109414_PlaylistManager() {
		super("Radio109414_PlaylistManager");
	}
	
	/**
	 * The max age of 0 disables the staleness check, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio109414_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
	}

	/**
	 * Returns a playlist only when the load was not cancelled, did not fail, and the file was
	 * young enough; otherwise it returns null and the status records why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				final long startTimeMillis = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is measured from before the load began. For example, with the
					// default max of 86,400,000 ms, a file written 90,000,000 ms earlier is STALE.
					// A timestamp later than the start time gives a negative age, which also
					// counts as STALE.
					final long ageMillis = (startTimeMillis - loader.timestamp);
					// If the file age is unknown or overly old, skip loading and indicate this to the caller
					if ((maxAgeMillis > 0)
							&& ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about the playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Returns UNKNOWN if no status was ever written. A stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context
				.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String value = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}

		return result;
	}
	
	public static String getActionPrefix() {
	        return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intentToBroadcast = new Intent();
				intentToBroadcast.setAction(PLAYLIST_SAVED_ACTION);
				intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentToBroadcast);
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers can tell which operation failed from the status extra; the filename and playlist
	 * id are attached only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(ERROR_ACTION);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentToBroadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component that has a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any onHandleIntent call, so the manager exists before the first
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop loading, saving, or expanding if necessary
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& ((loader.isPending()) || (loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is written first; every branch below overwrites it, except a cancel
				// without an exception, where it stays LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent intentToBroadcast = new Intent();
							intentToBroadcast.setAction(PLAYLIST_LOADED_ACTION);
							intentToBroadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
							intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentToBroadcast);
						}
					}
					else {
						// The status extra says why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader was cancelled without an
						// exception.
						final Intent intentToBroadcast = new Intent();
						intentToBroadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
						intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentToBroadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a local snapshot of the static playlist, so later changes to the field do
				// not affect this expansion.
				final Playlist playlistToExpand = currentPlaylist;
				Playlist newPlaylist = null;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test here; if saving is requested,
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename))
							&& (intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived earlier stops the work before any resources are read.
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if ((playlistToExpand != null)) {
						final Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlistToExpand.id,
									playlistToExpand.name);

							if (expander != null) {
								// The four arrays are handed to the expander together, and the
								// original's description, author, category and image carry over to
								// the new playlist.
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expander.image = playlistToExpand.image;
								newPlaylist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					}

					// A cancel that landed during expansion discards whatever was built.
					if ((expander != null) && (expander.isCancelled()) ) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);

						if (newPlaylist != null) {
							final Intent intentToBroadcast = new Intent();
							intentToBroadcast
									.setAction(PLAYLIST_EXPANDED_ACTION);
							intentToBroadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast. The
							// optional save then sends its own SAVED or error broadcast.
							currentPlaylist = newPlaylist;
							intentToBroadcast
									.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(intentToBroadcast);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes whatever playlist is current at the moment this intent is
				// handled.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
