/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept in a PlaylistStatus that
 * setStatus writes both to a volatile field and to private SharedPreferences, so static helpers
 * such as getStatus and isBusyLoading can read it without a service instance. A successful load
 * stores the playlist in the static currentPlaylist, and expand and save then work on that
 * playlist, so a load must succeed before either can do useful work. Cancel requests are handled
 * in onStartCommand on the main thread, which flags the running loader or expander while the
 * worker thread is busy.
 */
package com.fenvanix.mississippiusa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests
 * in a service on a separate handler thread.
 */
public class Radio109409_PlaylistManager extends IntentService {
	// Action-related constants
	private static final String ACTION_PREFIX =
			"com.fenvanix.mississippiusa.Radio109409.PlaylistManager." ;
	// ...to request something do..
	private static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD" ;
	private static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND" ;
	private static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE" ;
	private static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL" ;
	// ...and to notify someone when done...
	private static final String ACTION_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED" ;
	private static final String ACTION_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" ;
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" ;
	private static final String ACTION_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED" ;
	private static final String ACTION_ERROR =
			getActionPrefix() + "broadcast.ERROR" ;

	// Extra-related constants
	private static final String EXTRA_PREFIX =
			"com.fenvanix.mississippiusa.PlaylistManager." ;
	/**
	 * Extra keys are built from EXTRA_PREFIX, which differs from the action prefix, so every extra
	 * name must come from these constants.
	 */
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME" ;
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS" ;
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID" ;
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID" ;
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID" ;
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID" ;
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID" ;
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING" ;
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS" ;

	// Preferences-related constants
	private static final String PREFERENCES_FILE =
			"com.fenvanix.mississippiusa.Radio109409.PlaylistManager" ;
	/**
	 * Holds the name() of a PlaylistStatus; setStatus writes it and getStatus turns it back into
	 * the enum with valueOf.
	 */
	private static final String PREFERENCES_STATUS = "STATUS" ;

	/**
	 * The ACTION_* initializers call this while the class is being initialized; ACTION_PREFIX is a
	 * constant string initialized from a literal, so it already has its value at that point.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX ;
	}

	// Current status of this manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;

	// Used for local broadcasts (actions and extras)
	private LocalBroadcastManager broadcastManager ;

	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader ;
	private volatile Playlist.PlaylistExpander expander ;
	/**
	 * Set only by a cancel request and never cleared in this class, so after one cancel every
	 * later load or expand on this instance ends as cancelled.
	 */
	private volatile boolean cancelled ;

	/**
	 * Static, so it outlives each service instance; a successful load sets it, a successful expand
	 * replaces it with the expanded copy, and expand and save read it.
	 */
	private static Playlist currentPlaylist ;

	// Call to create an intent for Loading
	static Intent createLoadIntent( Context context, String filename ) {
		// Basic intent
		Intent i = new Intent( Radio109409_PlaylistManager.ACTION_LOAD,
		                       null,
		                       context,
		                       Radio109409_PlaylistManager.class ) ;

		// Mandatory extras
		i.putExtra( EXTRA_FILENAME, filename ) ;
		// Will force loading
		i.putExtra( EXTRA_MAX_AGE_MILLISECS, (long )0 );

		// Without EXTRA_MAX_AGE_MILLISECS, onHandleIntent would fall back to a one-day limit.
		return i ;
	}

