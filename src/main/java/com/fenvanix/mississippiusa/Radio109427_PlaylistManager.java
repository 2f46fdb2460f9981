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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio109427_PlaylistManager extends IntentService {

    /**
     * Latest mPlaylist loaded
     */
    private static Playlist lastPlaylist;

    /**
     * LocalBroadcastManager, used to send broadcast messages back to caller
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Current status of playlist, saved to preferences
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * PlaylistExpander instance
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * PlaylistLoader instance
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Flags whether we should cancel loading the playlist
     */
    private volatile boolean cancelled;

    /**
     * Creates an IntentServicePlaylistManager.
     */
    public Radio109427_PlaylistManager() {
        // The name passed here is used to name the IntentService worker thread.
        super(Radio109427_PlaylistManager.class
            .getSimpleName());
    }

    /**
     * Creates an Intent object that asks this service to load the given file
     *
     * @param context  Current context, used to find caller
     * @param filename The filename to be loaded
     * @return The newly-created Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(getPackagePrefix() + "action.LOAD", null, context,
                Radio109427_PlaylistManager.class
            );
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
        // maxFileAge > 0. Without this extra, onHandleIntent falls back to one day.
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a mPlaylist from a file
     *
     * @param filename The file to be loaded
     * @return The newly-created Playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxFileAge) {
        // Set up loading and call it

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load(), so the file age is measured from when loading
                // started, not when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null. A failure stores ERROR_LOADING, and
                // onHandleIntent then turns a cancel into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Handle cancelled
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: a timestamp 3,600,000 ms before now gives fileAge 3,600,000, which is
                // within the default 86,400,000.
                long fileAge = now - loader.timestamp;
                // A timestamp later than now makes fileAge negative, and that also counts as
                // STALE.
                if (maxFileAge > 0 && (fileAge < 0 || fileAge > maxFileAge)) {
                    // Loaded file is too old, return
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                // FRESH is stored before AudioService is notified, so a status read during that
                // callback already sees FRESH.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the current status of the mPlaylist, as read from the stored preferences
     *
     * @param context Gives the caller's context, used to access shared preferences
     * @return The saved status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name and the "STATUS" key must match setStatus, or reads fall back to UNKNOWN.
        SharedPreferences preferences = context
            .getSharedPreferences("com.fenvanix.mississippiusa.Radio109427.PlaylistManager",
                Context.MODE_PRIVATE
            );
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // setStatus is the only writer shown and it stores status.name(), so the value
                // parses back. Any other string would make valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(preferences
                    .getString("STATUS", PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return status;
    }

    /**
     * Gets the prefix pre-pended to constants used by this program
     */
    public static String getPackagePrefix() {
        // Actions and broadcasts use this prefix. Extra keys use their own literal prefix without
        // "Radio109427", so the two must not be mixed.
        return "com.fenvanix.mississippiusa.Radio109427.PlaylistManager.";
    }

    /**
     * Sets the last loaded mPlaylist
     */
    static void setLastPlaylist(Playlist playlist) {
        // This is static, so it is shared by every service instance and every caller in the
        // process.
        lastPlaylist = playlist;
    }

    /**
     * Saves the mPlaylist to the given file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        final String EMPTY = "";
        // Set up to save the file
        if (playlist == null || filename == null || EMPTY.equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Now save
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED and its broadcast are sent only when save() returns without an exception.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastMsg = new Intent();
            broadcastMsg.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastMsg.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME",
                filename
            );
            broadcastManager.sendBroadcast(broadcastMsg);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status of the mPlaylist to the shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so getStatus in any component sees the new value once
        // this returns.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.fenvanix.mississippiusa.Radio109427.PlaylistManager",
            Context.MODE_PRIVATE
        );
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message back to the calling activity
     *
     * @param filename   The mPlaylist filename - set if possible
     * @param playlistId The mPlaylist ID - set if possible
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastMsg = new Intent();
        broadcastMsg.setAction(getPackagePrefix() + "broadcast.ERROR");
        broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra carries the current field, so callers must call setStatus before
        // broadcastError, as every call site here does.
        broadcastMsg.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastMsg.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastMsg.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID",
                playlistId
            );
        }
        broadcastManager.sendBroadcast(broadcastMsg);
    }

    /**
     * Gets the last loaded mPlaylist
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Checks whether the mPlaylist is currently being expanded
     *
     * @return True if the mPlaylist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // Status is read from preferences rather than the field, so these checks work without a
        // reference to the running service.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the mPlaylist is being loaded or expanded
     *
     * @param context The context to use when locating shared preferences
     * @return True if the mPlaylist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the mPlaylist is being saved or expanded
     *
     * @param context The context to use when locating shared preferences
     * @return True if the mPlaylist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this, so broadcasts can only be sent after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a save in progress is not interrupted. Any
        // other load or save is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        // super.onDestroy runs last, after the cancellations above.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles one intent at a time on its worker thread, so LOAD, EXPAND and
        // SAVE never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPackagePrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is validated, so an invalid request
                // replaces it with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME");
                long maxFileAge = intent
                    .getLongExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000
                    );
                // Check valid filename
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Do the load mPlaylist
                Playlist playlist = loadPlaylist(filename, maxFileAge);
                // Cancellation is checked before the result, so a cancelled run reports
                // CANCELLED_LOADING even if a playlist came back. A cancelled expander left over
                // from an earlier EXPAND also counts here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander
                    .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastMsg = new Intent();
                        broadcastMsg.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is replaced only by a successful load.
                        lastPlaylist = playlist;
                        broadcastMsg.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME",
                            filename
                        );
                        broadcastMsg.putExtra(
                            "com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id
                        );
                        broadcastManager.sendBroadcast(broadcastMsg);
                    }
                } else {
                    // STATUS here is whatever loadPlaylist left behind: STALE, NOT_FOUND,
                    // or ERROR_LOADING.
                    Intent broadcastMsg = new Intent();
                    broadcastMsg.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastMsg.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS",
                        status.name()
                    );
                    broadcastMsg.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME",
                        filename
                    );
                    broadcastManager.sendBroadcast(broadcastMsg);
                }
            } else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
                // Check valid lastPlaylist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured up front so error broadcasts carry the source playlist's id.
                String playlistId = playlist.id;
                // Get the resources specified in the intent
                int filesRes = intent
                    .getIntExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesRes = intent
                    .getIntExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsRes = intent
                    .getIntExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0
                    );
                int trackTypesRes = intent
                    .getIntExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0
                    );
                // Get the name of the file to save the mPlaylist
                String filename = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME");
                // This needs both the flag and a filename other than "". A null filename passes
                // this test and is then rejected by savePlaylist as ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filename) && (intent
                    .getBooleanExtra(
                        "com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                    ));
                // Do the expand mPlaylist
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    // Send a broadcast message
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String files[] = res.getStringArray(filesRes);
                            String titles[] = res.getStringArray(titlesRes);
                            String descriptions[] = res.getStringArray(descriptionsRes);
                            String trackTypes[] = res.getStringArray(trackTypesRes);
                            // The expander is built with only id and name, so the remaining
                            // metadata is copied from the source playlist.
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.image = playlist.image;
                            expandedPlaylist = expander
                                .expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expansion wins over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // Mark playlist as expanded
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the pre-expansion playlist object, not
                    // expandedPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    // Now send the expanded playlist back to caller
                    if (expandedPlaylist != null) {
                        Intent broadcastMsg = new Intent();
                        broadcastMsg
                            .setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on lastPlaylist is the expanded result, so a later SAVE writes
                        // the expanded playlist.
                        lastPlaylist = expandedPlaylist;
                        broadcastMsg.putExtra(
                            "com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id
                        );
                        broadcastManager.sendBroadcast(broadcastMsg);
                    }
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
                // SAVE writes lastPlaylist. savePlaylist sets the status again on every path.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    lastPlaylist,
                    intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME")
                );
            } else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
                // Do nothing now. Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so this
                // reaches a LOAD or EXPAND already running on the worker thread, hence the
                // volatile fields. The flag is never cleared, so later requests to this instance
                // also report cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() ends the service, which runs onDestroy and its own cancellation.
                stopSelf();
            }
        }
        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
