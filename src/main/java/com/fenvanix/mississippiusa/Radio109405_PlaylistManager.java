/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It records each
 * step as a PlaylistStatus in private shared preferences and reports results through local
 * broadcasts. onHandleIntent dispatches by action: LOAD reads a file and may reject it as stale,
 * EXPAND rebuilds the static current playlist from four string-array resources and can then save
 * it, and SAVE writes the current playlist. CANCEL is handled on the main thread in
 * onStartCommand, which sets volatile flags that the worker checks after loading or expanding.
 * Static helpers let other components read the stored status and the current playlist.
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

public class Radio109405_PlaylistManager extends IntentService {

	public Radio109405_PlaylistManager() {
      // The name passed to IntentService is used for its worker thread.
      super("Radio109405_PlaylistManager");
	}

	/**
	 * onHandleIntent handles LOAD, EXPAND and SAVE; CANCEL takes effect in onStartCommand.
	 */
	private static final String LOAD =
	 "com.fenvanix.mississippiusa.Radio109405.PlaylistManager.action.LOAD";
	private static final String EXPAND =
     "com.fenvanix.mississippiusa.Radio109405.PlaylistManager.action.EXPAND";
    private static final String SAVE =
     "com.fenvanix.mississippiusa.Radio109405.PlaylistManager.action.SAVE";
    private static final String CANCEL =
     "com.fenvanix.mississippiusa.Radio109405.PlaylistManager.action.CANCEL";
    
    /**
     * Extra keys use this prefix, which lacks the Radio109405 segment found in the action and
     * broadcast names.
     */
    private static final String BASE = "com.fenvanix.mississippiusa.PlaylistManager.";
    private static final String PREFS_NAME = "com.fenvanix.mississippiusa.Radio109405.PlaylistManager";
    
    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String LOADED = 
     "com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
    private static final String NOT_LOADED =
     "com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED =
     "com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED =
     "com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR =
     "com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.ERROR";  
    