	/**
	 * Returns null when loading is cancelled or fails, when the saved copy is stale, when the file
	 * is missing, or on an IOException. On cancel the status is left as the caller set it. On
	 * failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist( String filename, long max_age_millisecs ) {
		// Initialization
		Playlist retval = null ;

		try {
			// Read the playlist from repository
			loader = new Playlist.PlaylistLoader() ;
			if ( loader != null ) {
				// Set the timestamp *now*, just before loading the
				// playlist...
				long when = java.lang.System.currentTimeMillis() ;

				loader.load( this, filename ) ;
				// Stop if cancelled or failed while loading the playlist
				if ( loader.hasFailed() && !loader.isCancelled() )
					setStatus( PlaylistStatus.ERROR_LOADING ) ;
				if ( loader.isCancelled() || loader.hasFailed() )
					return retval ;

				// Determine if the playlist we loaded is still fresh. If not,
				// return null
				long age_millisecs = when - loader.timestamp ;
				// A limit of 0 or less skips the check. Example: with the default 86,400,000 ms
				// and a saved timestamp 90,000,000 ms before when, the age exceeds the limit and
				// the result is STALE. A negative age (timestamp later than now) is also STALE.
				if ( max_age_millisecs > 0 &&
						( age_millisecs < 0 || age_millisecs > max_age_millisecs ) ) {
					setStatus( PlaylistStatus.STALE ) ;
					return retval ;
				}
				else {
					retval = loader.getPlaylist( this ) ;
					setStatus( PlaylistStatus.FRESH ) ;
				}

				// Reached only on the fresh path; stale, cancelled and failed loads have already
				// returned. currentPlaylist is not set here; onHandleIntent sets it after its
				// cancel checks.
				AudioService.onPlaylistLoaded( retval ) ;
			}
		} catch ( FileNotFoundException e ) {
			// This catch must stay ahead of the IOException one, because FileNotFoundException is
			// a subclass and would otherwise be reported as ERROR_LOADING.
			setStatus( PlaylistStatus.NOT_FOUND ) ;
		}
		catch ( IOException e ) {
			e.printStackTrace() ;
			setStatus( PlaylistStatus.ERROR_LOADING ) ;
		}

		return retval ;
	}

	/**
	 * Reads the persisted status, so the result reflects the last setStatus of any instance. It is
	 * UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus( android.content.ContextWrapper context ) {
		// Initialization
		PlaylistStatus status = PlaylistStatus.UNKNOWN ;

		// Read the status from prefs
		SharedPreferences prefs = context.getSharedPreferences( PREFERENCES_FILE,
		                                                        Context.MODE_PRIVATE ) ;

		if ( prefs != null ) {
			if ( prefs.contains( PREFERENCES_STATUS ) )
				status = PlaylistStatus.valueOf( prefs.getString( PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name() ) ) ;
		}

		return status ;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist ;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist ;
	}

	/**
	 * The name passed to IntentService is used for its worker thread.
	 */
	public Radio109409_PlaylistManager() {
		super( "Radio109409_PlaylistManager" ) ;
	}

	static boolean isExpanding( android.content.ContextWrapper context ) {
		PlaylistStatus status = getStatus( context ) ;

		return status == PlaylistStatus.EXPANDING ;
	}

	/**
	 * EXPANDING counts as busy for both loading and saving, since an expand request can end in
	 * savePlaylist.
	 */
	static boolean isBusyLoading( android.content.ContextWrapper context ) {
		PlaylistStatus status = getStatus( context ) ;

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
	}

