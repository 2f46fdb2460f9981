/*
 * Keeps a map from audio source URIs to local cached files for the selected playlist cache file,
 * and drives background helper services that load, save, update and download those entries by
 * exchanging local broadcasts. Callers reach it through start intents handled in onStartCommand,
 * or bind to it and use the PlaylistLoader methods. Each request starts a helper service, and its
 * result broadcast returns to one of four inner receivers registered in onCreate. Status changes
 * in the current map stamp lastChangeTime and are rebroadcast, and finished saves stamp
 * lastSaveTime; comparing the two decides whether a save is due. A static name-to-map registry
 * lets helper services and later switches share map instances, while an active-download count
 * keeps the service in the foreground until it falls to zero.
 */
package com.fenvanix.mississippiusa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The PlaylistLoader methods all delegate to currentMap. When currentMap is null they do nothing
 * or return an empty default (CacheItem.empty(), false or ""). In the shown code currentMap
 * becomes null only in onDestroy.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Reports the outcome of deletions the map performs. Success becomes a DELETED broadcast, and
     * failure becomes an ERROR broadcast whose message is formatted with the path. New maps get
     * this listener through the constructor, and maps taken from the registry have it attached
     * again in switchToCache and in the loader receiver.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String sourceUri, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(sourceUri, path);
            }
            else {
                AudioCacheService.this.broadcastErrorMessage(sourceUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Every status change in the attached map passes through here. The time is stored as
     * lastChangeTime, which hasUnsavedChanges compares against lastSaveTime, so any status change
     * after the last save start makes the map count as unsaved. The change is then rebroadcast as
     * STATUS_CHANGE and forwarded to the optional listener field when it is set.
     */
    private PlaylistLoader.Listener itemListener = new PlaylistLoader.Listener() {
        @Override
        public final void onStatusChanged(String sourceUri, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(sourceUri, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(sourceUri, status);
            }
        }
    };
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Field initialisers run top to bottom, so mapListener, declared above, is already set when
     * this map is built; moving this line above it would give the map a null listener. The
     * itemListener is attached only later, in onCreate.
     */
    AudioCacheMap currentMap = new AudioCacheMap(this.mapListener);
    /**
     * Empty means no cache file is selected yet. selectCache treats that case as a first selection
     * and merges the entries gathered so far into the chosen file's map.
     */
    private String currentFileName = "";
    private PlaylistLoader.Listener listener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Holds URIs whose download was started here or was reported as DOWNLOADING. It is created
     * lazily and set back to null whenever it empties, so isPendingDownload treats null and empty
     * alike.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download call for a URI not already pending, and lowered by
     * releaseDownloadSlot or by a result receiver. On reaching zero it is clamped to zero and the
     * foreground notification is removed; the receivers also save the map first.
     */
    private int activeDownloads;
    private long lastChangeTime;
    /**
     * Set to saveStartTime, not to the time SAVED arrives. Example: a save starts at 1000, a
     * status changes at 1500 and SAVED arrives at 2000; lastSaveTime becomes 1000, which is still
     * below 1500, so the change still counts as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Name of the save in progress, or empty. startSaving drops a second request for the same name
     * while it is set, and each saver outcome for that name clears it.
     */
    private String savingFileName;
    /**
     * Name of the tracked load in progress, or empty. startLoader ignores a second request for the
     * same name, and the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
     * for a non-merge load.
     */
    private String loadingFileName;
    /**
     * Name of a cache file whose load waits for the running save to end. Each saver outcome starts
     * its loader and clears it, and startLoader or a LOADED for that name also clears it.
     */
    private String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it outlives a single service instance and helper services can look maps up by
     * file name. It is a ConcurrentHashMap, which tolerates reads and writes from several threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores a map under a file name, or removes the name when map is null. Null or empty names
     * are ignored, so nothing is ever stored under an empty key.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * is unknown. switchToCache reads that null as meaning the file has not been loaded into a map
     * yet.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager)this.getSystemService("notification");
        // Notification channels exist only from API 26. The channel id "audio_cache" must match
        // the id getNotificationBuilder passes, or downloads on those versions would post to a
        // channel that does not exist.
        if (Build.VERSION.SDK_INT >= 26) {
            // Importance 2 is NotificationManager.IMPORTANCE_LOW, so progress updates make no
            // sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), 2);
            // -1 is Notification.VISIBILITY_SECRET, which hides the notification on the lock
            // screen.
            channel.setLockscreenVisibility(-1);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // currentMap already exists from its field initialiser. It is replaced here only if it is
        // null or the shared EMPTY instance, so the service never attaches its listeners to that
        // shared map.
        if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY) {
            this.currentMap = new AudioCacheMap(this.mapListener);
        }
        // The constructor takes only the delete listener, so the status listener has to be
        // attached separately here and after every map switch.
        this.currentMap.itemListener = this.itemListener;
        // Each receiver is created and registered once per instance, and the null guard prevents a
        // double registration. onDestroy unregisters them in the same pairs.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenvanix.mississippiusa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenvanix.mississippiusa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenvanix.mississippiusa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenvanix.mississippiusa.FileDownloader.broadcast.ERROR");
            // An intent that carries a category matches only filters listing every one of its
            // categories. The helper broadcasts may add DEFAULT, so without this line such
            // broadcasts would not arrive.
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenvanix.mississippiusa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenvanix.mississippiusa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starts the duplicate-save guard in startSaving from an empty name.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenvanix.mississippiusa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenvanix.mississippiusa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenvanix.mississippiusa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenvanix.mississippiusa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenvanix.mississippiusa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no helper result can reach this instance while it is
        // being torn down.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the name here keeps an earlier save of the same file from blocking the
            // saveIfChanged call below.
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run while currentMap is still set. startSaving registers the map in the static
        // registry and starts the saver service, so the save can finish after this instance is
        // gone.
        this.saveIfChanged();
        // The map stays reachable through the static registry. Removing both listeners stops it
        // from calling back into a destroyed service.
        if (this.currentMap != null) {
            this.currentMap.itemListener = null;
            this.currentMap.mapListener = null;
        }
        this.currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * START adds nothing beyond bringing the service up, and SET_ITEM is accepted but ignored.
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it unless a new intent arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.fenvanix.mississippiusa.AudioCache.action.START")) {
            if (action.equals("com.fenvanix.mississippiusa.AudioCache.action.SAVE_CACHE")) {
                String saveName = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FILENAME");
                // With no file name in the intent, the current cache file is saved. If both are
                // empty, startSaving ignores the request.
                if ((saveName == null || saveName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    saveName = this.currentFileName;
                }
                // With ONLY_IF_CHANGED true, the save runs only when a status changed after the
                // last save started; when the flag is absent, the save always runs.
                boolean saveOnlyIfChanged = intent.getBooleanExtra("com.fenvanix.mississippiusa.extra.ONLY_IF_CHANGED", false);
                if (!saveOnlyIfChanged || this.hasUnsavedChanges()) {
                    this.saveCache(saveName);
                }
            }
            else if (action.equals("com.fenvanix.mississippiusa.AudioCache.action.LOAD_CACHE")) {
                // LOAD_CACHE only starts the loader and does not switch maps. The loader receiver
                // applies the result only if the name still equals currentFileName.
                String saveName = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FILENAME");
                if ((saveName == null || saveName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    saveName = this.currentFileName;
                }
                this.startLoader(saveName);
            }
            else if (!action.equals("com.fenvanix.mississippiusa.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD")) {
                    String sourceUri = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.fenvanix.mississippiusa.extra.OVERWRITE", false);
                    boolean autoPlay = intent.getBooleanExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                    // The PendingIntent is passed on to the downloader and is sent by a receiver
                    // once the file is stored.
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT");
                    this.download(sourceUri, overwrite, autoPlay, autoPlayIntent);
                }
                else if (action.equals("com.fenvanix.mississippiusa.AudioCache.action.DELETE")) {
                    String sourceUri = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FROM_URI");
                    this.deleteItem(sourceUri);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, for clients that
        // bind again later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance, through which clients call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public final void setItemReady(String sourceUri, boolean ready) {
        if (this.currentMap != null) {
            this.currentMap.setReady(sourceUri, ready);
        }
    }

    @Override
    public final void setItemStatus(String sourceUri, CacheItem.CacheState status) {
        if (this.currentMap != null) {
            this.currentMap.setStatus(sourceUri, status);
        }
    }

    @Override
    public final CacheItem getItem(String sourceUri) {
        if (this.currentMap != null) {
            return this.currentMap.getItem(sourceUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String sourceUri) {
        if (this.currentMap != null) {
            return this.currentMap.contains(sourceUri);
        }
        return false;
    }

    @Override
    public final boolean isItemDownloaded(String sourceUri) {
        if (this.currentMap != null) {
            return this.currentMap.isDownloaded(sourceUri);
        }
        return false;
    }

    @Override
    public final String getItemPath(String sourceUri) {
        if (this.currentMap != null) {
            return this.currentMap.getPath(sourceUri);
        }
        return "";
    }

    @Override
    public final void setProgress2(String sourceUri, int progress) {
        if (this.currentMap != null) {
            this.currentMap.setProgress(sourceUri, progress);
        }
    }

    /**
     * Same path as the DOWNLOAD action, but it never forces a fresh download and never autoplays.
     */
    @Override
    public final boolean queueDownload(String sourceUri) {
        return this.download(sourceUri, false, false, null);
    }

    /**
     * Acts only on entries that are QUEUED or DOWNLOADING. The cancel request goes to
     * FileDownloader, and the service updates its state when the CANCELLED broadcast returns
     * through FileDownloaderReceiver, not here.
     */
    @Override
    public final void cancelDownload(String sourceUri) {
        if (this.currentMap != null && sourceUri != null && sourceUri.length() > 0) {
            CacheItem.CacheState status = this.currentMap.getStatus(sourceUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.fenvanix.mississippiusa.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", sourceUri);
                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.TIMESTAMP", System.currentTimeMillis());
                // The cancel is tagged with the current cache file name, in the same way download
                // requests are tagged.
                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(downloadIntent);
            }
        }
    }

    // Remembers that a cache file was merged and deleted, so it is not loaded again.
    private static void markNotFound(Context context, String saveName) {
        if (saveName != null && saveName.length() > 0) {
            SharedPreferences p = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor edit = p.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + saveName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes under "notfound_" plus the name; a missing key reads as
     * false. loadAndMerge uses the flag to skip files that were already merged.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences p = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (p != null) {
                return p.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Only the file name travels in the intent; the map is placed in the static registry under
     * that name just before, where getCacheMap can find it. A request for a name already being
     * saved is dropped even if the map changed since, and because lastSaveTime later takes
     * saveStartTime, that change still counts as unsaved. Saving a different name while one runs
     * replaces savingFileName, so only the newer save's outcome is recognised.
     */
    private void startSaving(String saveName, AudioCacheMap map) {
        if (saveName != null && saveName.length() > 0 && map != null && !saveName.equals(this.savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(saveName, map);
            saverIntent.putExtra("com.fenvanix.mississippiusa.extra.FILENAME", saveName);
            this.savingFileName = saveName;
            this.saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * If nothing is registered under loadName, a fresh map becomes current at once, taking the
     * last map's entries when merging, and is registered under that name, and the file is loaded
     * in the background. Status changes made
     * meanwhile land in that map. When LOADED arrives, switchToCache runs again with merging. If
     * the loader registered a different map under the name by then, the interim entries are merged
     * into it.
     */
    private void switchToCache(String loadName, boolean mergeLastMap) {
        AudioCacheMap cacheMap = getCacheMap(loadName);
        if (cacheMap == null) {
            AudioCacheMap lastMap = this.currentMap;
            this.currentMap = new AudioCacheMap(this.mapListener);
            this.currentMap.itemListener = this.itemListener;
            if (mergeLastMap && lastMap != null) {
                this.currentMap.mergeFrom(lastMap);
            }
            // Registering before the loader starts means a second switch to the same name finds
            // this map and reuses it instead of creating another.
            putCacheMap(loadName, this.currentMap);
            // startLoader ignores the call if this name is already being loaded, so repeated
            // switches start at most one load at a time.
            this.startLoader(loadName);
        }
        else {
            // A map from the registry may have had its listeners removed in onDestroy, so both are
            // attached again before it becomes current.
            cacheMap.mapListener = this.mapListener;
            cacheMap.itemListener = this.itemListener;
            // Example: the LOADED handler calls this with merging on. If the loader stored a new
            // map M2 under the name in place of the interim map M1, then M2 != currentMap, M1's
            // entries are merged into M2, and M2 becomes current. If the loader filled M1 itself,
            // the two are the same and nothing is merged.
            if (mergeLastMap && this.currentMap != null && cacheMap != this.currentMap) {
                cacheMap.mergeFrom(this.currentMap);
            }
            this.currentMap = cacheMap;
        }
        // Set in both branches after the map changes; the loader and downloader receivers compare
        // incoming file names against it.
        this.currentFileName = loadName;
    }

    private boolean hasUnsavedChanges() {
        // Both times start at zero, so a fresh instance has no unsaved changes until a status
        // changes.
        return (this.lastChangeTime > this.lastSaveTime);
    }

    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaving(this.currentFileName, this.currentMap);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, and the later setContentText and setProgress calls change this
        // same builder, so each notification carries whatever was set last.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Always saves the current map, under whatever name the caller passes.
     */
    private void saveCache(String saveName) {
        this.startSaving(saveName, this.currentMap);
    }

    /**
     * Starts AudioCacheLoader without the merge flag. The file name is both the loader's input and
     * the key the receiver uses to recognise the result, and it is recorded in loadingFileName
     * until a result arrives.
     */
    final void startLoader(String loadName) {
        if (loadName != null && loadName.length() > 0 && !loadName.equals(this.loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.fenvanix.mississippiusa.extra.FILENAME", loadName);
            this.loadingFileName = loadName;
            this.startService(loaderIntent);
            // A waiting load for this name is now running, so the saver receiver must not start it
            // a second time.
            if (loadName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    private void addPendingDownload(String sourceUri) {
        if (this.pendingDownloads == null) {
            // ArraySet ignores duplicates, so a URI added by download and again by the DOWNLOADING
            // broadcast is held once and one removal clears it.
            this.pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        this.pendingDownloads.add(sourceUri);
    }

    final boolean isPendingDownload(String sourceUri) {
        // False for a null URI or while no download is pending.
        return this.pendingDownloads != null && sourceUri != null && this.pendingDownloads.contains(sourceUri);
    }

    /**
     * Returns true once all preconditions hold (map present, URI non-empty, network connected,
     * item marked downloaded), even if the path is empty or the deletion later fails. An existing
     * file is deleted in the background by FileDeleteTask; its callback marks the item not ready
     * with status READY and broadcasts DELETED, or broadcasts an error. If the file is already
     * gone, the item is reset at once and nothing is broadcast.
     */
    public final boolean deleteItem(final String sourceUri) {
        boolean result = false;
        if (this.currentMap != null && sourceUri != null && sourceUri.length() > 0 && NetworkState.isConnected() && this.currentMap.isDownloaded(sourceUri)) {
            final String path = this.currentMap.getPath(sourceUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onResult(boolean succeeded) {
                            if (succeeded) {
                                AudioCacheService.this.currentMap.setReady(sourceUri, false);
                                AudioCacheService.this.currentMap.setStatus(sourceUri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(sourceUri, path);
                            }
                            else {
                                AudioCacheService.this.broadcastErrorMessage(sourceUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }
                else {
                    this.currentMap.setReady(sourceUri, false);
                    this.currentMap.setStatus(sourceUri, CacheItem.CacheState.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * A URI already pending returns true and does nothing else. Every other call enters the
     * foreground and counts one active download before the inputs are checked. The count is
     * lowered by result broadcasts, or at once when no download is started, and the foreground
     * is left when it reaches zero.
     */
    public final boolean download(final String sourceUri, boolean overrideCache, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean success = false;
        // A second request for a URI already in flight is not counted again, so one download
        // lowers the count only once.
        if (this.isPendingDownload(sourceUri)) {
            success = true;
        }
        else {
            Notification notification = this.getNotificationBuilder()
                    .setContentText("")
                    .build();
            ++this.activeDownloads;
            // This id is also the one PROGRESS updates post under, so the progress notifications
            // replace this foreground notification instead of adding new ones.
            this.startForeground(R.id.audio_download_notification, notification);
            if (this.currentMap != null && sourceUri != null && sourceUri.length() > 0) {
                // overrideCache only decides whether this shortcut is skipped. If the item is
                // marked downloaded but its file is missing, the code falls through and downloads
                // again.
                if (!overrideCache && this.currentMap.isDownloaded(sourceUri)) {
                    String itemPath = this.currentMap.getPath(sourceUri);
                    File file = new File(itemPath);
                    if (file.exists()) {
                        this.currentMap.setStatus(sourceUri, CacheItem.CacheState.READY);
                        Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.fenvanix.mississippiusa.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory("android.intent.category.DEFAULT");
                        cachedIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", sourceUri);
                        cachedIntent.putExtra("com.fenvanix.mississippiusa.extra.TO_PATH", itemPath);
                        this.localBroadcastManager.sendBroadcast(cachedIntent);
                        // No download starts on this path, so the slot taken above is returned at
                        // once; a request served from cache leaves the foreground right away if it
                        // was the only one.
                        this.releaseDownloadSlot();
                        return true;
                    }
                }
                // When offline, success stays false and the slot is released below. The item
                // status stays unchanged and nothing is broadcast.
                if (NetworkState.isConnected()) {
                    this.currentMap.setStatus(sourceUri, CacheItem.CacheState.QUEUED);
                    // The cache directory may not exist yet, and mkdirs creates any missing parent
                    // directories; its result is not checked.
                    File dir = new File(this.currentMap.getDirectory());
                    dir.mkdirs();
                    // The new path is stored in the map before the request is built, so the path
                    // read back on the next lines and the later DOWNLOADED handling refer to the
                    // same file.
                    String itemPath = this.currentMap.createPath(sourceUri);
                    this.currentMap.setPath(sourceUri, itemPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", sourceUri);
                    downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.TO_PATH", this.currentMap.getPath(sourceUri));
                    // Only audio content is requested. text/html is also listed as unacceptable
                    // below, so a page returned in place of the audio file is not kept as audio.
                    downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", autoPlay);
                    downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The downloader always receives OVERWRITE false, whatever value the caller
                    // passed as overrideCache.
                    downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.fenvanix.mississippiusa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(downloadIntent);
                    // Marked pending only after the service start, so isPendingDownload stays
                    // false for a URI whose download never started. Example: downloads A and B
                    // raise the count to 2; A's DOWNLOADED lowers it to 1; B's ERROR lowers it to
                    // 0, which saves the map and leaves the foreground.
                    this.addPendingDownload(sourceUri);
                    success = true;
                }
            }
            if (!success) {
                this.releaseDownloadSlot();
            }
        }
        return success;
    }

    /**
     * Clamped at zero, so an extra decrement cannot push the count negative. Unlike the receivers,
     * this path does not call saveIfChanged before leaving the foreground.
     */
    private void releaseDownloadSlot() {
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.stopForeground(true);
        }
    }

    /**
     * Each broadcast helper wraps one result in a local broadcast carrying the DEFAULT category,
     * so only receivers in this app whose filters list that category get it.
     */
    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.fenvanix.mississippiusa.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        loadedIntent.putExtra("com.fenvanix.mississippiusa.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.fenvanix.mississippiusa.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory("android.intent.category.DEFAULT");
        cancelledIntent.putExtra("com.fenvanix.mississippiusa.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sends an ERROR broadcast with no message and an empty FILE extra.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.fenvanix.mississippiusa.AudioCache.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.fenvanix.mississippiusa.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Despite the parameter name, every caller shown passes a source URI here, which ends up in
     * the FILE extra.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.fenvanix.mississippiusa.AudioCache.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.fenvanix.mississippiusa.extra.FILE", fileName);
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Starts the loader with MERGE_AND_DELETE for a file other than the current one, unless the
     * file was already flagged as not found. It bypasses startLoader, so loadingFileName is left
     * untouched and several merges can run alongside a normal load. The result is handled by the
     * merge branch of AudioCacheLoaderReceiver.
     */
    @Override
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            if (!isNotFound(this, fileName) && !fileName.equals(this.currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.fenvanix.mississippiusa.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.fenvanix.mississippiusa.extra.MERGE_AND_DELETE", true);
                this.startService(loaderIntent);
            }
        }
    }

    final void broadcastDownloaded(String sourceUri, String itemPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.fenvanix.mississippiusa.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory("android.intent.category.DEFAULT");
        downloadedIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", sourceUri);
        downloadedIntent.putExtra("com.fenvanix.mississippiusa.extra.TO_PATH", itemPath);
        this.localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String sourceUri, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.fenvanix.mississippiusa.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory("android.intent.category.DEFAULT");
        deletedIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", sourceUri);
        deletedIntent.putExtra("com.fenvanix.mississippiusa.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(deletedIntent);
    }

    private void broadcastStatusChange(String sourceUri, CacheItem.CacheState status) {
        Intent itemIntent = new Intent();
        itemIntent.setAction("com.fenvanix.mississippiusa.AudioCache.broadcast.STATUS_CHANGE");
        itemIntent.addCategory("android.intent.category.DEFAULT");
        // The status travels as the enum constant's name, which receivers can turn back into a
        // value with CacheItem.CacheState.valueOf.
        itemIntent.putExtra("com.fenvanix.mississippiusa.extra.STATUS", status.name());
        itemIntent.putExtra("com.fenvanix.mississippiusa.extra.FILE", sourceUri);
        this.localBroadcastManager.sendBroadcast(itemIntent);
    }

    /**
     * Selecting the current name does nothing. With no name selected yet, the current map is
     * merged into the chosen file's map, so entries gathered before the choice carry over.
     * Otherwise the current map is registered and saved under its old name before switching
     * without a merge. Example: current "a", select "b": "a" is registered and saved, then "b"
     * becomes current, reusing a registered map or starting a load into a fresh one.
     */
    @Override
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (this.currentMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    this.switchToCache(fileName, true);
                    return;
                }
                putCacheMap(this.currentFileName, this.currentMap);
                this.saveCache(this.currentFileName);
            }
            this.switchToCache(fileName, false);
        }
    }

    /**
     * Handles AudioCacheLoader outcomes. A merge result folds the current map into the loaded one
     * and deletes the loaded file; a normal result is applied only if its name is still the
     * current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.mississippiusa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fenvanix.mississippiusa.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // The current file is never merged into itself. A merge result for an
                        // unregistered name sets success false, so nothing is adopted and no
                        // LOADED is sent.
                        if (fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.mapListener = AudioCacheService.this.mapListener;
                                    cacheMap.itemListener = AudioCacheService.this.itemListener;
                                    // The current entries are merged into the loaded map, and the
                                    // loaded map then becomes current and is registered under the
                                    // current name. The merged file's entries therefore live on
                                    // under the current file name.
                                    if (cacheMap != AudioCacheService.this.currentMap && AudioCacheService.this.currentMap != null) {
                                        cacheMap.mergeFrom(AudioCacheService.this.currentMap);
                                    }
                                    AudioCacheService.this.currentMap = cacheMap;
                                    putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.currentMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background and its
                                // result is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onResult(boolean succeeded) {
                                            // do nothing
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flagged as not found and removed from the registry, so
                                // loadAndMerge skips it later and its map is reachable only as the
                                // current one.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping a change makes the merged data count as unsaved, so the
                            // next saveIfChanged writes it under the current file name.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // With merging on, status changes made to the interim map while loading
                        // are folded into the loaded map; see the switchToCache description.
                        AudioCacheService.this.switchToCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        // The merged interim entries have to be written back, so the map is marked
                        // changed.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Clearing the name lets a later request load the same file again.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            else if ("com.fenvanix.mississippiusa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FILENAME");
                // Merge loads never set loadingFileName, so their cancellations are dropped here
                // unless the name happens to match the tracked load.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.fenvanix.mississippiusa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenvanix.mississippiusa.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged, so loadAndMerge stops asking for
                // it; only a missing file for the tracked load is reported as an error.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.fenvanix.mississippiusa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenvanix.mississippiusa.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored, and the current map stays unchanged.
                if (!mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes. FileDownloaderReceiver starts the updater when a
     * download finished for a cache file other than the current one; KEY holds the source URI and
     * PATH the stored file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.mississippiusa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.fenvanix.mississippiusa.extra.KEY");
                if (sourceUri != null && sourceUri.length() > 0) {
                    String downloadPath = intent.getStringExtra("com.fenvanix.mississippiusa.extra.PATH");
                    boolean play = intent.getBooleanExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                    if (play) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            // A PendingIntent that its creator has cancelled throws
                            // CanceledException on send, and that case is ignored, so the
                            // broadcast and counting below still run.
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // If FileDownloaderReceiver already handled this URI through the current map,
                    // it removed it from pendingDownloads, so this branch only broadcasts and the
                    // count is not lowered twice.
                    if (AudioCacheService.this.isPendingDownload(sourceUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(sourceUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(sourceUri, downloadPath);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(sourceUri, downloadPath);
                    }
                }
            }
            else if ("com.fenvanix.mississippiusa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.fenvanix.mississippiusa.extra.KEY");
                if (sourceUri != null && sourceUri.length() > 0) {
                    // Cancellations and errors only release the pending entry and the count;
                    // unlike SAVED, they send no broadcast of their own.
                    if (AudioCacheService.this.isPendingDownload(sourceUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(sourceUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.fenvanix.mississippiusa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String sourceUri = intent.getStringExtra("com.fenvanix.mississippiusa.extra.KEY");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (AudioCacheService.this.isPendingDownload(sourceUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(sourceUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes, but only for the save named in savingFileName; results of
     * an earlier save replaced by a newer one are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.mississippiusa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Only SAVED advances lastSaveTime. CANCELLED and ERROR leave it unchanged, so
                    // the changes stay unsaved and a later saveIfChanged tries again.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.fenvanix.mississippiusa.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.fenvanix.mississippiusa.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    // Once any save outcome arrives, a load that was waiting for the save is
                    // started.
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
            else if ("com.fenvanix.mississippiusa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
            else if ("com.fenvanix.mississippiusa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast applies to the current map when its
     * AUDIO_CACHE_FILENAME equals the current file name, or when the current map already has an
     * entry for the URI; others are ignored, except that a finished download for another file is
     * forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.fenvanix.mississippiusa.extra.AUDIO_CACHE_FILENAME");
            boolean isActivePlaylistFile = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);
            String sourceUri;
            if ("com.fenvanix.mississippiusa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                sourceUri = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FROM_URI");
                // Downloads started outside download(), for instance by another component, are
                // recorded as pending here, so their result still lowers the count.
                if (sourceUri != null && sourceUri.length() > 0 && (isActivePlaylistFile || AudioCacheService.this.currentMap.contains(sourceUri))) {
                    String downloadPath = intent.getStringExtra("com.fenvanix.mississippiusa.extra.TO_PATH");
                    AudioCacheService.this.currentMap.setStatus(sourceUri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(sourceUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.fenvanix.mississippiusa.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", sourceUri);
                    downloadingIntent.putExtra("com.fenvanix.mississippiusa.extra.TO_PATH", downloadPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.fenvanix.mississippiusa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                sourceUri = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FROM_URI");
                // Without a URI, neither the current map nor the forwarding to the updater has
                // anything to work with.
                if (sourceUri == null || sourceUri.length() <= 0) {
                    return;
                }
                if (isActivePlaylistFile || AudioCacheService.this.currentMap.contains(sourceUri)) {
                    String downloadPath = intent.getStringExtra("com.fenvanix.mississippiusa.extra.TO_PATH");
                    // The ready flag is set before the status, so listeners woken by the
                    // DOWNLOADED status already see the item as ready.
                    AudioCacheService.this.currentMap.setReady(sourceUri, true);
                    AudioCacheService.this.currentMap.setStatus(sourceUri, CacheItem.CacheState.DOWNLOADED);
                    boolean play = intent.getBooleanExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                    if (play) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // Evaluated before the entry is removed below. For the current file the count
                    // is lowered even without a pending entry, and the clamp at zero keeps it from
                    // going negative.
                    boolean isPending = isActivePlaylistFile || AudioCacheService.this.isPendingDownload(sourceUri);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(sourceUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(sourceUri, downloadPath);
                    if (isPending) {
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // Runs even when the current map also held the URI, so the other cache file's data
                // records the download too. The updater receives every original extra plus the
                // file name, KEY and PATH, and its result comes back through
                // AudioCacheUpdaterReceiver.
                if (!isActivePlaylistFile) {
                    String path = intent.getStringExtra("com.fenvanix.mississippiusa.extra.TO_PATH");
                    if (fileName != null && fileName.length() > 0 && sourceUri != null && sourceUri.length() > 0 && path != null && path.length() > 0) {
                        Intent downloadedIntent = new Intent("com.fenvanix.mississippiusa.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            downloadedIntent.putExtras(intent.getExtras());
                        }
                        downloadedIntent.putExtra("com.fenvanix.mississippiusa.extra.AUDIO_CACHE_FILENAME", fileName);
                        downloadedIntent.putExtra("com.fenvanix.mississippiusa.extra.KEY", sourceUri);
                        downloadedIntent.putExtra("com.fenvanix.mississippiusa.extra.PATH", path);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                    }
                }
            }
            else if ("com.fenvanix.mississippiusa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The label is the last path segment after '/' or, failing that, '\\'; for example
                // "/x/y/song.mp3" gives "song.mp3". Missing byte counts default to 0, which gives
                // setProgress(0, 0, false).
                sourceUri = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && (isActivePlaylistFile || AudioCacheService.this.currentMap.contains(sourceUri))) {
                    long progressBytes = intent.getLongExtra("com.fenvanix.mississippiusa.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.fenvanix.mississippiusa.extra.TOTAL_BYTES", 0L);
                    String downloadPath = intent.getStringExtra("com.fenvanix.mississippiusa.extra.TO_PATH");
                    String fileLabel = "";
                    if (downloadPath != null) {
                        fileLabel = downloadPath;
                        int slashIdx = fileLabel.lastIndexOf('/');
                        if (slashIdx < 0) {
                            slashIdx = fileLabel.lastIndexOf('\\');
                        }
                        if (slashIdx >= 0) {
                            fileLabel = fileLabel.substring(slashIdx + 1);
                        }
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(fileLabel)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Posted under the foreground notification's id, so it replaces that
                    // notification in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.fenvanix.mississippiusa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The item is marked CANCELLED, and the pending entry and count are released in
                // the same way as a finished download, but no DOWNLOADED broadcast is sent.
                sourceUri = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && (isActivePlaylistFile || AudioCacheService.this.currentMap.contains(sourceUri))) {
                    AudioCacheService.this.currentMap.setStatus(sourceUri, CacheItem.CacheState.CANCELLED);
                    if (isActivePlaylistFile || AudioCacheService.this.isPendingDownload(sourceUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(sourceUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.fenvanix.mississippiusa.FileDownloader.broadcast.ERROR".equals(action)) {
                sourceUri = intent.getStringExtra("com.fenvanix.mississippiusa.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && (isActivePlaylistFile || AudioCacheService.this.currentMap.contains(sourceUri))) {
                    AudioCacheService.this.currentMap.setStatus(sourceUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
                    // A non-empty message is rebroadcast in the FILE extra of an ERROR broadcast;
                    // otherwise broadcastError sends one with an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.fenvanix.mississippiusa.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.fenvanix.mississippiusa.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    // The pending entry and count are released in the same way as for a
                    // cancellation, so one failed download still lets the service leave the
                    // foreground.
                    if (isActivePlaylistFile || AudioCacheService.this.isPendingDownload(sourceUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(sourceUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