    private static final String EXTRA_STATUS = BASE + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = BASE + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = BASE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = BASE + "extra.SAVE_AFTER_EXPANDING";
    
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * Returns UNKNOWN when no status has been stored yet. setStatus stores only enum names, so
     * valueOf can map every value written here back to a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
	  PlaylistStatus result = PlaylistStatus.UNKNOWN;
	  SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	  if (prefs != null) {
	    if (prefs.contains(KEY_STATUS)) {
	      result = PlaylistStatus.valueOf(
	       prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	  }
	  return result;
	}
    
    /**
     * EXPANDING counts as busy for both loading and saving, because an EXPAND request can end with
     * a save.
     */
    static boolean isBusyLoading(ContextWrapper context) {
	  PlaylistStatus status = getStatus(context);
	  return status == PlaylistStatus.LOADING ||
	   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusySaving(ContextWrapper context) {
	  PlaylistStatus status = getStatus(context); 
	  return status == PlaylistStatus.SAVING ||
	   status == PlaylistStatus.EXPANDING;
	}
	 
	static boolean isExpanding(ContextWrapper context) {
	  PlaylistStatus status = getStatus(context);
	  return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The trailing dot means this is not the exact preferences file name that getStatus and
	 * setStatus use.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	/**
	 * Static, so it outlives each service instance, which stops once its queue is empty. It is
	 * written on the worker thread and read through the static accessors below.
	 */
	private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only in onStartCommand when a CANCEL intent arrives.
     */
    private volatile boolean cancelled;
     
    private LocalBroadcastManager broadcastManager;
    
    @Override
    public void onCreate() {
      super.onCreate();
  
      // onCreate runs before any onHandleIntent call, so the broadcast manager is ready for every
      // handler.
      broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
	      // While saving, the loader field holds the saving loader, so it is left alone here and
	      // not marked cancelled.
	      if(status != PlaylistStatus.SAVING && 
		   loader != null &&
		   (loader.isPending() || loader.isRunning())
		  )
		 {
		   loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		 }
		 
		 if(expander != null && 
		  (expander.isRunning() || expander.isPending()))
	     {
	       expander.cancel();
	     }
		
		super.onDestroy();
	}
   
    // Returns null when the stored playlist is older than maxAgeMillis (if positive)
    private Playlist loadPlaylist(String filename, long maxAgeMillis) 
    {
      // The result stays null on a stale, failed, cancelled or missing file, and the status
      // records which case it was. Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms
      // ago, age exceeds the limit, so the status is STALE and null is returned. A timestamp in
      // the future also counts as stale, and a maxAgeMillis of zero or less skips the check.
      Playlist result = null; 
     
      loader = new Playlist.PlaylistLoader();
     
      if(loader == null) return result;
     
      try {
        // The time is taken before load, so the time spent reading the file does not count toward
        // the age.
        long current = System.currentTimeMillis();
       
        loader.load(this, filename);
       
        // A cancelled loader that has not failed leaves the status at LOADING; the caller then
        // detects the cancellation.
        if(!loader.isCancelled() && !loader.hasFailed()) 
        {
          long age =  current - loader.timestamp;
         
          if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
          }   
          else 
          {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        }
        else if(loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
       
      } catch (FileNotFoundException fnfe) {
          setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }   
     
      return result;
    }
   
    private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist, such as SAVE arriving before any load, ends here with ERROR_SAVING.
      if(playlist == null || filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
      }
     
      setStatus(PlaylistStatus.SAVING);
     
      // This replaces the loader field, so onDestroy and CANCEL act on the saving loader from now
      // on.
      loader = new Playlist.PlaylistLoader(playlist);
     
      if(loader == null) return;
     
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
       
        Intent intent = new Intent();
      
        intent.setAction(Radio109405_PlaylistManager.SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
         
        broadcastManager.sendBroadcast(intent);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }  
    }
  
    /**
     * The status is kept in the field and also persisted with commit(), which writes
     * synchronously. The static getters therefore see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus s) {
      status = s;
     
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
     
      if(prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
       
        if(ed != null) {
          ed.putString(KEY_STATUS, s.name());
          ed.commit();
        }
      }
    }
   
    
    private void broadcastError(final String filename, 
     final String playlistId) 
     {
	   Intent intent = new Intent();
      
         intent.setAction(Radio109405_PlaylistManager.ERROR);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // Receivers tell the failure kind apart by the status name, since every failure uses the
         // same ERROR action.
         intent.putExtra(EXTRA_STATUS, status.name());
         
         if(filename != null) {
           intent.putExtra(EXTRA_FILENAME, filename);
         }
         
         if(playlistId != null) {
           intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
         }
         
         broadcastManager.sendBroadcast(intent);
     }
   	 
    @Override
    protected void onHandleIntent(Intent intent)
    {
      if(intent != null)
 	  {
 	    final String action = intent.getAction();
 	   
 	    if(LOAD.equals(action))
 		{
 		  setStatus(PlaylistStatus.LOADING);
 		 
 		  final String filename = intent.getStringExtra(
 		   EXTRA_FILENAME);
 		  // defaults to one day
 		  final long maxAge = intent.getLongExtra(
 		   EXTRA_MAX_AGE_MILLISECS,
 		   86400000L);
 		  
 		  if(filename == null || "".equals(filename)) 
 		  {
 		    setStatus(PlaylistStatus.ERROR_LOADING);
 	       
 	        broadcastError(filename, null);
 	       
 		    return;
 		  }
 		  
 		  Playlist playlist = loadPlaylist(filename, maxAge);
 		 
 		  // Cancellation is checked after loading, because CANCEL can arrive from the main thread
 		  // while the load runs.
 		  if(cancelled || (loader != null && loader.isCancelled()) ||
 		   (expander != null && expander.isCancelled())) 
 		  {
 		    setStatus(PlaylistStatus.CANCELLED_LOADING);
 		   
 		    broadcastError(filename, null);
 		   
 		    return;
 		  }
 		  else if(playlist == null) 
 		  {

 			Intent intent2 = new Intent();

 			// The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
 			intent2.setAction(Radio109405_PlaylistManager.NOT_LOADED);
 			intent2.addCategory(Intent.CATEGORY_DEFAULT);
 			intent2.putExtra(EXTRA_STATUS, status.name());
 			intent2.putExtra(EXTRA_FILENAME, filename);

 			broadcastManager.sendBroadcast(intent2);

 		  }
 		  else {
 		    if(playlist != null) {
 		      Intent intent2 = new Intent();

 		      intent2.setAction(Radio109405_PlaylistManager.LOADED);
 		      intent2.addCategory(Intent.CATEGORY_DEFAULT);
 		      
 		      // The current playlist is replaced only on success, so later EXPAND and SAVE
 		      // requests act on it.
 		      currentPlaylist = playlist;

 		      intent2.putExtra(EXTRA_FILENAME, filename);
 		      intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

 		      broadcastManager.sendBroadcast(intent2);
 		    }
 		  }
 		}
 		else if(EXPAND.equals(action))
 	    {
 		 
 		  setStatus(PlaylistStatus.EXPANDING);
 		  
 		  Playlist playlist = null;
	        Playlist current = currentPlaylist;
	        boolean save = false;
	       
	        // EXPAND needs an earlier successful LOAD or a call to setCurrentPlaylist.
	        if(current == null) {
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	         
	          broadcastError(null, null);
	         
	          return;
	        }
	       
	        String playlistId = current.id;
	       
	        // The four array ids default to 0 when an extra is absent, and each is passed to
	        // getStringArray below.
	        final int filesResId = intent.getIntExtra(
	         EXTRA_FILES_RES_ID, 0);
	        final int titlesResId = intent.getIntExtra(
	         EXTRA_TITLES_RES_ID, 0); 
	        final int descriptionsResId = intent.getIntExtra(
	         EXTRA_DESCRIPTIONS_RES_ID, 0);
	        final int trackTypesResId = intent.getIntExtra(
	         EXTRA_TRACK_TYPES_RES_ID, 0); 
	        final String filename = intent.getStringExtra(
	         EXTRA_FILENAME);
	       
	        
	        // A save needs both the flag and a non-empty filename. A null filename passes this
	        // test, but savePlaylist then rejects it with ERROR_SAVING.
	        save = !"".equals(filename) && intent.getBooleanExtra(
	         EXTRA_SAVE_AFTER_EXPANDING, false);
	       
	        if(cancelled) 
	        {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	         
	          broadcastError(null, current.id);
	          return;
	        }
	        else {
	          Resources res = getResources();
	         
	          if(res != null) {
	            // The expander gets only the id and name; the metadata copied below keeps the
	            // rebuilt playlist's description, author, category and image.
	            expander = new Playlist.PlaylistExpander(current.id, current.name); 
	           
	            if(expander != null) {
	              String[] files = res.getStringArray(filesResId);
	              String[] titles = res.getStringArray(titlesResId);
	              String[] descriptions = res.getStringArray(descriptionsResId);
	              String[] trackTypes = res.getStringArray(trackTypesResId);
	             
	              expander.description = current.description;
	              expander.author = current.author;
	              expander.category = current.category;
	              expander.image = current.image;
	             
	              playlist = expander.expand(files, titles, descriptions, trackTypes)
	               .build();
	            }
	          } 
	        }
	        
	        // Checked after the expansion, since CANCEL can call expander.cancel() from the main
	        // thread while it runs.
	        if(expander != null && expander.isCancelled())
	        {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);

	          broadcastError(null, playlistId);

	          return;  
	        }
	        
	        if(playlist != null) {

	          setStatus(PlaylistStatus.EXPANDED);
	          
	          // AudioService receives the playlist as it was before expansion, because
	          // currentPlaylist is replaced only below.
	          AudioService.onPlaylistExpanded(current);

	          if(playlist != null) {
	            Intent intent2 = new Intent();

	            intent2.setAction(Radio109405_PlaylistManager.EXPANDED);
	            intent2.addCategory(Intent.CATEGORY_DEFAULT);

	            currentPlaylist = playlist;

	            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	            broadcastManager.sendBroadcast(intent2);
	          }

	          // This runs after the EXPANDED broadcast, so the status then moves on to SAVING and
	          // then to SAVED or ERROR_SAVING.
	          if(save) {
	            savePlaylist(playlist, filename);
	          }
	        } 
	        else {
	      
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          
	          broadcastError(null, playlistId);
	        }
	       
 	      return;
 		}
 		else if(SAVE.equals(action))
 		{
 		  setStatus(PlaylistStatus.SAVING);
 		  final String filename = 
 		   intent.getStringExtra(EXTRA_FILENAME);
 		 
 		  // savePlaylist sets SAVING again itself, or ERROR_SAVING if no playlist is current or
 		  // the filename is empty.
 		  savePlaylist(currentPlaylist, filename); 
 		 
 		  return;
 		}
 		else if(CANCEL.equals(action))
 	   {
 	     // cancelling is handled in onStartCommand
 	   }
     } 
 }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
     
      // This runs on the main thread before the intent is queued, so it can reach a load or
      // expansion that is already running on the worker.
      if(intent != null && CANCEL.equals(intent.getAction())) {
        cancelled = true;
       
        if(loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
       
        if(expander != null) {
          expander.cancel();
        }
       
        // stopSelf stops the service, and onDestroy then marks the loader and expander as
        // cancelled as well.
        stopSelf();
      }
     
      // The superclass queues the intent for onHandleIntent, CANCEL included, which reaches the
      // empty branch there.
      return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Builds an explicit LOAD intent. The key written equals EXTRA_FILENAME, and a max age of 0
     * makes any stored playlist count as fresh.
     */
    static Intent loadIntent(Context context, String filename) {
	  Intent result = 
	   new Intent(Radio109405_PlaylistManager.LOAD, null, context,
	    Radio109405_PlaylistManager.class);
	 
	  result.putExtra(BASE + "extra.FILENAME", filename);
	  result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	 
	  return result;
	}

	static Playlist getCurrentPlaylist() {
	  return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
	  currentPlaylist = playlist;
	}
}
