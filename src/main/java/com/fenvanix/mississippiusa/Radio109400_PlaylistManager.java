/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome through local broadcasts and a status string kept in shared preferences.
 * A load reads a file through a Playlist.PlaylistLoader and checks its age. On success it stores
 * the result in a static field that expand and save later read. Expand builds a new playlist from
 * four string-array resources, replaces that field and can then save it. Cancel requests are
 * caught in onStartCommand on the main thread, ahead of the queue, and flag the running loader or
 * expander, while static helpers let other components read the persisted status without binding to
 * the service.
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

public class Radio109400_PlaylistManager
        extends IntentService
{
        /**
         * Serves both as the shared-preferences file name and as the root of every action and
         * broadcast string; readStatus and setStatus must use this same name and the STATUS key to
         * see the same value.
         */
        static final String PREFS_NAME =
                "com.fenvanix.mississippiusa.Radio109400.PlaylistManager";
        static final String PREFS_KEY_STATUS =
                "STATUS";

        /**
         * Actions and broadcasts hang off the preferences name plus a dot, so ACTION_LOAD ends in
         * ".action.LOAD"; getActionPrefix exposes this root to other code.
         */
        private static final String ACTION_PREFIX =
                PREFS_NAME + ".";
        /**
         * Extras use their own root, distinct from ACTION_PREFIX, so extra keys must come from
         * these constants and not be built from the action prefix.
         */
        private static final String EXTRA_PREFIX =
                "com.fenvanix.mississippiusa.PlaylistManager.";

        /**
         * Request actions dispatched in onHandleIntent; ACTION_CANCEL is acted on earlier, in
         * onStartCommand.
         */
        static final String ACTION_LOAD =
                ACTION_PREFIX + "action.LOAD";
        static final String ACTION_EXPAND =
                ACTION_PREFIX + "action.EXPAND";
        static final String ACTION_SAVE =
                ACTION_PREFIX + "action.SAVE";
        static final String ACTION_CANCEL =
                ACTION_PREFIX + "action.CANCEL";

        /**
         * Outcomes are sent through LocalBroadcastManager, each with CATEGORY_DEFAULT; failures
         * and cancellations all go out as BROADCAST_ERROR, with EXTRA_STATUS telling which one
         * happened.
         */
        static final String BROADCAST_PLAYLIST_LOADED =
                ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED";
        static final String BROADCAST_PLAYLIST_NOT_LOADED =
                ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
        static final String BROADCAST_PLAYLIST_EXPANDED =
                ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
        static final String BROADCAST_PLAYLIST_SAVED =
                ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED";
        static final String BROADCAST_ERROR =
                ACTION_PREFIX + "broadcast." + "ERROR";

        /**
         * The filename extra is input for load and save, the save target of an expand, and output
         * on loaded, not-loaded, saved and error broadcasts.
         */
        static final String EXTRA_FILENAME =
                EXTRA_PREFIX + "extra." + "FILENAME";
        static final String EXTRA_PLAYLIST_ID =
                EXTRA_PREFIX + "extra." + "PLAYLIST_ID";
        static final String EXTRA_MAX_AGE_MILLISECS =
                EXTRA_PREFIX + "extra." + "MAX_AGE_MILLISECS";
        /**
         * Resource ids of the string arrays read by ACTION_EXPAND; each defaults to 0 when the
         * intent lacks it.
         */
        static final String EXTRA_FILES_RES_ID =
                EXTRA_PREFIX + "extra." + "FILES_RES_ID";
        static final String EXTRA_TITLES_RES_ID =
                EXTRA_PREFIX + "extra." + "TITLES_RES_ID";
        static final String EXTRA_DESCRIPTIONS_RES_ID =
                EXTRA_PREFIX + "extra." + "DESCRIPTIONS_RES_ID";
        static final String EXTRA_TRACK_TYPES_RES_ID =
                EXTRA_PREFIX + "extra." + "TRACK_TYPES_RES_ID";
        static final String EXTRA_SAVE_AFTER_EXPANDING =
                EXTRA_PREFIX + "extra." + "SAVE_AFTER_EXPANDING";
        static final String EXTRA_STATUS =
                EXTRA_PREFIX + "extra." + "STATUS";

        /**
         * Assigned in onCreate, so it is set before any command is handled.
         */
        private LocalBroadcastManager broadcastManager;
        /**
         * Set on the main thread by a cancel request and read on the worker thread, hence
         * volatile; nothing resets it, so it stays set for the rest of this service instance.
         */
        private volatile boolean cancelled;
        /**
         * Static so the playlist outlives the instance that produced it: a later ACTION_EXPAND or
         * ACTION_SAVE, possibly in a new instance, reads it, and other classes reach it through
         * getLoadedPlaylist and setLoadedPlaylist.
         */
        private static Playlist loadedPlaylist;
        /**
         * Current expander and loader, replaced on each expand, load or save, so a cancel from the
         * main thread or onDestroy reaches whichever one is in use.
         */
        private volatile Playlist.PlaylistExpander expander;
        private volatile Playlist.PlaylistLoader storage;
        /**
         * Mirror of the persisted status, used to fill EXTRA_STATUS and checked by onDestroy;
         * stays UNKNOWN until the first setStatus.
         */
        private volatile PlaylistStatus status =
                PlaylistStatus.UNKNOWN;

        /**
         * Builds an explicit intent for this service. A max age of 0 turns the staleness check in
         * loadPlaylist off, so any successfully read file is accepted however old.
         */
        static Intent createLoadIntent(Context context,
                                       String filename) {
                Intent intent =
                new Intent(ACTION_LOAD, null, context, Radio109400_PlaylistManager.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                                0L);
                return intent;
        }

        public Radio109400_PlaylistManager() {
                super("Radio109400_PlaylistManager");
        }

        @Override
        public void onCreate() {
                super.onCreate();
                // Local broadcasts stay inside this app's process.
                broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public int onStartCommand(Intent intent,
                                  int flags,
                                  int startId) {
                // Look at the intent immediately and process the cancel call ASAP,
                // without waiting to get more requests queued.
                if (intent != null) {
                        String action =
                            intent.getAction();
                        if (ACTION_CANCEL.equals(action)) {
                                // These writes happen on the main thread, so the worker thread
                                // sees them while a load or expand is still in progress.
                                cancelled = true;
                                if (storage != null) {
                                        storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                                }
                                if (expander != null) {
                                        expander.cancel();
                                }
                                // Stops the service without waiting for queued work; onDestroy
                                // then cancels whatever loader or expander is still pending or
                                // running.
                                stopSelf();
                        }
                }
                // The cancel intent is passed on as well, so it is queued and later reaches
                // onHandleIntent, which ignores it.
                return super.onStartCommand(intent,
                                            flags,
                                            startId);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
                // Runs on the IntentService worker thread, one intent at a time, so load, expand
                // and save never overlap within one instance.
                if (intent != null) {
                        final String action =
                                intent.getAction();
                        if (ACTION_LOAD.equals(action)) {
                                // LOADING is persisted first so isLoading reports true while the
                                // file is read.
                                setStatus(PlaylistStatus.LOADING);

                                String filename =
                                        intent.getStringExtra(EXTRA_FILENAME);
                                // Without the extra the limit is 86400000 ms, one day;
                                // createLoadIntent always supplies 0, which disables the limit.
                                long maxAgeMilliSecs =
                                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                            86400000);

                                // A missing or empty name fails at once with ERROR_LOADING; with a
                                // null name the error broadcast carries no filename extra.
                                if (filename == null || "".equals(filename)) {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename,
                                                       null);
                                        return;
                                }

                                final Playlist playlist =
                                        loadPlaylist(filename,
                                                     maxAgeMilliSecs);
                                // Cancellation is checked after the load returns and wins over its
                                // result: even a loaded playlist is dropped and loadedPlaylist
                                // keeps its old value. Because the flag is never cleared, once set
                                // it turns every later load in this instance into
                                // CANCELLED_LOADING.
                                if (cancelled ||
                                            (storage != null && storage.isCancelled()) ||
                                            (expander != null && expander.isCancelled())) {
                                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                                        broadcastError(filename,
                                                       null);
                                }
                                else if (playlist == null) {
                                        // Without a cancel, a null playlist leaves the reason in
                                        // the status set by loadPlaylist, such as NOT_FOUND, STALE
                                        // or ERROR_LOADING, which is passed in EXTRA_STATUS.
                                        Intent broadcast =
                                                new Intent();
                                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcast.putExtra(EXTRA_STATUS,
                                                           status.name());
                                        broadcast.putExtra(EXTRA_FILENAME,
                                                           filename);
                                        broadcastManager.sendBroadcast(broadcast);
                                }
                                else if (playlist != null) {
                                        Intent broadcast =
                                                new Intent();
                                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The new playlist replaces the static one before the
                                        // broadcast goes out, so receivers calling
                                        // getLoadedPlaylist see it; only its id travels in the
                                        // intent.
                                        loadedPlaylist = playlist;
                                        broadcast.putExtra(EXTRA_FILENAME,
                                                           filename);
                                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                                           playlist.id);
                                        broadcastManager.sendBroadcast(broadcast);
                                }
                        }
                        else if (ACTION_EXPAND.equals(action)) {
                                setStatus(PlaylistStatus.EXPANDING);

                                // Expansion works on whatever the last load, expand or
                                // setLoadedPlaylist left here; with nothing there it fails with
                                // ERROR_EXPANDING and an error broadcast with no filename or id.
                                Playlist inputPlaylist =
                                        loadedPlaylist;
                                if (inputPlaylist == null) {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null,
                                                       null);
                                }
                                else {
                                        String sourcePlaylistId =
                                                inputPlaylist.id;
                                        int filesResId =
                                                intent.getIntExtra(EXTRA_FILES_RES_ID,
                                                                   0);
                                        int titlesResId =
                                                intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                                                   0);
                                        int descriptionsResId =
                                                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                                   0);
                                        int trackTypesResId =
                                                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                                   0);
                                        // saveAfterExpanding is true only when the save flag is
                                        // set and the filename is not the empty string; a missing
                                        // filename still passes this test, and savePlaylist then
                                        // reports ERROR_SAVING.
                                        String saveFilename =
                                                intent.getStringExtra(EXTRA_FILENAME);
                                        boolean saveAfterExpanding =
                                                !"".equals(saveFilename) &&
                                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                               false);

                                        Playlist playlist =
                                                null;
                                        // A cancel that arrived before this point stops the work
                                        // before any resources are read, naming the source
                                        // playlist in the error.
                                        if (cancelled) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null,
                                                               inputPlaylist.id);
                                                return;
                                        }
                                        else if (inputPlaylist != null) {
                                                Resources resources =
                                                        getResources();
                                                if (resources != null) {
                                                        // Stored in the field before expanding so
                                                        // onStartCommand and onDestroy can cancel it
                                                        // mid-run. It starts with the source id and name and
                                                        // is given the source description, author, category
                                                        // and image, so the expanded playlist keeps that
                                                        // metadata.
                                                        expander =
                                                                new Playlist.PlaylistExpander(inputPlaylist.id,
                                                                                              inputPlaylist.name);
                                                        if (expander != null) {
                                                                String[] filesArray =
                                                                        resources.getStringArray(filesResId);
                                                                String[] titlesArray =
                                                                        resources.getStringArray(titlesResId);
                                                                String[] descriptionsArray =
                                                                        resources.getStringArray(descriptionsResId);
                                                                String[] trackTypesArray =
                                                                        resources.getStringArray(trackTypesResId);
                                                                expander.description =
                                                                        inputPlaylist.description;
                                                                expander.author =
                                                                        inputPlaylist.author;
                                                                expander.category =
                                                                        inputPlaylist.category;
                                                                expander.image =
                                                                        inputPlaylist.image;
                                                                // The four arrays are passed in a fixed order:
                                                                // files, titles, descriptions, track types.
                                                                playlist =
                                                                        expander.expand(filesArray,
                                                                                        titlesArray,
                                                                                        descriptionsArray,
                                                                                        trackTypesArray).build();
                                                        }
                                                }
                                        }
                                        // A cancel during the expand takes precedence, and any
                                        // playlist it built is discarded.
                                        if (expander != null && expander.isCancelled()) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null,
                                                               sourcePlaylistId);
                                        }
                                        else if (playlist == null) {
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                broadcastError(null,
                                                               sourcePlaylistId);
                                        }
                                        else {
                                                setStatus(PlaylistStatus.EXPANDED);
                                                // AudioService is told with the source playlist,
                                                // before loadedPlaylist is replaced below.
                                                AudioService.onPlaylistExpanded(inputPlaylist);

                                                if (playlist != null) {
                                                        Intent broadcast =
                                                                new Intent();
                                                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                                        loadedPlaylist = playlist;
                                                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                                                           playlist.id);
                                                        broadcastManager.sendBroadcast(broadcast);
                                                }

                                                // Saving runs after the expanded broadcast in the
                                                // same worker call, so status moves from EXPANDED to
                                                // SAVING, then to SAVED or ERROR_SAVING.
                                                if (saveAfterExpanding) {
                                                        savePlaylist(playlist,
                                                                     saveFilename);
                                                }
                                        }
                                }
                        }
                        else if (ACTION_SAVE.equals(action)) {
                                // Saves whatever loadedPlaylist holds now; if it is null or the
                                // filename is missing, savePlaylist reports ERROR_SAVING.
                                setStatus(PlaylistStatus.SAVING);
                                savePlaylist(loadedPlaylist,
                                             intent.getStringExtra(EXTRA_FILENAME));
                        }
                        else if (ACTION_CANCEL.equals(action)) {
                                // cancelling is handled in onStartCommand
                        }
                }
        }

        @Override
        public void onDestroy() {
                // While the status is SAVING the loader is left alone, so a destroy does not mark
                // a save as cancelled; in any other status a pending or running loader is marked
                // cancelled. A running or pending expander is cancelled either way.
                if (status != PlaylistStatus.SAVING && storage != null &&
                            (storage.isPending() || storage.isRunning())) {
                        storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null && (expander.isRunning() || expander.isPending())) {
                        expander.cancel();
                }
                super.onDestroy();
        }

        static Playlist getLoadedPlaylist() {
                return loadedPlaylist;
        }

        /**
         * Lets other components supply the playlist that a following ACTION_EXPAND or ACTION_SAVE
         * will use.
         */
        static void setLoadedPlaylist(Playlist value) {
                loadedPlaylist =
                        value;
        }

        /**
         * Reads the persisted status, so it answers even when no service instance is alive; the
         * last written value stays until the next setStatus.
         */
        static boolean isExpanding(ContextWrapper contextWrapper) {
                PlaylistStatus status =
                        readStatus(contextWrapper);
                return status == PlaylistStatus.EXPANDING;
        }

        /**
         * Expansion counts as loading, so this is true for both LOADING and EXPANDING.
         */
        static boolean isLoading(ContextWrapper contextWrapper) {
                PlaylistStatus status =
                        readStatus(contextWrapper);
                return status == PlaylistStatus.LOADING ||
                               status == PlaylistStatus.EXPANDING;
        }

        /**
         * EXPANDING counts here too, as an expand can go on to save.
         */
        static boolean isSaving(ContextWrapper contextWrapper) {
                PlaylistStatus status =
                        readStatus(contextWrapper);
                return status == PlaylistStatus.SAVING ||
                               status == PlaylistStatus.EXPANDING;
        }

        /**
         * Returns the playlist only when the file was read, not cancelled, not failed and fresh
         * enough; every other outcome returns null and leaves the reason in status.
         */
        private Playlist loadPlaylist(String filename,
                                      long maxAgeMilliSecs) {
                Playlist playlist =
                        null;

                storage =
                        new Playlist.PlaylistLoader();
                if (storage != null) {
                        try {
                                // The clock is read before the load, so the time spent reading is
                                // not added to the age.
                                long nowMilliSecs =
                                        System.currentTimeMillis();
                                storage.load(this,
                                             filename);
                                if (storage.hasFailed())
                                    setStatus(PlaylistStatus.ERROR_LOADING);
                                if (!storage.isCancelled() && !storage.hasFailed()) {
                                        // Example: with maxAgeMilliSecs 86400000 and a file
                                        // stamped 90000000 ms before nowMilliSecs, the age exceeds
                                        // the limit, giving STALE and null. A timestamp later than
                                        // now gives a negative age, also STALE. With a limit of 0
                                        // both checks are skipped.
                                        long ageMilliSecs =
                                                nowMilliSecs - storage.timestamp;
                                        if (maxAgeMilliSecs > 0 &&
                                                    (ageMilliSecs < 0 ||
                                                    ageMilliSecs > maxAgeMilliSecs)) {
                                                setStatus(PlaylistStatus.STALE);
                                        }
                                        else {
                                                playlist =
                                                        storage.getPlaylist(this);
                                                setStatus(PlaylistStatus.FRESH);
                                                // AudioService is notified here, before
                                                // onHandleIntent decides whether a cancel discards
                                                // the result.
                                                AudioService.onPlaylistLoaded(playlist);
                                        }
                                }
                        }
                        catch (FileNotFoundException ex) {
                                setStatus(PlaylistStatus.NOT_FOUND);
                        }
                        catch (IOException ex) {
                                ex.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }

                return playlist;
        }

        /**
         * Checks its input, writes through a loader built around the playlist, and broadcasts
         * either BROADCAST_PLAYLIST_SAVED or BROADCAST_ERROR.
         */
        private void savePlaylist(Playlist playlist,
                                 String filename) {
                if (playlist == null || filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename,
                                       null);
                }
                else {
                        setStatus(PlaylistStatus.SAVING);

                        // Replacing storage makes the save loader the one that a cancel request or
                        // onDestroy would see.
                        storage =
                                new Playlist.PlaylistLoader(playlist);
                        if (storage != null) {
                                try {
                                        storage.save(this,
                                                     filename);
                                        setStatus(PlaylistStatus.SAVED);

                                        Intent broadcast =
                                                new Intent();
                                        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcast.putExtra(EXTRA_FILENAME,
                                                           filename);
                                        broadcastManager.sendBroadcast(broadcast);
                                }
                                catch (IOException ex) {
                                        ex.printStackTrace();
                                        setStatus(PlaylistStatus.ERROR_SAVING);
                                        broadcastError(filename,
                                                       null);
                                }
                        }
                }
        }

        /**
         * Defaults to UNKNOWN when the key was never written. The stored text is turned back with
         * valueOf, so it has to be a PlaylistStatus name, which is what setStatus writes.
         */
        static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
                PlaylistStatus status =
                        PlaylistStatus.UNKNOWN;

                SharedPreferences sharedPreferences =
                        contextWrapper.getSharedPreferences(PREFS_NAME,
                                                            Context.MODE_PRIVATE);
                if (sharedPreferences != null && sharedPreferences.contains(PREFS_KEY_STATUS)) {
                        status =
                                PlaylistStatus.valueOf(sharedPreferences.
                                        getString(PREFS_KEY_STATUS,
                                                  PlaylistStatus.UNKNOWN.name()));
                }

                return status;
        }

        /**
         * Updates the field and the preferences together; commit writes synchronously, so a
         * readStatus right after returns the new value.
         */
        private void setStatus(PlaylistStatus value) {
                status =
                        value;

                SharedPreferences sharedPreferences =
                        getSharedPreferences(PREFS_NAME,
                                             Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                        SharedPreferences.Editor sharedPreferencesEditor =
                                sharedPreferences.edit();
                        if (sharedPreferencesEditor != null) {
                                sharedPreferencesEditor.putString(PREFS_KEY_STATUS,
                                                                  status.name());
                                sharedPreferencesEditor.commit();
                        }
                }
        }

        /**
         * EXTRA_STATUS holds the status set just before, such as CANCELLED_LOADING or
         * ERROR_SAVING, which lets receivers tell error kinds apart; filename and id are added
         * only when non-null.
         */
        private void broadcastError(String filename,
                                    String sourcePlaylistId) {
                Intent broadcast =
                        new Intent();
                broadcast.setAction(BROADCAST_ERROR);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS,
                                   status.name());
                if (filename != null) {
                        broadcast.putExtra(EXTRA_FILENAME,
                                           filename);
                }
                if (sourcePlaylistId != null) {
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                           sourcePlaylistId);
                }
                broadcastManager.sendBroadcast(broadcast);
        }

        /**
         * Public accessor so code outside the package can match this service's action and
         * broadcast strings.
         */
        public static String getActionPrefix() {
                return ACTION_PREFIX;
        }
}
