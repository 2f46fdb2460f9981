/*
 * An IntentService that works through playlist requests one at a time on its worker thread. LOAD
 * reads a playlist file through a Playlist.PlaylistLoader and drops it if it is older than a
 * maximum age. EXPAND builds a fuller playlist from four resource string arrays, starting from the
 * loaded playlist. SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus
 * in a volatile field and in private shared preferences, and sends its outcome as a local
 * broadcast; EXPAND and SAVE act on the static loaded playlist, so LOAD or setLoadedPlaylist must
 * come first.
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

/* Playlist Manager.

   IntentService based:

      Load
      Expand (from resource arrays)
      -> optional Save

   Progress is kept as a status in shared preferences and
   reported through local broadcasts.
*/

public class Radio109419_PlaylistManager extends IntentService 
{
   /**
    * Returned by getActionPrefix; it is the common start of both ACTION_PREFIX and
    * BROADCAST_ACTION_PREFIX, so it matches every action and broadcast string here.
    */
   private static final String PREFIX = 
      "com.fenvanix.mississippiusa.Radio109419.PlaylistManager.";

   /**
    * Preferences file that holds only the "STATUS" key written by setStatus and read by getStatus.
    */
   private static final String PREFS_NAME = 
      "com.fenvanix.mississippiusa.Radio109419.PlaylistManager";

   public static final String BROADCAST_ACTION_PREFIX = 
      "com.fenvanix.mississippiusa.Radio109419.PlaylistManager.broadcast.";
   
	public static final String ACTION_PREFIX = 
	   "com.fenvanix.mississippiusa.Radio109419.PlaylistManager.action.";
	
   public static final String LOAD = ACTION_PREFIX + "LOAD";

   public static final String EXPAND = ACTION_PREFIX + "EXPAND";
   
   public static final String SAVE = ACTION_PREFIX + "SAVE";

   public static final String CANCEL = ACTION_PREFIX + "CANCEL";

   public static final String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

   public static final String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

   public static final String PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
   
   public static final String PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
   
   public static final String ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
   
	private static final String EXTRA_PREFIX = 
	   "com.fenvanix.mississippiusa.PlaylistManager.extra.";

   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

   /**
    * Carries a PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts, so receivers learn
    * why a step ended.
    */
   public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   
   /* only loads if playlist is more recently modified than this, 
    * which is either as specified by this extra OR by current default
    * setting */
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
 
   /* default max age in milliseconds */
   private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

   /**
    * Volatile because onDestroy and broadcastError read it outside the worker thread's ordering;
    * setStatus keeps it equal to the persisted copy.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Static, so it outlives each service instance and getLoadedPlaylist can read it without a
    * running service.
    */
   private static Playlist loadedPlaylist;
   
   /**
    * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark the running
    * load cancelled.
    */
   private volatile Playlist.PlaylistLoader loader;
   
   private volatile Playlist.PlaylistExpander expander;
   
   private LocalBroadcastManager localBroadcastManager;
      
   /**
    * Set only by a CANCEL intent, before that intent is queued; checked after loading and before
    * expanding.
    */
   private volatile boolean cancelled;
   
   // Intent for loading a playlist file, without a max age
	
