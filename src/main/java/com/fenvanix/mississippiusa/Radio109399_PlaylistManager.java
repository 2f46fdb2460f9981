/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving
 * helpers can read it from other components. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE then work on, so a LOAD must succeed first. A CANCEL
 * request is handled on the main thread in onStartCommand by flagging the loader, expander and
 * service while the worker may still be busy.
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

public class Radio109399_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts are built from this prefix, while extras use the separate
	 * EXTRA_PREFIX string, so the two sets of keys never match each other.
	 */
	private static final String PREFIX = getPrefix();
	private static final String EXTRA_PREFIX = "com.fenvanix.mississippiusa.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX
			+ "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX
			+ "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX
			+ "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = PREFIX
			+ "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; the worker thread writes it on a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by onStartCommand and never reset, so once set, every later intent handled by this
	 * instance counts as cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster = null;

	public Radio109399_PlaylistManager() {
		super("Radio109399_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the expiry check in loadPlaylist, so a playlist loaded through this
	 * intent is never reported as STALE.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio109399_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static String getPrefix() {
		return "com.fenvanix.mississippiusa.Radio109399.PlaylistManager.";
	}

	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String prefix = getPrefix();
		// The preferences file name is the prefix without its trailing dot; setStatus derives the
		// same name, so both sides read and write one file.
		SharedPreferences settings = cw.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, result.name()));
		}
		return result;
	}

	static boolean isLoading(final ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
		// with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * commit writes synchronously, so the status is visible to the static readers as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus temp) {
		this.status = temp;
		String prefix = getPrefix();
		SharedPreferences settings = this.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
																MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is the save's loader and is left alone; an
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED ;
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
				setStatus(PlaylistStatus.LOADING) ;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one
				// day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				boolean okay = (filename != null && !"".equals(filename));
				if (okay) {
					Playlist temp = loadPlaylist(filename, maxAge);
					// A cancel can show up as the service flag or as a cancelled loader or
					// expander; an expander left over from an earlier EXPAND in this instance also
					// counts.
					boolean isCancelled = (cancelled || 
									(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()));
					if (!isCancelled) {
						if (temp != null) {
							if (temp != null) {
								final Playlist result = temp;
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so a receiver that
								// calls getCurrentPlaylist gets the new one.
								currentPlaylist = result ;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcaster.sendBroadcast(i);
							}
						}
						else {
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING. It stays LOADING if the store was cancelled.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(i);
						}
					}
					else {
						// The error broadcast carries CANCELLED_LOADING as its status, because
						// broadcastError reads the field that was just set.
						setStatus(PlaylistStatus.CANCELLED_LOADING) ;
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename fails without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING) ;
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Expansion works on the playlist left by an earlier LOAD or EXPAND; with none, it
				// fails at the else branch below.
				Playlist pl = currentPlaylist ;
				if (pl != null) {
					String playlistId = pl.id ;
					// Each resource id defaults to 0 when absent, so callers must supply all four
					// arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean isCancelled = cancelled;
					if (!isCancelled){
						Resources r = this.getResources();
						if (r != null) {
							// The new expander is kept in the field so onStartCommand and
							// onDestroy can cancel it while expand runs, and it takes the current
							// playlist's metadata.
							this.expander = new Playlist.PlaylistExpander(playlistId, pl.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = pl.description;
								expander.author = pl.author;
								expander.category = pl.category;
								expander.image = pl.image;
								result = expander.expand(files, titles, descriptions, trackTypes)
												.build();
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
						broadcastError(null, playlistId);
						return ;
					}
					// A cancel that arrives during expand is only seen here, after expand returns,
					// through the expander's own cancelled state.
					boolean expanded = expander == null || !expander.isCancelled();
					if (!expanded) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
						broadcastError(null, playlistId);
					}
					else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED) ;
							AudioService.onPlaylistExpanded(pl);
							if (result != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result ;
								i.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcaster.sendBroadcast(i);
							}
							final boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
							// A missing filename passes the empty-string check, and savePlaylist
							// then reports ERROR_SAVING.
							final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
							boolean okay = (!"".equals(filename) && save);
							if (okay) {
								savePlaylist(result, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING) ;
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING) ;
					// With no current playlist there is neither a filename nor an id to report.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING) ;
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the result is not
	 * expired. It leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or unchanged on
	 * cancel. The loader is kept in a field so a cancel can reach it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null ;
		this.loader = new Playlist.PlaylistLoader() ;
		if (loader != null) {
			try {
				// The time is taken before the load, and the loader's timestamp is measured
				// against it.
				final long epoch = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long diff = (epoch - loader.timestamp);
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms before epoch, diff is
					// 90,000,000, which exceeds maxAge, so the playlist is STALE; a timestamp
					// later than epoch gives a negative diff and is also STALE.
					boolean expired = (maxAge > 0 && (diff < 0 || diff > maxAge));
					if (!expired) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH) ;
						// AudioService is told only about fresh playlists; a stale one is neither
						// returned nor passed on.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE) ;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND) ;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING) ;
			}
		}
		return result;
	}

	/**
	 * Checks the playlist and filename, then writes the playlist through a loader built from it,
	 * and broadcasts SAVED or an error carrying ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		final String filenameToUse = filename;
		boolean okay = (pl != null && filenameToUse != null && !"".equals(filenameToUse));
		if (!okay) {
			setStatus(PlaylistStatus.ERROR_SAVING) ;
			broadcastError(filenameToUse, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING) ;
			// This replaces the field, so onDestroy, which skips the loader while the status is
			// SAVING, does not mark the save as cancelled.
			loader = new Playlist.PlaylistLoader(pl) ;
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filenameToUse);
				setStatus(PlaylistStatus.SAVED) ;
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filenameToUse);
				broadcaster.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING) ;
				broadcastError(filenameToUse, null);
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure from the status name; filename and playlist id are
		// added only when known.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED ;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service once it is idle, which leads to onDestroy, where any loader or
				// expander still running is flagged again.
				stopSelf() ;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
