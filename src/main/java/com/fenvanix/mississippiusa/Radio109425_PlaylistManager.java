/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents, and reports outcomes through local broadcasts. A successful
 * load or expand stores its playlist in the static loadedPlaylist, which later EXPAND and SAVE
 * intents read, so those intents depend on an earlier load in the same process. Progress is
 * written as a PlaylistStatus both to a field and to private SharedPreferences, so other
 * components can poll it through the static status helpers. CANCEL is acted on in onStartCommand,
 * outside the work queue, by flagging the running loader or expander; onHandleIntent checks those
 * flags after the work returns.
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

/**
 * Queued intents are handled one at a time, in arrival order, on one worker thread; only CANCEL
 * takes effect immediately, on the main thread.
 */
public class Radio109425_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.fenvanix.mississippiusa.Radio109425.PlaylistManager";
    /**
     * Extra keys use a shorter prefix than actions, without the Radio109425 part, so receivers
     * must use these constants rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.fenvanix.mississippiusa.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * Maximum accepted file age: zero or negative turns the check off, and an intent without this
     * extra gets one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids name string-array resources that are read together and passed to the
     * expander as four arrays.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + ".broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";

    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can rebuild
     * the enum with valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    public static final String PREFERENCES_NAME = "com.fenvanix.mississippiusa.Radio109425.PlaylistManager";
    public static final String PREFERENCES_STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; written by successful load and expand, read by
     * expand and save.
     */
    private static Playlist loadedPlaylist = null;

    public Radio109425_PlaylistManager() {
        super("Radio109425_PlaylistManager");
    }

    /**
     * The trailing dot makes this a prefix of every ACTION_* and BROADCAST_* name, e.g.
     * ".action.LOAD" and ".broadcast.ERROR" both follow it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 makes loadPlaylist accept the
     * file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Radio109425_PlaylistManager.ACTION_LOAD, null, context, Radio109425_PlaylistManager.class);
        loadIntent.putExtra(Radio109425_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Radio109425_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0); // don't check age
        return loadIntent;
    }

    static Playlist getLoadedPlaylist() {
        return Radio109425_PlaylistManager.loadedPlaylist;
     }

    static void setLoadedPlaylist(Playlist playlist) {
        Radio109425_PlaylistManager.loadedPlaylist = playlist;
    }


    /**
     * These checks read the persisted status, so they reflect the last value any instance wrote,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preference key is absent; otherwise the stored string is turned
     * back into the enum by valueOf, matching the name() written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFERENCES_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(settings.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Keeps the field for this instance's broadcasts and persists the name for getStatus;
     * setStatus is only reached from onHandleIntent, so the blocking commit() runs on the worker
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so it exists before the first intent reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are at any point in the loading/expanding/cancelling process, cancel all of it
        // cancel any loading
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // and any expanding
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing resets this flag, so every later LOAD or EXPAND handled by this instance
                // ends as a cancel.
                this.cancelled = true; // flag as cancelled
                if (this.loader != null) { // cancel loading
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) { // cancel expanding
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day applies only when the extra is missing.
                final long freshEnoughMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                this.setStatus(PlaylistStatus.LOADING);
                if (filename != null && !"".equals(filename)) {
                    Playlist Playlist = loadPlaylist(filename, freshEnoughMilli);
                    // NOTE: it is possible that the loader and/or expander hasn't been created yet
                    // so, we use this.cancelled, as well.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (Playlist != null) {
                        if (Playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced before the broadcast goes out, so receivers
                            // calling getLoadedPlaylist see the new playlist.
                            loadedPlaylist = Playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, Playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader reported a cancel without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename ends here without creating a loader.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // playlist needs to still be loaded - if not, we error out
                Playlist playlist = loadedPlaylist;
                Playlist expanded = null;
                if (playlist != null) {
                    // Captured so later error broadcasts can name the playlist.
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, and savePlaylist then rejects
                    // it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen here returns before any expander is created, so the expander
                    // checks below never run.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander constructor takes only id and name, so the
                                    // remaining metadata is copied onto it before expanding.
                                    this.expander.author = playlist.author;
                                    this.expander.description = playlist.description;
                                    this.expander.category = playlist.category;
                                    this.expander.image = playlist.image;

                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // Order on success: status EXPANDED, AudioService notified, static
                        // replaced and broadcast sent, then an optional save that moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No loaded playlist, so the error broadcast carries neither filename nor id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds; a null playlist or missing filename ends as
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh enough; otherwise returns null with the status saying why.
     */
    private Playlist loadPlaylist(final String filename, final long freshEnoughMilli){
        loader = new Playlist.PlaylistLoader();
        Playlist retval = null;

        if (loader != null) {
            try {
                // Taken before load starts, so the age is measured from when loading began.
                long nowMilli = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load keeps ERROR_LOADING and skips the freshness test below.
                if (loader.hasFailed())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long fileAgeInMilli = nowMilli - this.loader.timestamp;
                    // Example: a timestamp two hours old gives 7,200,000 ms, within a one-day
                    // limit of 86,400,000 ms, so FRESH; a timestamp later than nowMilli gives a
                    // negative age, so STALE unless the limit is zero or below.
                    if (freshEnoughMilli <= 0 || (fileAgeInMilli >= 0 && fileAgeInMilli <= freshEnoughMilli)) {
                        retval = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about playlists accepted as fresh.
                        AudioService.onPlaylistLoaded(retval);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it; a
                // missing file reports NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    /**
     * Replaces the shared loader field with one wrapping the playlist to save; success broadcasts
     * SAVED and returns, and every other path falls through to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist Playlist, String filename) {
        if (Playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(Playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio109425_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Radio109425_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status field, so callers set the status first; filename and id extras are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio109425_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio109425_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Radio109425_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio109425_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