   static Intent createLoadIntent(Context ctx, String filename) 
   {  
   	Intent intent = new Intent(LOAD, null, ctx, Radio109419_PlaylistManager.class);
   	intent.putExtra(EXTRA_FILENAME, filename);
   	// DEFAULT_MAX_AGE_MILLISECS * 0 is 0, and loadPlaylistFile checks age only when maxAgeMillis >
   	// 0, so this intent loads a file of any age.
   	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS * 0);
   	return intent;
   }
   
   public Radio109419_PlaylistManager() 
   {
	   super(Radio109419_PlaylistManager.class.getSimpleName());
   }

   
   /**
    * Returns null when the loader is cancelled or fails, the file is stale or missing, or reading
    * throws; status is set for each case except cancellation, which onHandleIntent records.
    */
   private Playlist loadPlaylistFile(String filename, long maxAgeMillis) 
   {
      Playlist playlist = null;
      
      loader = new Playlist.PlaylistLoader();
      
      if (loader != null) {
	      try {
	      	// The time is taken before load, so time spent reading does not add to the file's age.
	      	long currentTs = System.currentTimeMillis();
	      	loader.load(this, filename);
	      	if (loader.isCancelled() || loader.hasFailed()) {
	      		if (loader.hasFailed()) {
	      			setStatus(PlaylistStatus.ERROR_LOADING);
	      		}
	      		return playlist;
	      	}
	      	long age = currentTs - loader.timestamp;
	      	// Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before
	      	// currentTs, age exceeds the limit and the result is STALE; a timestamp in the future
	      	// gives a negative age and is also STALE.
	      	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	      		setStatus(PlaylistStatus.STALE);
	      		return null;
	      	}
	      	else {
		    		playlist = loader.getPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
		    		AudioService.onPlaylistLoaded(playlist);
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
      return playlist;
   }

   
   /**
    * Reads the persisted status, so it reflects the last state written even after the service has
    * stopped; PlaylistStatus.valueOf throws IllegalArgumentException for a stored name that is not
    * a constant.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) 
   {
   	PlaylistStatus status = PlaylistStatus.UNKNOWN;
   	
   	SharedPreferences prefs = wrapper.getSharedPreferences(
   			PREFS_NAME, MODE_PRIVATE);
   	if (prefs != null && prefs.contains("STATUS")) {
   		String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
   		status = PlaylistStatus.valueOf(statusName);
   	}
   	return status;
   }

   public static String getActionPrefix()
   {
   	return PREFIX;
   }
   
   /**
    * Lets a caller supply the playlist that EXPAND and SAVE will use without a LOAD.
    */
   static void setLoadedPlaylist(Playlist playlist)
   {
   	loadedPlaylist = playlist;
   }
   
   /**
    * A null playlist, a null or empty filename, or an IOException leaves saved false, which sets
    * ERROR_SAVING and sends ERROR; only success sends PLAYLIST_SAVED.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
   	boolean saved = false;
		try {
	   	if (playlist != null && filename != null && ! "".equals(filename)) {
	   		setStatus(PlaylistStatus.SAVING);
	   		// Replaces the load's loader with one wrapping this playlist; onDestroy does not
	   		// cancel it while the status is SAVING.
	   		loader = new Playlist.PlaylistLoader(playlist);
	   		if (loader == null) {
	   			return;
	   		}
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
	   	}
	   
		}
  		catch (IOException e) {
			e.printStackTrace();
  		}
  		if (! saved) {
  			setStatus(PlaylistStatus.ERROR_SAVING);
  			broadcastError(filename, null);
  		}
   }
   
      
   /**
    * commit writes synchronously, so a getStatus call right after sees the new value.
    */
   private void setStatus(PlaylistStatus status)
   {
   	this.status = status;
   	SharedPreferences prefs = getSharedPreferences(
   			PREFS_NAME, MODE_PRIVATE);
   	if (prefs != null) {
   		SharedPreferences.Editor editor = prefs.edit();
   		if (editor != null) {
   			editor.putString("STATUS", status.name());
   			editor.commit();
   		}
   	}
   }

   
   /**
    * Reports the current status field, so callers set the error status before calling this.
    */
   private void broadcastError(String filename, String playlistId) 
   {
   	Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
   }
   
   static Playlist getLoadedPlaylist() {
   	return loadedPlaylist;
   }
   
   /**
    * These helpers use the persisted status, so they stay true if the service stopped while in
    * that state.
    */
   static boolean isExpanding(ContextWrapper ctx) 
   {
   	return getStatus(ctx) == PlaylistStatus.EXPANDING;
   }
   
   
   static boolean isLoadingOrExpanding(ContextWrapper ctx) 
   {
   	PlaylistStatus status = getStatus(ctx);
   	return (PlaylistStatus.LOADING == status ||
   			  PlaylistStatus.EXPANDING == status);
   }
   
   
   static boolean isSavingOrExpanding(ContextWrapper ctx) 
   {
   	PlaylistStatus status = getStatus(ctx);
   	return (PlaylistStatus.SAVING == status ||
   			  PlaylistStatus.EXPANDING == status);
   }
   
   
   @Override
   public void onCreate() 
   {
   	super.onCreate();
   	// Created here because every broadcast below needs it and onCreate runs before any intent is
   	// handled.
   	localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   
   @Override
   public void onDestroy() 
   {
   	// A running save is not cancelled on destroy; any pending or running load is, by setting its
   	// state directly.
   	if (status != PlaylistStatus.SAVING &&
   			loader != null && (loader.isPending() || loader.isRunning())) {
   		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
   	}
   	if (expander != null && (expander.isRunning() || expander.isPending())) {
   		expander.cancel();
   	}
   	super.onDestroy();
   }  

   
   @Override
   protected void onHandleIntent(Intent intent) 
   {
   	// IntentService may pass a null intent; there is nothing to do then.
   	if (intent == null) {
   		return;
   	}
      final String action = intent.getAction();
      
      if (LOAD.equals(action)) {
      	setStatus(PlaylistStatus.LOADING);
      	final String filename = intent.getStringExtra(EXTRA_FILENAME);
      	// Without the extra, files older than one day are treated as stale.
      	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
      			DEFAULT_MAX_AGE_MILLISECS);
      	if (filename == null || "".equals(filename)) {
      		setStatus(PlaylistStatus.ERROR_LOADING);
         	broadcastError(filename, null);
      		return;
      	}
      	Playlist playlist = loadPlaylistFile(filename, maxAge);
      	
      	// Any of the three cancel signals wins over a loaded result, which is then neither stored
      	// nor broadcast.
      	if (cancelled || 
      			(loader != null && loader.isCancelled()) ||
      			(expander != null && expander.isCancelled())) {
      		setStatus(PlaylistStatus.CANCELLED_LOADING);
      		broadcastError(filename, null);
      		return;
      	}
      	
      	if (playlist != null) {
	      	if (playlist != null) {
	      		Intent broadcastIntent = new Intent();
	      		broadcastIntent.setAction(PLAYLIST_LOADED);
	      		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	      		// Stored before the broadcast so receivers that call getLoadedPlaylist see this
	      		// playlist.
	      		loadedPlaylist = playlist;
	      		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	      		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	      		localBroadcastManager.sendBroadcast(broadcastIntent);
	      	}
      	}
      	else {  // notify
      		Intent broadcastIntent = new Intent();
      		broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
      		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      		// The status here is the one loadPlaylistFile left, such as NOT_FOUND, STALE or
      		// ERROR_LOADING.
      		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      		localBroadcastManager.sendBroadcast(broadcastIntent);
      	}
      }
      else if (EXPAND.equals(action)) {
      	setStatus(PlaylistStatus.EXPANDING);
      	// Snapshot of the static field, so a concurrent setLoadedPlaylist cannot change the
      	// playlist mid-expansion.
      	final Playlist playlistToExpand = loadedPlaylist;
      	String playlistId = null;
      	if (playlistToExpand != null) {
      		playlistId = playlistToExpand.id;
      		// Missing id extras read as 0, and getStringArray throws Resources.NotFoundException
      		// for an id that does not exist, so all four ids must be supplied.
      		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	      	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	      	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	      	final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	      	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	      	// A null filename still makes this true when the flag is set, since "".equals(null) is
	      	// false; savePlaylist then rejects it and reports ERROR_SAVING.
	      	final boolean saveAfterExpanding = 
	      			! "".equals(filename) && 
	      			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	      	
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = 
							new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
	      		   String[] filenames = res.getStringArray(filesResId);
	      		   String[] titles = res.getStringArray(titlesResId);
	      		   String[] descriptions = res.getStringArray(descriptionsResId);
	      		   String[] trackTypes = res.getStringArray(trackTypeResId);
	      		   // The expander is built from id and name only, so the remaining metadata is
	      		   // copied over by hand.
	      		   expander.description = playlistToExpand.description;
	      		   expander.author = playlistToExpand.author;
	      		   expander.category = playlistToExpand.category;
	      		   expander.image = playlistToExpand.image;
		      		expandedPlaylist = 
		      			expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A CANCEL received during expand makes the expander report cancelled, and the
				// partial result is discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, not
					// expandedPlaylist.
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded version.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
		      	// Saving runs after the EXPANDED broadcast, and its status replaces EXPANDED in
		      	// preferences.
		      	if (saveAfterExpanding) {
		      		savePlaylist(expandedPlaylist, filename);
		      		return;
		      	}
				}
				else {  // error expanding
	      		setStatus(PlaylistStatus.ERROR_EXPANDING);		      	
	      		broadcastError(null, playlistId);
				}
	      
      	}
      	else {
      		// Reached when nothing is loaded; the error broadcast then carries no playlist id.
      		setStatus(PlaylistStatus.ERROR_EXPANDING);		      	
      		broadcastError(null, playlistId);
      	}
      }
      
      else if (SAVE.equals(action)) {
      	// Set before checking the inputs; savePlaylist sets SAVING again only when they are valid.
      	setStatus(PlaylistStatus.SAVING);
      	final Playlist playlist = loadedPlaylist; 
      	final String filename = intent.getStringExtra(EXTRA_FILENAME);
      	savePlaylist(playlist, filename);
      }
      
      else if (CANCEL.equals(action)) {
      	// handled in onStartCommand
      }
   }


   @Override
   public int onStartCommand(Intent intent, int flags, int startId) 
   {
   	// Runs on the main thread as soon as the intent arrives, so CANCEL can stop work already
   	// running on the worker thread; the intent is still queued and ignored by onHandleIntent.
   	if (intent != null) {
   		final String action = intent.getAction();
   		if (action != null && CANCEL.equals(action)) {
   			cancelled = true;
   			if (loader != null) {
   				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
   			}
   			if (expander != null) {
   				expander.cancel();
   			}
   			// Stopping leads to onDestroy, which cancels the loader and expander again unless a
   			// save is in progress.
   			stopSelf();
   		}
   	}
      return super.onStartCommand(intent, flags, startId);
   }
   
}
