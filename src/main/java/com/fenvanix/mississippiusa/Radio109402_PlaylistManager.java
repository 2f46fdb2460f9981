/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus twice: in
 * a volatile field, and by name in private shared preferences, so the static readStatus helpers
 * can query progress from elsewhere in the app. The current playlist lives in a static field
 * shared across service instances. A load fills it, an expand reads and replaces it, and a save
 * writes it out. A cancel is handled in onStartCommand, on the main thread, by flagging the loader
 * or expander that the worker thread may be running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Radio109402_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, so receivers must filter on the
     * same strings. Extra keys use their own, separate prefix.
     */
    public static String getActionPrefix() {
        return "com.fenvanix.mississippiusa.Radio109402.PlaylistManager.";
    }

    /**
     * Must stay above the constants built from it, because static fields initialize in textual
     * order.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Acted on only in onStartCommand; onHandleIntent deliberately does nothing for it.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_MSG_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_MSG_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_MSG_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_MSG_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_MSG_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS with the status current when it is sent, plus EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID when the caller has one.
     */
    public static final String BROADCAST_ERROR = BROADCAST_MSG_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX = "com.fenvanix.mississippiusa.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or less turns the age check off. An absent value means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String DEFAULT_PREFS = "com.fenvanix.mississippiusa.Radio109402.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name that readStatus parses back.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives one service instance; load, expand and setLoadedPlaylist assign it,
     * expand and save read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Used for both loading and saving. Volatile so onStartCommand and onDestroy on the main
     * thread see the loader the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so it also affects every later request this
     * instance handles.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio109402_PlaylistManager() {
        super("Radio109402_PlaylistManager");
    }

    /* package */ static Intent createLoadIntent(Context context,
                                                 String filename) {
        // A max age of 0 makes loadPlaylist skip the staleness check, so an old file still loads.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio109402_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing. After a
     * cancel the status stays LOADING, and a loader error sets ERROR_LOADING. The clock is read before the load, so
     * slow I/O does not add to the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Assigned to the field before load starts, so a cancel arriving meanwhile can mark this
        // loader.
        playlistIo = new Playlist.PlaylistLoader();
        if (null == playlistIo)
            return null;
        Playlist playlist = null;
        try {
            long currentTimeMillis = System.currentTimeMillis();
            playlistIo.load(this, filename);
            if (playlistIo.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistIo.isCancelled() || playlistIo.hasFailed())
                return null;
            // Example: saved 3,600,000 ms before the clock read with the one-day default is fresh;
            // a timestamp later than the clock gives a negative age, which also counts as stale.
            long playlistAge = currentTimeMillis - playlistIo.timestamp;
            if (0 < maxAgeMillis && (0 > playlistAge || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistIo.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Status is already FRESH when the audio service is told of the new playlist.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
     * the stored string is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(DEFAULT_PREFS, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /* package */ static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code provide the playlist that a later expand or save request will use.
     */
    static void setLoadedPlaylist(Playlist value) {
        loadedPlaylist = value;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String targetPlaylistName) {
        // A null or empty target fails before any I/O. The error broadcast then omits the filename
        // when it is null.
        if (null == playlist || null == targetPlaylistName || "".equals(targetPlaylistName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetPlaylistName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader. While status is SAVING, onDestroy leaves this loader
        // uncancelled.
        playlistIo = new Playlist.PlaylistLoader(playlist);
        if (null == playlistIo) {
            return;
        }
        try {
            playlistIo.save(this, targetPlaylistName);
            // SAVED is stored before the broadcast, so receivers that call readStatus see it.
            setStatus(PlaylistStatus.SAVED);
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            intentBroadcast.putExtra(EXTRA_FILENAME, targetPlaylistName);
            broadcastManager.sendBroadcast(intentBroadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetPlaylistName, null);
        }
    }

    /**
     * Reads the status field, so every caller sets the failing status first; reversing that order
     * would report the previous state.
     */
    private void broadcastError(String track, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != track) {
            intentBroadcast.putExtra(EXTRA_FILENAME, track);
        }
        if (null != playlistId) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus from any thread returns the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(DEFAULT_PREFS, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast path depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Interrupts a pending or running load, but not a save in progress, by setting the loader
        // state directly.
        if (status != PlaylistStatus.SAVING && null != playlistIo &&
            (playlistIo.isPending() || playlistIo.isRunning())) {
            playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you
     * should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so even a rejected request
            // passes through it.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (null != filename && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel signal wins over the load result and replaces whatever status
                // loadPlaylist set. The expander field persists between requests, so a cancelled
                // earlier expand also counts.
                if (cancelled || (null != playlistIo && playlistIo.isCancelled()) ||
                        (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (null != playlist) {
                    if (null != playlist) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLoadedPlaylist get
                        // this playlist.
                        loadedPlaylist = playlist;
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                } else {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn the reason from the status here: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader itself reported a cancel.
                    intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentBroadcast);
                }
            } else {
                // Reached when the filename extra is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist from an earlier load or setLoadedPlaylist; it is read
            // once into a local.
            Playlist playlist = loadedPlaylist;
            if (null != playlist) {
                String playlistId = playlist.id;
                int filesArrayRes = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int titlesArrayRes = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayRes = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayRes = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String outputFile = intent.getStringExtra(
                        EXTRA_FILENAME);
                // Only an empty string turns saving off here. A null filename with the save flag
                // set leads savePlaylist to report ERROR_SAVING.
                boolean savePlaylistAfterExpanding = (!"".equals(outputFile)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point stops the request before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (null != playlist) {
                    Resources res = getResources();
                    if (null != res) {
                        // Stored in the field before expanding so onStartCommand or onDestroy can
                        // cancel it. The playlist's metadata is copied over so the built result
                        // keeps it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (null != expander) {
                            String[] files = res.getStringArray(filesArrayRes);
                            String[] titles = res.getStringArray(titlesArrayRes);
                            String[] descriptions = res.getStringArray(descriptionsArrayRes);
                            String[] trackTypes = res.getStringArray(trackTypesArrayRes);
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel during expansion takes precedence over any result that was built.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != expandedPlaylist) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before receivers are
                            // told its id.
                            loadedPlaylist = expandedPlaylist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                        // The save runs after the expanded broadcast, moving status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, outputFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                // Reached when nothing has been loaded, so there is no playlist id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again or replaces it with ERROR_SAVING, depending on its
            // input.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {

            // Cancellation is done in onStartCommand

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as soon as the intent arrives, instead of waiting behind the
        // request that the worker thread is handling. Flagging the active loader and expander is
        // what lets that request stop.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (null != playlistIo) {
                playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