	static boolean isBusySaving( android.content.ContextWrapper context ) {
		PlaylistStatus status = getStatus( context ) ;

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this ) ;
	}

	/**
	 * A loader is left alone while status is SAVING. An expander that is running or pending is
	 * cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Note: saving is not interruptable
		if ( status != PlaylistStatus.SAVING &&
				loader != null && ( loader.isRunning() || loader.isPending() ) )
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED ;
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
			expander.cancel() ;

		super.onDestroy() ;
	}

	/**
	 * Each intent is handled to completion before the next one starts, so the status and
	 * broadcasts of one request never interleave with another.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		// May be necessary in savePlaylist
		Playlist playlist ;
		String filename ;
		
		if ( intent != null ) {
			final String action = intent.getAction() ;

			if ( ACTION_LOAD.equals( action ) ) {
				// Notify observers that loading is active
				setStatus( PlaylistStatus.LOADING ) ;

				final String filename_ = intent.getStringExtra( EXTRA_FILENAME ) ;
				// Defaults to one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
				// missing.
				final long max_age_millisecs_ = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
				                                                     24 * 60 * 60 * 1000L ) ;
				// Initialized with the values coming from the intent
				filename = filename_ ;
				long max_age_millisecs = max_age_millisecs_ ;
				// A null or empty filename is treated as a load failure: ERROR_LOADING plus an
				// error broadcast carrying the filename as given.
				if ( filename_ != null && !"".equals( filename_ ) ) {
					// Read (load) the playlist from repository
					playlist = loadPlaylist( filename, max_age_millisecs ) ;

					// A cancelled loader makes loadPlaylist return null and leave the status at
					// LOADING; this branch then changes it to CANCELLED_LOADING. The expander
					// check refers to any earlier expand on this instance.
					if ( !cancelled && ( loader == null || !loader.isCancelled() ) &&
					     ( expander == null || !expander.isCancelled() ) ) {
						if ( playlist != null ) {
							// Notify observers that loading was a success
							if ( playlist != null ) {
								Intent broadcast_intent = new Intent() ;

								broadcast_intent.setAction( ACTION_PLAYLIST_LOADED ) ;
								broadcast_intent.addCategory( android.content.Intent.CATEGORY_DEFAULT ) ;

								currentPlaylist = playlist ;

								broadcast_intent.putExtra( EXTRA_FILENAME, filename ) ;
								broadcast_intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id ) ;
								broadcastManager.sendBroadcast( broadcast_intent ) ;
							}
						}
						else {
							// Notify observers it was NOT possible to load the playlist
							// (even if from repository only)
							Intent broadcast_intent = new Intent() ;

							broadcast_intent.setAction( ACTION_PLAYLIST_NOT_LOADED ) ;
							broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
							// The status tells receivers why there is no playlist: STALE,
							// NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
							broadcast_intent.putExtra( EXTRA_STATUS,
							                           status.name() ) ;
							broadcast_intent.putExtra( EXTRA_FILENAME, filename ) ;
							broadcastManager.sendBroadcast( broadcast_intent ) ;
						}
					}
					else {
						setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
						broadcastError( filename, null ) ;
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_LOADING ) ;
					broadcastError( filename, null ) ;
				}
			}
			else if ( ACTION_EXPAND.equals( action ) ) {
				// Notify observers that expanding is active
				setStatus( PlaylistStatus.EXPANDING ) ;

				String playlist_id ;
				// Expanding works on the playlist left by an earlier load; without one the request
				// fails at once.
				if ( currentPlaylist != null )
					playlist_id = currentPlaylist.id ;
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
					broadcastError( null, null ) ;
					return ;
				}

				// These are string-array resource IDs that are read through getResources below; a
				// missing extra becomes 0.
				final int files_id = intent.getIntExtra( EXTRA_FILES_RES_ID,
				                                         0 ) ;
				final int titles_id = intent.getIntExtra( EXTRA_TITLES_RES_ID,
				                                          0 ) ;
				final int descriptions_id = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID,
				                                                0 ) ;
				final int track_types_id = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,
				                                               0 ) ;
				filename = intent.getStringExtra( EXTRA_FILENAME ) ;
				final boolean save_after_expanding_ = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) ;
				boolean save_after_expanding = false ;
				// A null filename passes this check, because "".equals(null) is false, so saving
				// is still attempted; savePlaylist then rejects it and ends in ERROR_SAVING.
				if ( !"".equals( filename ) )
					save_after_expanding = save_after_expanding_ ;

				// Stays null unless expanding succeeds
				playlist = null ;

				// Only a cancel that came before this request started is seen here; one that
				// arrives during expand() is caught through expander.isCancelled() below.
				if ( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
					broadcastError( null, currentPlaylist.id ) ;
					return ;
				}
				else {
					// Expand the playlist
					if ( currentPlaylist != null ) {
						Resources r = getResources() ;
						if ( r != null ) {
							// Loading resources for expander...
							expander = new Playlist.PlaylistExpander( currentPlaylist.id,
							                                          currentPlaylist.name ) ;
							if ( expander != null ) {
								String[] files = r.getStringArray( files_id ) ;
								String[] titles = r.getStringArray( titles_id ) ;
								String[] descriptions =
										r.getStringArray( descriptions_id ) ;
								String[] track_types =
										r.getStringArray( track_types_id ) ;

								expander.description = currentPlaylist.description ;
								expander.category = currentPlaylist.category ;
								expander.author = currentPlaylist.author ;
								expander.image = currentPlaylist.image ;

								// build() produces a new Playlist, so currentPlaylist is unchanged
								// until the success branch below swaps it in.
								playlist = expander.expand(
										files,
										titles,
										descriptions,
										track_types
								       )
										    .build() ;
							}
						}
					}
				}

				// Expanding may be cancelled by some asynchronous event
				if ( expander != null && expander.isCancelled() ) {
					// Notify observers that expansion was cancelled
					setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
					// Uses the id captured before expansion began, which stays valid whether or
					// not currentPlaylist is replaced.
					broadcastError( null, playlist_id ) ;
				}
				else {
					if ( playlist != null ) {
						// Notify observers that expansion was a success
						setStatus( PlaylistStatus.EXPANDED ) ;

						// Called before the replacement below, so AudioService receives the
						// playlist from before expansion, not the expanded copy.
						AudioService.onPlaylistExpanded( currentPlaylist ) ;

						if ( playlist != null ) {
							Intent broadcast_intent = new Intent() ;

							broadcast_intent.setAction( ACTION_PLAYLIST_EXPANDED ) ;
							broadcast_intent.addCategory(
									Intent.CATEGORY_DEFAULT
									) ;

							// This is the expanded copy of the playlist
							currentPlaylist = playlist ;

							broadcast_intent.putExtra( EXTRA_PLAYLIST_ID,
							                           playlist.id ) ;
							broadcastManager.sendBroadcast( broadcast_intent ) ;
						}

						// The status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and a
						// separate saved or error broadcast follows the expanded one.
						if ( save_after_expanding ) {
							savePlaylist( playlist, filename ) ;
						}
					}
					else {
						// Notify observers expansion has failed
						setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
						broadcastError( null, playlist_id ) ;
					}
				}
			}
			else if ( ACTION_SAVE.equals( action ) ) {
				// Notify observers that saving is active
				setStatus( PlaylistStatus.SAVING ) ;

				filename = intent.getStringExtra( EXTRA_FILENAME ) ;

				// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist( currentPlaylist, filename ) ;
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Replaces the loader field with one wrapping the playlist being saved. A null playlist or a
	 * null or empty filename skips straight to the error path at the end.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ( playlist != null &&
				filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING ) ;

			loader = new Playlist.PlaylistLoader( playlist ) ;
			if ( loader == null )
				return ;
			try {
				// Save the playlist to repository
				loader.save( this,
				             filename ) ;

				setStatus( PlaylistStatus.SAVED ) ;

				Intent broadcast_intent = new Intent() ;

				broadcast_intent.setAction( ACTION_PLAYLIST_SAVED ) ;
				broadcast_intent.addCategory( android.content.Intent.CATEGORY_DEFAULT ) ;

				broadcast_intent.putExtra( EXTRA_FILENAME, filename ) ;
				broadcastManager.sendBroadcast( broadcast_intent ) ;

				return ;
			} catch ( IOException e ) {
				// Falls through to the ERROR_SAVING status and error broadcast below the if block.
				e.printStackTrace() ;
			}
		}

		setStatus( PlaylistStatus.ERROR_SAVING ) ;
		broadcastError( filename, null ) ;
	}

	/**
	 * commit() writes to disk synchronously, so a getStatus call made after this returns sees the
	 * new value. Callers set the status before calling broadcastError, because it puts the current
	 * status into the broadcast.
	 */
	private void setStatus( PlaylistStatus s ) {
		status = s ;

		SharedPreferences prefs = getSharedPreferences( Radio109409_PlaylistManager.PREFERENCES_FILE,
		                                                Context.MODE_PRIVATE ) ;

		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit() ;

			if ( editor != null ) {
				editor.putString( PREFERENCES_STATUS, s.name() ) ;

				editor.commit() ;
			}
		}
	}

	/**
	 * Optional extras are added only when non-null, so receivers must handle a missing filename or
	 * playlist id.
	 */
	private void broadcastError( String filename, String playlist_id ) {
		Intent broadcast_intent = new Intent() ;

		broadcast_intent.setAction( ACTION_ERROR ) ;
		broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
		broadcast_intent.putExtra( EXTRA_STATUS,
		                           status.name() ) ;

		if ( filename != null )
			broadcast_intent.putExtra( EXTRA_FILENAME, filename ) ;
		if ( playlist_id != null )
			broadcast_intent.putExtra( EXTRA_PLAYLIST_ID, playlist_id ) ;
		broadcastManager.sendBroadcast( broadcast_intent ) ;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * request is still running instead of waiting behind it. The cancel intent is still queued by
	 * super and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( intent != null ) {
			String action = intent.getAction() ;

			// If asked to cancel...
			if ( ACTION_CANCEL.equals( action ) ) {
				// Setting the loader state here also stops a loader created by savePlaylist; only
				// onDestroy leaves a saving loader alone.
				cancelled = true ;
				if ( loader != null )
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED ;
				if ( expander != null )
					expander.cancel() ;

				// Stopping the service also runs onDestroy, which repeats the cancellation for any
				// loader or expander still running or pending.
				stopSelf() ;
			}
		}

		return super.onStartCommand( intent, flags, startId ) ;
	}
}
