/*
 * Runs playlist load, expand and save jobs on a background worker thread, driven by intents whose
 * action strings are defined here, and reports each outcome through local broadcasts. A load reads
 * a file through PlaylistLoader, an expand builds a fuller playlist from four string-array
 * resources through PlaylistExpander, and a save writes the current playlist out through
 * PlaylistLoader. The resulting playlist is kept in a static field so other components can fetch
 * it. Each status change is written to shared preferences so the static helpers can answer without
 * a running instance. A cancel intent is caught in onStartCommand so it can stop a job that is
 * already running.
 */
package com.fenvanix.mississippiusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvanix.mississippiusa.Playlist.PlaylistExpander;
import com.fenvanix.mississippiusa.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio109416_PlaylistManager extends IntentService {
	
	/**
	 * Returned by getActionPrefix; the action and broadcast strings below start with it, while the
	 * extra keys use a shorter prefix without the Radio109416 segment.
	 */
	private final static String actionPrefix = "com.fenvanix.mississippiusa.Radio109416.PlaylistManager.";
	
	private final static String ACTION_LOAD = "com.fenvanix.mississippiusa.Radio109416.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = "com.fenvanix.mississippiusa.Radio109416.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "com.fenvanix.mississippiusa.Radio109416.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "com.fenvanix.mississippiusa.Radio109416.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers inside this app process get them; each
	 * carries CATEGORY_DEFAULT.
	 */
	private final static String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ERROR = "com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.ERROR";

	private final static String EXTRA_FILENAME = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = "com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Shared preferences file and key holding the last PlaylistStatus name, written by setStatus
	 * and parsed by readStatus.
	 */
	private final static String lastStatusPrefName = "com.fenvanix.mississippiusa.Radio109416.PlaylistManager";
	private final static String lastStatusPrefKey = "STATUS";
	
	/**
	 * These are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its intent
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent and not cleared afterwards, so once true, every later expand,
	 * and every later load with a file name, handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio109416_PlaylistManager() {
		super("Radio109416_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; without the extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio109416_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status
	 * then says which, except for a cancel without an exception.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeAllowed) {
		PlaylistStatus failureStatus; 
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so the file age is measured from the moment loading
				// started.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if ((loader.isCancelled() == false) && (loader.hasFailed() == false)) {
					long ageMillis = currentTimeMillis - loader.timestamp;
					// A positive limit rejects both old files and files stamped in the future.
					// Example: a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now
					// give STALE and a null result; a limit of 0 skips the check.
					if (maxAgeAllowed > 0 && (ageMillis < 0 || ageMillis > maxAgeAllowed))
						setStatus(PlaylistStatus.STALE);
					else {
						// Only this branch yields a playlist; AudioService is told here, before
						// onHandleIntent stores it as current and broadcasts it.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
				setStatus(failureStatus);
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(failureStatus);
			}
		}
		return result;
	}

	/**
	 * Lets callers without a service instance query the status persisted by setStatus; UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(lastStatusPrefName, MODE_PRIVATE);
		if (sp != null && sp.contains(lastStatusPrefKey))
			result = PlaylistStatus.valueOf(sp.getString(lastStatusPrefKey, PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}
	
	/**
	 * Invalid input and write failures both end in ERROR_SAVING and the error broadcast; success
	 * broadcasts PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean invalid = false;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			invalid = true;
		}

		if (invalid) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the loader field, so a cancel arriving now targets this
			// save.
			loader = new PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Commits synchronously, so a readStatus call from another component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus argStatus) {
		status  = argStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(lastStatusPrefName, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(lastStatusPrefKey, argStatus.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the current status, so callers set the failure status before calling
		// this; a null file name or id is left out.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loading also counts EXPANDING, and the next check counts SAVING and EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent reaches onHandleIntent, which uses it for every outcome.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// A loader is stopped only when no save is in progress, so a save under way is not marked
		// cancelled; a pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				 loader.state = PlaylistLoader.LoadState.CANCELLED;
		} 
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				long maxAgeMillis  = 0L;

				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
				// is absent.
				maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// A missing or empty file name skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading, so a cancel flagged during the load reports
					// CANCELLED_LOADING even when a playlist was read; a cancelled expander left
					// from an earlier expand also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so receivers calling
								// getCurrentPlaylist get this playlist.
								Radio109416_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
								broadcastIntent.putExtra(
										EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null result without cancellation covers stale, missing and
							// unreadable files; the status extra tells receivers which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(
									EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands the playlist stored by an earlier load or setCurrentPlaylist; with none,
				// ERROR_EXPANDING is broadcast with neither file name nor id.
				Playlist unexpanded = currentPlaylist;

				if (unexpanded != null) {
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String modelId = unexpanded.id;

					filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					// An empty file name turns saving off but a null one does not: with the save
					// flag set and no FILENAME extra, savePlaylist runs and reports ERROR_SAVING.
					boolean saveFileWhenDone = (!"".equals(filename) && intent
							.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else {
						if (unexpanded != null) {
							Resources res = getResources();
							if (res != null) {
								// Id and name come from the current playlist, and the four fields
								// copied below carry its description, author, category and image
								// into the built playlist.
								expander = new PlaylistExpander(
										unexpanded.id,
										unexpanded.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = unexpanded.description;
									expander.author = unexpanded.author;
									expander.category = unexpanded.category;
									expander.image = unexpanded.image;
									expanded  = expander.expand(files,  titles,  descriptions, trackTypes).build();								
								}
							}
						}
					}

						// A cancel arriving during expand is seen here and reported with the id
						// captured before expanding.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, modelId);
						} else {
							if (expanded != null) {
								setStatus(PlaylistStatus.EXPANDED);

								AudioService.onPlaylistExpanded(unexpanded);
								if (expanded != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// Replaces the current playlist before broadcasting, so
									// receivers read the expanded one.
									Radio109416_PlaylistManager.setCurrentPlaylist(expanded);
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
									broadcastManager.sendBroadcast(broadcastIntent);
								}

								// Saving runs after the EXPANDED broadcast on the same thread, and
								// savePlaylist then moves the status on to SAVING and then SAVED
								// or ERROR_SAVING.
								if (saveFileWhenDone) {
									savePlaylist(expanded, filename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, modelId);
							}
						}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; if none, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job already
	 * running on the worker thread instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// The cancel intent is still handed to super below, and onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		} 
		return super.onStartCommand(intent, flags, startid);
	}
}
