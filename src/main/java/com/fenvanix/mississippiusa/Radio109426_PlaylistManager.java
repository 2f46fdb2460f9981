/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes a
 * playlist to a file. The static currentPlaylist links the steps: a successful load or expand
 * stores its result there, and a later expand or save reads it, so EXPAND and SAVE need a prior
 * load, expand or setCurrentPlaylist. Each step stores its progress in both the status field and
 * SharedPreferences, which the static is* helpers read from other components. Results go out as
 * local broadcasts. A CANCEL intent is handled in onStartCommand on the main thread, where it sets
 * flags that the worker checks once its current step returns.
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
import com.fenvanix.mississippiusa.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio109426_PlaylistManager extends IntentService
{
    /**
     * Used for the action names and for the broadcast action names built below; getPrefix exposes
     * it so receivers can build the same names.
     */
    private static final String PREFIX = "com.fenvanix.mississippiusa.Radio109426.PlaylistManager.";
    private static final String PREFS_NAME = "com.fenvanix.mississippiusa.Radio109426.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own prefix, not PREFIX, so senders and receivers must use these exact
     * strings.
     */
    private static final String EXTRA_FILENAME = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE = "com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE = "com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them or flag them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so the playlist survives between service instances, since an IntentService stops
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;

    public Radio109426_PlaylistManager()
    {
        super("Radio109426_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without the extra,
     * onHandleIntent would use a one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio109426_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an IO error,
     * setting a matching status in each case except cancellation, which the caller reports. The
     * time is read before load runs, so slow reading does not add to the age. Example: maxAgeMS
     * 86400000 and a timestamp 90000000 ms before now give ageMS 90000000, which is over the
     * limit, so the status is STALE. A timestamp later than now gives a negative age and is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS)
    {
        Playlist playlist = null;
        PlaylistStatus newStatus;
        loader = new PlaylistLoader();

        if (loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns without a status here; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    return playlist;
                }
                long ageMS = now - loader.timestamp;

                if (maxAgeMS > 0L && (ageMS < 0L || ageMS > maxAgeMS))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // AudioService is notified before the caller sends its PLAYLIST_LOADED broadcast.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after one of the catches, which each chose the status.
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Any other input, or an IOException while
     * writing, ends in ERROR_SAVING plus an error broadcast. Success sends PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the value is written synchronously and readStatus in
     * another component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored yet. valueOf throws if the stored text does not
     * name a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS"))
        {
            s = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Reports the current status field, so every caller sets the status before calling this. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistTitleDate)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistTitleDate != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistTitleDate);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here because every handler broadcasts through it, and onCreate runs before any
        // intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The save path also uses the loader field, so the loader is left alone during SAVING and
        // a save can still finish.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = LoadState.CANCELLED;   // cancel loading
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();   // cancel expanding
        }
        super.onDestroy();
    }

    /**
     * Each branch first records its in-progress status, so the is* helpers reflect the work even
     * before it completes.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours. It applies only when the extra is missing, and
                // createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Any of the three cancel signals turns the result into CANCELLED_LOADING, even
                // when a playlist was read.
                if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        // Send broadcast

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // gets this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
                    broadcastIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on whatever a previous load, expand or setCurrentPlaylist left here.
                final Playlist playlist = currentPlaylist;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistID = playlist.id;
                Playlist expandedPlaylist = null;

                // Each id defaults to 0 when its extra is missing, so the caller must supply all
                // four array resources.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves only when the flag is set and the filename is not empty. A null filename
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);

                final Resources resources;

                // A cancel that arrived before expansion starts skips the resource work entirely.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    resources = null;
                    return;
                }
                else
                {
                    resources = getResources();
                }
                if (resources != null)
                {
                    expander = new PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null)
                    {
                        // The four arrays go to the expander as they are, one entry per track.
                        final String[] urls = resources.getStringArray(filesResID);
                        final String[] titles = resources.getStringArray(titlesResID);
                        final String[] descriptions = resources.getStringArray(descriptionsResID);
                        final String[] trackTypes = resources.getStringArray(trackTypesResID);

                        // Metadata is copied from the source playlist, because the constructor
                        // takes only the id and name.
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.image = playlist.image;
                        expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
                    }
                }
                // Cancellation may have been requested while expanding
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null)
                    {
                        // Send broadcast

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the current playlist means a later SAVE intent writes the
                        // expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveExpandedPlaylist)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds, and savePlaylist reports ERROR_SAVING if
                // that is null.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * that the worker is already running. The cancel intent is still passed to super and queued,
     * where onHandleIntent ignores it. stopSelf then leads to onDestroy, which cancels again as a
     * safeguard.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = LoadState.CANCELLED;  // cancel loading
                }
                if (expander != null)
                {
                    expander.cancel();  // cancel expanding
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receivers append names such as "broadcast.PLAYLIST_LOADED" to this value to match the
     * actions sent here.
     */
    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Reads the stored status, not the field, so any component with a ContextWrapper can call it.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus s = readStatus(context);

        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus s = readStatus(context);

        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING, since expanding is treated as part of loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus s = readStatus(context);

        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
}
