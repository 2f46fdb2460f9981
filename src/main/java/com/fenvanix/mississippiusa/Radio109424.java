/*
 * Drives a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and turns play, pause, stop, previous and next requests into
 * started-service intents for AudioService. Playback state comes back through local broadcasts
 * handled by AudioServiceReceiver, which updates the title, time text, seek bar and play/pause
 * buttons only while the shown playlist is the one the service holds. Expandable playlists are
 * loaded, expanded and saved by Radio109424_PlaylistManager, and its result broadcasts swap in the
 * new playlist and resync it with the service. The service is bound and the receivers are
 * registered in onStart, then undone in onStop, so audioService may be null outside that span.
 * Per-row context menu actions cover track info dialogs, sharing, cache downloads through
 * AudioCacheService and setting a ringtone once the needed permissions are granted.
 */
package com.fenvanix.mississippiusa;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Radio109424 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
   /**
    * Walks the playlist off the UI thread and reconciles each track's cache entry with what is on
    * disk and what the player is doing. It returns true when any entry changed, so onPostExecute
    * can redraw the list. It reaches the activity's playlist and services through the activity
    * field, which must be set before execute.
    */
   final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
   {
      Radio109424 activity;

      @Override
      protected final Object doInBackground (Object[] params)
      {
         Playlist playlist = activity.playlist;
         // Starts false and becomes true as soon as any row's cache entry is changed, which is the
         // only thing that triggers a redraw.
         boolean status = false;

         // Without both a playlist and a cache service nothing can be reconciled, and the task
         // reports no change.
         if (playlist != null && activity.audioCacheService != null)
         {
            // Network state is sampled once per run, so a change that happens mid-loop is only
            // seen on the next run.
            boolean hasWifi = NetworkState.isWifi();
            boolean isConnected = NetworkState.isConnected();

            if (activity.audioService != null)
            {
               // When the service holds another playlist, isCurrent is false; that skips the
               // live-state marking at the end of the loop and lets any entry left as PLAYING or
               // STREAMING be reset to STOPPED.
               boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem currentItem = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
               int n = activity.playlist.size();

               // The loop checks for cancellation on every row; after cancel, as in onStop,
               // AsyncTask calls onCancelled instead of onPostExecute, so a partial result is
               // discarded.
               for (int i = 0; i < n && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     // Cache entries are keyed by the item's uri, so the same uri is used for
                     // every lookup and update below.
                     String filter = item.uri;
                     boolean sameAsCurrent = item.isSameTrack(currentItem);

                     if (activity.audioCacheService.containsItem(filter))
                     {
                        CacheItem cit = activity.audioCacheService.getItem(filter);

                        // A ready entry stays ready only while Wi-Fi is up and its file exists;
                        // for example a ready entry whose file was deleted, or one checked while
                        // on mobile data, is marked not ready.
                        if (cit.ready)
                        {
                           boolean isCacheOk = (hasWifi && activity.isItemFileExists(cit.fileName));

                           if (!isCacheOk)
                           {
                              activity.audioCacheService.setItemReady(filter, false);
                              status = true;
                           }
                        }
                        else if (cit.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // A finished download is promoted to ready when the same Wi-Fi and file
                           // check passes, otherwise its state goes back to NONE; either way the
                           // row must be redrawn.
                           boolean isCacheOk = (hasWifi && activity.isItemFileExists(cit.fileName));

                           if (isCacheOk)
                              activity.audioCacheService.setItemReady(filter, true);
                           else
                              activity.audioCacheService.setItemStatus(filter, CacheItem.CacheState.NONE);

                           status = true;
                        }

                        CacheItem.CacheState state = cit.state;

                        // Queued entries are handed to the downloader only while connected and
                        // only for downloadable, non-live items; this step does not mark the row
                        // as changed.
                        if (isConnected && state == CacheItem.CacheState.QUEUED)
                        {
                           boolean isCacheable = (item.isDownloadable() && !item.type.isLiveStream());

                           if (isCacheable)
                              activity.audioCacheService.queueDownload(item.uri);
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                 (!isCurrent || !sameAsCurrent))
                        {
                           // An entry still marked PLAYING or STREAMING for a track that is not
                           // the service's current one of this playlist is stale and is set to
                           // STOPPED.
                           activity.audioCacheService.setItemStatus(filter, CacheItem.CacheState.STOPPED);
                           status = true;
                        }
                     }

                     // For the current track the live player state overrides the cache state:
                     // STREAMING or PLAYING while playing, PAUSED while paused; a stopped player
                     // leaves the entry as it is.
                     if (isCurrent && sameAsCurrent)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           CacheItem.CacheState streamState =
                              (activity.audioService.isStreaming() ?
                              CacheItem.CacheState.STREAMING :
                              CacheItem.CacheState.PLAYING);

                           activity.audioCacheService.setItemStatus(filter, streamState);
                           status = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setItemStatus(filter, CacheItem.CacheState.PAUSED);
                           status = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a bound AudioService only the disk checks run, because there is no player
               // state to compare the play states against.
               int n = activity.playlist.size();

               for (int i = 0; i < n && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String filter = item.uri;

                     if (activity.audioCacheService.containsItem(filter))
                     {
                        CacheItem cit = activity.audioCacheService.getItem(filter);

                        if (cit.ready)
                        {
                           boolean isCacheOk = (hasWifi && activity.isItemFileExists(cit.fileName));

                           if (!isCacheOk)
                           {
                              activity.audioCacheService.setItemReady(filter, false);
                              status = true;
                           }
                        }
                        else if (cit.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean isCacheOk = (hasWifi && activity.isItemFileExists(cit.fileName));

                           if (isCacheOk)
                              activity.audioCacheService.setItemReady(filter, true);
                           else
                              activity.audioCacheService.setItemStatus(filter, CacheItem.CacheState.NONE);

                           status = true;
                        }
                     }
                  }
               }
            }
         }
         else
         {
            if (activity.playlist != null)
            {
               AudioCacheService audioCacheService = activity.audioCacheService;
            }
         }

         // Boxed because the task's result type is Object; onPostExecute unboxes it.
         return new Boolean(status);
      }

      @Override
      protected final void onCancelled ()
      {
      }

      @Override
      protected final void onPostExecute (Object result)
      {
         // Runs on the UI thread; only a run that was not cancelled and changed something
         // refreshes the whole adapter.
         boolean status = ((Boolean)result).booleanValue();

         if (!isCancelled() && status && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Declared volatile so a write from another thread is seen by the UI thread. isNewBad7Html
    * compares item uris against it, and it is carried across recreation through the saved instance
    * state.
    */
   volatile String lastBad7Html;

   /**
    * Track info dialog contents, filled by fillTrackInfo and saved and restored with the instance
    * state so a recreated activity can show the same dialog again.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by a
    * posted scroll in onPrepareDialog.
    */
   int trackInfoScrollY;
   private View trackInfoView;

   /**
    * A ringtone request waiting for a permission or settings result; -1 in both means none is
    * pending. The type is the context menu group (1..3), not the platform ringtone constant.
    */
   private int pendingRingtoneType = -1;
   private int pendingItemIndex = -1;

   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private Playlist playlist;
   private PlaylistLoader playlistLoader;
   /**
    * True when the track resources must be expanded by the playlist manager; it gates loading in
    * onCreate, reloading in onRestart and saving in onStop.
    */
   private boolean playlistExpandable;
   /**
    * Set on a fresh launch that did not come from the notification; cleared once
    * refreshPlaylistView or the service connection has had a chance to start track 0.
    */
   private boolean autoPlayPending;
   /**
    * Remembers that the refresh animation was asked for before the menu item existed, so
    * onCreateOptionsMenu can start it then.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether the options menu keeps its refresh item.
    */
   private boolean needRefresh;
   boolean showingTrackInfo;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
    */
   private boolean retaining;
   private LocalBroadcastManager localBroadcastManager;
   private MenuItem refreshItem;

   /**
    * Last text shown as the track title; it is saved in the instance state and compared with the
    * no-track string to decide whether a stop should blank the title.
    */
   private String statusText;
   private TextView trackTitleView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private TextView timeCurrentView;
   /**
    * -1 until onCreate looks up the app name resource, which the share actions use for their
    * fallback text.
    */
   int appNameRes = -1;
   private Toast mToast = null;
   /**
    * Tint applied to the controls; applyToolbarColor replaces it with the toolbar theme's text
    * color or a swatch color.
    */
   private int tintColor = 0xdfffffff;
   private int tintColorAlt = 0xdfffffff;
   private int toolbarColor;
   /**
    * bindRequested keeps onStart and playTrack from binding a second time between bindService and
    * onServiceConnected; onStop resets both flags after unbinding.
    */
   private boolean serviceBound = false;
   private boolean cacheBound;
   private boolean bindRequested = false;
   /**
    * The ringtone, notification and alarm entries appear in the context menu only when their flags
    * are set; sharing is enabled from the start.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareMenuEnabled = true;
   private boolean blinkVisible = false;
   /**
    * Created while the activity is constructed on the UI thread, so runnables posted to it, such
    * as the track info dialog updates, run on that thread.
    */
   private final Handler handler = new Handler();
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private CacheSyncTask cacheSyncTask;
   /**
    * Display rotation read in onCreate; stays -1 when no display is returned.
    */
   private int displayRotation = -1;
   private AudioServiceReceiver audioReceiver;

   AudioItem pendingItem;
   TrackInfoTask trackInfoTask;
   /**
    * Track index from the launching intent's AutoPlayTrack extra; -1 means no explicit track, and
    * the field goes back to -1 once it has been acted on.
    */
   private int autoPlayTrack = -1;
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * True only when the service is bound, a playlist is loaded and the service holds the same
    * playlist by isSameAs; most updates coming from the service are ignored otherwise.
    */
   private boolean isPlaylistCurrent()
   {
      return (audioService != null &&
         playlist != null &&
         playlist.isSameAs(audioService.getPlaylist()));
   }

   /**
    * Hands pl to the service while keeping the service's current track selected in pl. When the
    * service's list is the same playlist but differs in content, the index is carried over: the
    * service list's own index if it still holds the playing item, otherwise pl's index of that
    * item, then a uri match. Example: if the service list's index 4 still holds the playing item,
    * pl's current index becomes 4; if not, and pl holds that item at 6, it becomes 6.
    */
   private void syncPlaylist (Playlist pl)
   {
      if (audioService != null && pl != null)
      {
         Playlist serviceList = audioService.getPlaylist();

         if (serviceList != null)
         {
            Playlist.ensureInitialized();

            if (!serviceList.isEqualTo((Object)playlist))
            {
               // A different playlist altogether is left alone, and the method returns without
               // handing pl to the service.
               if (!serviceList.isSameAs(pl))
                  return;

               int index = -1;
               int oldIndex = serviceList.getCurrentIndex();

               if (oldIndex != -1 && AudioItem.areSame(serviceList.getItem(oldIndex), audioService.getCurrentItem()))
                  index = oldIndex;
               else
               {
                  AudioItem curItem = audioService.getCurrentItem();

                  if (curItem != null)
                  {
                     index = pl.indexOf(curItem);

                     if (index == -1)
                        index = pl.indexOfUri(curItem.uri);
                  }
               }

               // Only an index that pl accepts as valid is applied, so a not-found result leaves
               // pl's current index as it was.
               if (pl.isValidIndex(index))
                  pl.setCurrentIndex(index);
            }

            // The player state is copied even when the lists are equal, so savePosition later
            // records the service's state for this playlist.
            pl.playerState = audioService.getState();
         }

         // Also reached when the service has no playlist yet, so pl becomes its first one.
         audioService.setPlaylist(pl);
         audioService.playerType = 3;
      }
   }

   /**
    * Resolves the cache file name through the cache service's path. A null or empty name or a
    * missing cache service counts as no file, which makes the sync task treat the cache entry as
    * stale.
    */
   private boolean isItemFileExists (String fileName)
   {
      if (audioCacheService == null || fileName == null || fileName.length() == 0)
         return false;

      String strPath = audioCacheService.getItemPath(fileName);
      File file = new File(strPath);

      boolean exists = file.exists();

      return exists;
   }

   /**
    * True for any non-null string that differs from lastBad7Html; a null string counts as not new.
    */
   private boolean isNewBad7Html (String html)
   {
      if (html == null)
         return false;

      return !html.equals(lastBad7Html);
   }

   /**
    * Stores the pending request, then asks the user to open the system screen for modifying
    * settings. The answer comes back to onActivityResult with request code 50, which retries
    * requestRingtone with the stored values; declining or cancelling clears them.
    */
   private void requestWriteSettings (int type, int index)
   {
      pendingRingtoneType = type;
      pendingItemIndex = index;
      String s = getString(R.string.write_settings_permission_request);

      showConfirmDialog(s, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick (DialogInterface dialog, int which)
         {
            switch (which)
            {
               case Dialog.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI opens the settings screen directly on this app's own entry.
                  intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                  startActivityForResult(intent, 50);
                  break;
               }

               // Both dialog buttons share this listener, so anything but OK clears the pending
               // request.
               case Dialog.BUTTON_NEGATIVE:
               case Dialog.BUTTON_NEUTRAL:
               default:
               {
                  pendingRingtoneType = -1;
                  pendingItemIndex = -1;
                  break;
               }
            }
         }
      }
      , new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel (DialogInterface dialog)
         {
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
         }
      }
      );
   }

   /**
    * The storage write permission is needed before a ringtone can be set. When it is granted the
    * ringtone is applied at once; otherwise the permission is requested with the menu group as
    * request code, so onRequestPermissionsResult can map it back. An explanation dialog comes
    * first when the platform says a rationale should be shown.
    */
   private void requestRingtone (int type, int index)
   {
      pendingRingtoneType = type;
      pendingItemIndex = index;

      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);

      if (result != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
         {
            String s = getString(R.string.file_save_permission_request);

            showConfirmDialog(s, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick (DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case Dialog.BUTTON_POSITIVE:
                        // pendingRingtoneType equals type here, since both were set at the top of
                        // the method.
                        ActivityCompat.requestPermissions(Radio109424.this,
                           new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                        break;

                     case Dialog.BUTTON_NEGATIVE:
                     case Dialog.BUTTON_NEUTRAL:
                     default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                  }
               }
            }
            , new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel (DialogInterface dialog)
               {
                  pendingRingtoneType = -1;
                  pendingItemIndex = -1;
               }
            }
            );
         }
         else
            ActivityCompat.requestPermissions(this,
               new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
      else
      {
         // Menu groups 1..3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm).
         switch (type)
         {
            case 2:
            {
               applyRingtone(index, 2);
               break;
            }
            case 3:
            {
               applyRingtone(index, 4);
               break;
            }
            case 1:
            {
               applyRingtone(index, 1);
               break;
            }
         }

         // Cleared after applying, so a later onActivityResult does not repeat the request.
         pendingRingtoneType = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as its
    * maximum age extra: 0 in onCreate while a track info dialog is being restored, otherwise a
    * day. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
    * expandPlaylist.
    */
   private void loadPlaylist (long maxAge)
   {
      final String prefix = "com.fenvanix.mississippiusa.";
      Intent intent = new Intent(prefix + "Radio109424.PlaylistManager.action.LOAD", null, this, Radio109424_PlaylistManager.class);

      intent.putExtra(prefix + "PlaylistManager.extra.FILENAME", "Radio109424_playlist.json");
      intent.putExtra(prefix + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Shows pause while playing and play otherwise. Playing only counts when this activity's
    * playlist is the service's, so playback of another playlist shows the play button here. The
    * buttons are looked up lazily because they come from an inflated stub.
    */
   private void updateControls (boolean isPlaying)
   {
      isPlaying = (isPlaying && isPlaylistCurrent());

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
         playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
         pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
   }

   /**
    * Builds a new playlist description, publishes it through setCurrentPlaylist and asks the
    * manager service to expand it from the four track resource arrays and save the result. The
    * outcome arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the refresh
    * animation started at the end of this method.
    */
   private void expandPlaylist()
   {
      final String prefix = "com.fenvanix.mississippiusa.";
      Intent intent = new Intent(prefix + "Radio109424.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio109424_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

      builder.path = "Radio109424/radio_playlist_481490_504518_109424";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      // Shuffle follows the saved preference, while repeat starts OFF.
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.id = getClass().getName();

      Radio109424_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra(prefix + "PlaylistManager.extra.FILES_RES_ID", R.array.Radio109424_track_files);
      intent.putExtra(prefix + "PlaylistManager.extra.TITLES_RES_ID", R.array.Radio109424_track_titles);
      intent.putExtra(prefix + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio109424_track_descriptions);
      intent.putExtra(prefix + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio109424_track_types);
      intent.putExtra(prefix + "PlaylistManager.extra.FILENAME", "Radio109424_playlist.json");
      intent.putExtra(prefix + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnim();
   }

   /**
    * Creates the adapter on the first call and afterwards swaps in the current playlist, then
    * restores the saved scroll row. It then handles auto-play: an explicit autoPlayTrack wins over
    * autoPlayPending, which plays track 0. Either one fires only when the service is stopped, or
    * paused on another playlist, so playback of this playlist is not interrupted.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio109424));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

         if (adapter != null)
            adapter.setPlaylist(this.playlist);
      }

      SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);

      if (prefs != null)
      {
         int firstVisibleItem = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
            layoutManager.scrollToPosition(firstVisibleItem);
      }

      // Without a bound service auto-play is put off; onServiceConnected repeats the same checks
      // once the service arrives.
      if (playlist == null || audioService == null)
         return;

      if (autoPlayTrack >= 0)
      {
         boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

         if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
            playTrack(autoPlayTrack);

         autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
         boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

         if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
            playTrack(0);
      }
      else
         return;

      // Clears the pending flag whether or not a track was started, so a later refresh does not
      // start playback again.
      autoPlayPending = false;
   }

   /**
    * A named preferences file, unlike the per-activity getPreferences that holds the scroll
    * position; it stores PLAYLIST_MODE and REPEAT_MODE.
    */
   private SharedPreferences getPrefs()
   {
      return Radio109424.this.getSharedPreferences(
             "com.fenvanix.mississippiusa.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Uses the saved preference first, then the playlist's mode, then the service's, and SEQUENTIAL
    * last. valueOf throws IllegalArgumentException if the stored name does not match a ShuffleMode
    * constant.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * Applies the mode to both the activity's and the service's playlist objects, saves it, and
    * shows msg as a toast when it is not empty. commit writes to storage on the calling thread
    * before returning.
    */
   private void setShuffleMode (Playlist.ShuffleMode mode, String msg)
   {
      if (playlist != null)
         playlist.shuffleMode = mode;

      Playlist pl = (audioService != null ? audioService.getPlaylist() : null);

      if (pl != null)
         pl.shuffleMode = mode;

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0)
         showToast(msg);
   }

   /**
    * Works like setShuffleMode for repeat, except that the service takes the mode through
    * setRepeatMode rather than a playlist field.
    */
   private void setRepeatMode (Playlist.RepeatMode mode, String msg)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);

      if (playlist != null)
         playlist.repeatMode = mode;

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0)
         showToast(msg);
   }

   /**
    * Saves the first fully visible row (0 when none is fully visible) together with the playlist's
    * player state and current index in the per-activity preferences; refreshPlaylistView reads
    * listIndex back.
    */
   private void savePosition()
   {
      if (layoutManager != null)
      {
         int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (firstVisibleItem == RecyclerView.NO_POSITION)
            firstVisibleItem = 0;

         SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", firstVisibleItem);

               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Builds the dialog strings from the item and an optional status download. Without a result
    * only the title is set. With one, a non-empty song title is appended after a blank line, and
    * the status block lists online state, listeners, peak, maximum and bitrate, one per line.
    * Artist, album and year are cleared on every call, so their dialog rows stay hidden.
    */
   private void fillTrackInfo (AudioItem item, DownloadResult dl)
   {
      // DownloadResult.empty() is compared by reference, so only the exact object it returns
      // counts as empty.
      if (dl == null || dl == DownloadResult.empty())
      {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      else
      {
         String newLine = System.getProperty("line.separator");

         trackInfoTitle =
            (dl.getSongTitle().length() > 0 ?
             item.title + newLine + newLine + dl.getSongTitle() :
             item.title);

         trackInfoShoutcast =
            getString(dl.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
            getString(R.string.metadata_current_listeners, dl.currentListeners, dl.uniqueListeners) + newLine +
            getString(R.string.metadata_peak_listeners, dl.peakListeners) + newLine +
            getString(R.string.metadata_max_listeners, dl.maxListeners) + newLine +
            getString(R.string.metadata_bitrate, dl.bitrate);
      }

      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Posts the dialog swap to the UI-thread handler, so callers need not be on that thread.
    * Clearing trackInfoTask first means that cancelling the progress dialog afterwards does not
    * try to cancel a finished task.
    */
   void showTrackInfo (final AudioItem item, final DownloadResult dl)
   {
      trackInfoTask = null;
      pendingItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               fillTrackInfo(item, dl);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewBad7Html(item.uri);
            }
         }
         );
      }
   }

   /**
    * Publishes the current playlist through setCurrentPlaylist and asks the manager service to
    * write it to the JSON file; the PLAYLIST_SAVED broadcast that follows is not acted upon.
    */
   private void savePlaylistFile()
   {
      final String prefix = "com.fenvanix.mississippiusa.";
      Intent intent = new Intent(prefix + "Radio109424.PlaylistManager.action.SAVE", null, this, Radio109424_PlaylistManager.class);

      intent.putExtra(prefix + "PlaylistManager.extra.FILENAME", "Radio109424_playlist.json");
      Radio109424_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Ids for the two managed dialogs: the track info dialog, and the progress dialog shown while
    * the info is being fetched.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_GETTING_TRACK_INFO = 3;

   private static boolean enabled = true;

   /**
    * Formats the share text: the title, then album, artist and year in that order inside
    * parentheses and separated by commas, then the uri for remote items; an item with no title
    * falls back to its uri. Example: title T, no album, artist A and year Y give "T (A, Y)". The
    * result is wrapped in the listening_to string even when it is empty.
    */
   private String listeningTo (AudioItem item)
   {
      String s = "";

      if (item != null)
      {
         String title = item.title;

         if (title != null && title.length() > 0)
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            boolean isEmpty = !(hasAlbum || hasArtist || hasYear);

            if (!isEmpty)
            {
               title += " (";

               if (hasAlbum)
               {
                  title += album;

                  if (hasArtist)
                     title += ", " + artist;

                  if (hasYear)
                     title += ", " + year;
               }
               else if (hasArtist)
               {
                  title += artist;

                  if (hasYear)
                     title += ", " + year;
               }
               else if (hasYear)
                  title += year;

               title += ")";
            }

            if (item.isRemote())
               title = (title.length() > 0 ? title + " " : title) + item.uri;

            s = title;
         }
         else
         {
            String url = item.uri;

            if (url != null && url.length() > 0)
               s = item.uri;
         }
      }

      return getString(R.string.listening_to, s);
   }

   /**
    * Takes the platform ringtone type (1, 2 or 4), not the menu group; any other value throws
    * IllegalArgumentException.
    */
   private String ringtoneTypeName (int type)
   {
      int stringId;

      switch (type)
      {
         case 2:
         {
            stringId = R.string.notification_sound;
            break;
         }

         case 4:
         {
            stringId = R.string.alarm_sound;
            break;
         }

         case 1:
         {
            stringId = R.string.ringtone;
            break;
         }

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return getString(stringId);
   }

   /**
    * A missing telephony service counts as capable; only a device reporting PHONE_TYPE_NONE is
    * excluded, which hides the ringtone entry and blocks setting a ringtone.
    */
   private boolean isPhoneCapable()
   {
      TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Before Android M this permission is granted at install time, so the method returns true; from
    * M on the user must grant it on the system settings screen.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         return Settings.System.canWrite(this);

      return true;
   }

   /**
    * Looks the view up lazily and does nothing when it is not in the layout.
    */
   private void setTimeText (String text)
   {
      if (timeCurrentView == null)
         timeCurrentView = (TextView)findViewById(R.id.time_current);

      if (timeCurrentView != null)
         timeCurrentView.setText(text);
   }

   /**
    * onStop clears the cached seek bar, so it is looked up again here after a restart.
    */
   private void resetProgress()
   {
      if (seekBar == null)
         seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
         seekBar.setProgress(0);

      setTimeText("0:00");
   }

   /**
    * Reuses one Toast, so quick successive messages replace each other instead of queueing.
    */
   private void showToast (String message)
   {
      if (message != null && message.length() > 0)
      {
         if (mToast == null)
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (mToast != null)
         {
            mToast.setText(message);
            mToast.show();
         }
      }
   }

   /**
    * A textColor of -1 means there is no swatch color: the toolbar theme's text color is used when
    * the theme attribute resolves, otherwise the current tintColor stays. tintColorAlt takes the
    * theme's accent color, defaulting to tintColor; the tint is then applied to the play, pause
    * and stop icons and to the title and time texts.
    */
   private void applyToolbarColor (int textColor)
   {
      if (textColor == -1)
      {
         int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

         if (toolbarTheme != 0)
         {
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            tintColor = textColor;
         }
      }
      else
         tintColor = textColor;

      tintColorAlt = tintColor;
      int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

      if (attr != 0)
         tintColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), tintColor);

      ImageView icon = (ImageView)findViewById(R.id.play);

      if (icon != null)
         icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

      icon = (ImageView)findViewById(R.id.pause);

      if (icon != null)
         icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

      TextView text = (TextView)findViewById(R.id.track_title);

      if (text != null)
         text.setTextColor(tintColor);

      text = (TextView)findViewById(R.id.time_current);

      if (text != null)
         text.setTextColor(tintColor);

      icon = (ImageView)findViewById(R.id.stop);

      if (icon != null)
         icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
   }

   /**
    * The same click listener serves OK and Cancel, so it has to switch on which.
    */
   private void showConfirmDialog (String msg, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener)
   {
      Context context = this;

      android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(context).setMessage(msg)
         .setPositiveButton(android.R.string.ok, onClickListener)
         .setNegativeButton(android.R.string.cancel, onClickListener)
         .setOnCancelListener(onCancelListener)
         .create();

      dlg.show();
   }

   /**
    * Checks for mounted media, a valid index, a non-live item and, for type 1, phone capability,
    * and shows a toast with the reason when a check fails. Only then does it start
    * SetRingtoneService with the item, the playlist folder and the type; the service answers with
    * a broadcast to SetRingtoneReceiver.
    */
   private void applyRingtone (final int itemIndex, final int ringtoneType)
   {
      String state = Environment.getExternalStorageState();

      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         if (playlist != null)
         {
            AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);

            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  String s = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));

                  Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                  return;
               }

               if (!isPhoneCapable() && ringtoneType == 1)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);

               intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               return;
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
         }
      }
      else
      {
         String s = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));

         Toast.makeText(this, s, Toast.LENGTH_LONG).show();
         return;
      }
   }

   /**
    * Yields "radio_event".
    */
   private static String analyticsEvent()
   {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Static, so every instance of the activity shares one helper.
    */
   private static ActivityHelper activityHelper = new ActivityHelper();

   @Override
   protected boolean isParentReachable()
   {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio109424_activity_title);
   }

   /**
    * On connect it takes the service, refreshes now-playing and resumes the blink if the service
    * has paused this playlist. It then adopts the service's playlist object when it is the same
    * playlist, or gives the service this playlist when the service has none or an empty one. After
    * adopting, the activity and the service share one Playlist object.
    */
   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected (ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;

         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true;
         updateNowPlaying();

         if (audioService != null && isPlaylistCurrent() &&
             audioService.getState() == AudioService.PlayerState.Paused)
         {
            if (blinkTimer != null)
               blinkTimer.start();
         }

         if (playlist != null && audioService != null)
         {
            Playlist p = audioService.getPlaylist();

            if (p != null && p.size() != 0)
            {
               if (playlist.isSameAs(p))
               {
                  playlist = p;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  // recyclerView is set in onCreate, which runs before the bind in onStart.
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                  if (adapter != null)
                     adapter.setPlaylist(p);
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // Pending auto-play runs as soon as the service is available, with the
            // stopped/paused checks made in refreshPlaylistView.
            if (autoPlayTrack >= 0)
            {
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                  playTrack(autoPlayTrack);

               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                  playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected (ComponentName arg0)
      {
         // Clears only the flag, so onStop does not try to unbind again.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected (ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;

         // On connect the cache is chosen with selectCache first, then loadAndMerge reads this
         // screen's cache file, in that order.
         audioCacheService = (AudioCacheService)binder.serviceRef.get();
         cacheBound = true;
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.loadAndMerge("Radio109424_cache.dat");
      }

      @Override
      public void onServiceDisconnected (ComponentName arg0)
      {
         cacheBound = false;
         playlistLoader = null;
      }
   };

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Parent class names come from a string array resource.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      String[] array = getResources().getStringArray(R.array.activity_000_classes);

      return array;
   }

   /**
    * Updates the time text, and the seek bar when present, from the service position, then reposts
    * itself one second later while the service is playing. A position of -1 shows 0:00. Once
    * playback ends nothing reposts it, so it stops by itself.
    */
   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();

               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
               int position = audioService.getPosition();

               if (position != -1)
                  setTimeText(TimeFormatter.format(position));
               else
                  setTimeText("0:00");

               if (audioService.isPlaying())
                  timeCurrentView.postDelayed(progressRunnable, 1000);
            }
         }
      }
   };

   /**
    * Expands the refresh action view when the menu item exists; otherwise records the request so
    * onCreateOptionsMenu can start it later.
    */
   private void startRefreshAnim()
   {
      boolean playlistExpanding = true;

      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         playlistExpanding = false;
      }

      startProgressWhenReady = playlistExpanding;
   }

   private void stopRefreshAnim()
   {
      if (refreshItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

      startProgressWhenReady = false;
   }

   /**
    * Toggles the time text's visibility on each tick while paused; the state handlers stop it and
    * make the text visible again.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (timeCurrentView != null)
         {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   }
   );

   /**
    * The controls are inflated from the stub before the buttons are looked up, and the
    * RecyclerView and layout manager exist before any playlist is shown. Saved state is restored
    * before choosing how to obtain the playlist: an expandable one is loaded or expanded by the
    * manager service, while a fixed one is built from resources and shown at once.
    */
   @Override
   public void onCreate (Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio109424_activity_title);
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         // NO_ID keeps the inflated root's own id instead of replacing it with the stub's id.
         stub.setInflatedId(View.NO_ID);
         View item = stub.inflate();

         if (item == null)
            stub.setVisibility(View.GONE);
      }

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      if (stopButton == null)
         stopButton = (ImageButton)findViewById(R.id.stop);

      if (stopButton != null)
         stopButton.setOnClickListener(this);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameRes == -1)
         appNameRes = AppInfo.getAppNameResId(this);

      boolean isGettingTrackInfo = false;

      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBad7Html = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A saved pendingItem means an info fetch was in progress, which makes the playlist load
         // below use a maxAge of 0.
         isGettingTrackInfo = (pendingItem != null);
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");

         if (statusText != null)
            setTrackTitle(statusText);

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      boolean fromNotification = false;

      if (intent != null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // Auto-play is wanted only on a fresh launch; a restored instance, or one opened from the
      // notification, leaves playback as it is.
      autoPlayPending = (savedInstanceState == null && !fromNotification);

      // If the manager is already loading, its broadcast will deliver the playlist, so only the
      // flags and the animation are set here.
      if (!Radio109424_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio109424_track_types,
            R.array.Radio109424_track_files);

         if (playlistExpandable)
         {
            needRefresh = true;
            loadPlaylist(showingTrackInfo || isGettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
         }
         else
         {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

            builder.path = "Radio109424/radio_playlist_481490_504518_109424";

            // A fixed list is built directly from the four resource arrays, so it is available at
            // once without a service round trip.
            Playlist.PlaylistExpander resBuilder = builder.withResources(this,
                  R.array.Radio109424_track_files,
                  R.array.Radio109424_track_titles,
                  R.array.Radio109424_track_descriptions,
                  R.array.Radio109424_track_types);

            resBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resBuilder.shuffleMode = getShuffleMode();
            resBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resBuilder.id = getClass().getName();

            playlist = resBuilder.build();
            refreshPlaylistView();
         }
      }
      else
      {
         if (savedInstanceState == null)
         {
            // Only a fresh start recomputes expandability; a restored instance keeps the flag it
            // saved.
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio109424_track_types,
               R.array.Radio109424_track_files);

            needRefresh = playlistExpandable;
         }

         // Resumes the animation for an expansion that is already in progress.
         if (Radio109424_PlaylistManager.isExpanding(this))
            startRefreshAnim();
      }

      // The hardware volume keys adjust music volume while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display dpy = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

      if (dpy != null)
         displayRotation = dpy.getRotation();

      applyToolbarColor(-1);
   }

   /**
    * The refresh item is kept only when needRefresh is set. Holding it in refreshItem lets
    * startRefreshAnim expand it, and a request made before the menu existed is replayed here.
    */
   @Override
   public boolean onCreateOptionsMenu (Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareMenuEnabled)
      {
         MenuItem shareMenuItem = menu.findItem(R.id.share);

         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareMenuItem != null)
            {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      if (needRefresh)
      {
         refreshItem = menu.findItem(R.id.refresh);

         if (startProgressWhenReady)
            startRefreshAnim();
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Handled items return true. The shuffle items fall through to the base class after changing
    * the mode, and the repeat items do so when there is no playlist.
    */
   @Override
   public boolean onOptionsItemSelected (MenuItem item)
   {
      Playlist.RepeatMode menuRepeatMode;
      Playlist.ShuffleMode shuffleMode;
      boolean doExit = false;

      switch (item.getItemId())
      {
         case R.id.refresh:
         {
            savePosition();
            expandPlaylist();
            analyticsEvent();
            getActivityTitleForAnalytics();
            doExit = true;
            break;
         }

         case R.id.goto_current_track:
         {
            // Shows the no-current-track message whatever the player is doing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            doExit = true;
            break;
         }

         case R.id.shuffle_mode_off:
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
         }

         case R.id.shuffle_mode_on:
         {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               menuRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(menuRepeatMode, null);
               doExit = true;
            }

            break;
         }

         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               menuRepeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(menuRepeatMode, null);
               doExit = true;
            }

            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               menuRepeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(menuRepeatMode, null);
               doExit = true;
            }

            break;
         }

         // Prefers the service's now-playing text followed by the remote uri, then the playlist's
         // current item, then the app name. Example: now-playing text N and a remote item at uri U
         // give listening_to(N), a space, then U.
         case R.id.share:
         {
            AudioItem audioItem;
            String trackName = "";

            if (audioService != null && audioService.hasTrack())
            {
               trackName = audioService.getNowPlayingText();

               if (trackName != null && trackName.length() > 0 &&
                   !trackName.equals(getString(R.string.no_track)))
                  trackName = getString(R.string.listening_to, trackName);
               else
                  trackName = "";

               audioItem = audioService.getCurrentItem();

               if (audioItem != null && audioItem.isRemote())
               {
                  if (trackName.length() > 0)
                     trackName += " ";

                  trackName += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               audioItem = playlist.getCurrentItem();
               trackName = listeningTo(audioItem);
            }

            if (trackName.length() == 0)
               trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(sendIntent);
            doExit = true;
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

               startService(serviceIntent);
            }

            doExit = true;
            break;
         }
      }

      if (doExit)
         return true;

      boolean found = super.onOptionsItemSelected(item);

      return (found ? true : false);
   }

   /**
    * Acts only when this activity's playlist is the service's. It sets the title only while
    * trackTitleView is unset, which is why playTrack clears that field. It shows the position,
    * starts progressRunnable while playing, then syncs the buttons.
    */
   private void updateNowPlaying()
   {
      if (audioService != null && isPlaylistCurrent())
      {
         if (audioService.hasTrack())
         {
            if (trackTitleView == null)
               setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();

            if (position != -1)
               setTimeText(TimeFormatter.format(position));
            else
               setTimeText("0:00");

            if (audioService.isPlaying() && timeCurrentView != null)
               timeCurrentView.postDelayed(progressRunnable, 1000);
         }
         else
            setTimeText("0:00");

         updateControls(audioService.isPlaying());
      }
   }

   private void setTrackTitle (String text)
   {
      statusText = text;

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(text);
   }

   /**
    * Selects index in the playlist, gives the service this playlist and starts it with the play
    * action and the index. If the service is not bound yet, it binds with the same intent and
    * returns; onServiceConnected then refreshes the display. Nothing is started when the adapter
    * has no item at index or no service is present.
    */
   private void playTrack (int index)
   {
      if (playlist != null)
         playlist.setCurrentIndex(index);

      AudioItem item = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null)
         item = (AudioItem)adapter.getItem(index);

      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);
         startService(intent);

         // Forces updateNowPlaying to rewrite the title for the new track.
         trackTitleView = null;

         if (!serviceBound)
         {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         updateNowPlaying();
      }
   }

   @Override
   public void onItemClick (int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position < 0)
         return;

      playTrack(position);
      analyticsEvent();
      getActivityTitleForAnalytics();
   }

   /**
    * Binds once per start cycle and registers the three local receivers. Each receiver is guarded
    * by its null check, so a repeated onStart without an onStop does not register it twice; onStop
    * undoes all of this.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;

         Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this, AudioService.class);

         intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");

         filter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
         filter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
         filter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();

         if (audioReceiver != null)
            localBroadcastManager.registerReceiver(audioReceiver, filter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");

         filter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null)
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }

      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.Radio109424.PlaylistManager.broadcast.PLAYLIST_LOADED");

         filter.addAction("com.fenvanix.mississippiusa.Radio109424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.fenvanix.mississippiusa.Radio109424.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.fenvanix.mississippiusa.Radio109424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.fenvanix.mississippiusa.Radio109424.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null)
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }

      updateNowPlaying();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Cancels any running info task and drops the references to the pending item and the service
    * before the base class tears down.
    */
   @Override
   protected void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Play starts the playlist's current index (0 when there is no playlist) through the service.
    * Prev and next go to the service only when it plays this playlist; otherwise they move the
    * local selection and redraw. The shuffle toggle flips between SEQUENTIAL and SHUFFLE, and
    * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick (View v)
   {
      if (v == null)
         return;

      Intent serviceIntent;
      int id = v.getId();

      if (id == R.id.play)
      {
         if (audioService != null)
         {
            // The service gets this playlist before the play intent, so the track index refers to
            // it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
            Intent serviceIntent2 = new Intent(audioService.getPlayAction(), null,
               this, audioService.getClass());

            serviceIntent2.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackIndex);
            serviceIntent2.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
            startService(serviceIntent2);
            analyticsEvent();
            getActivityTitleForAnalytics();
         }

         return;
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }

         return;
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }

         return;
      }
      else if (id == R.id.prev)
      {
         if (isPlaylistCurrent())
         {
            serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
         else
         {
            if (playlist != null)
            {
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }
         }

         return;
      }
      else if (id == R.id.next)
      {
         if (isPlaylistCurrent())
         {
            serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
         else
         {
            if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceMode.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }
         }

         return;
      }
      else if (id == R.id.indicator_shuffle)
      {
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

         return;
      }
      else if (id == R.id.indicator_repeat)
      {
         Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

         switch (mode)
         {
              case OFF:
              {
                 setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                 break;
              }

              case ONE_TRACK:
              {
                 setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                 break;
              }

              case ALL_TRACKS:
              {
                 setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                 break;
              }
         }

         return;
      }

      return;
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Registered in onStart. Every broadcast is ignored while the service plays another playlist,
    * so playback started elsewhere does not change this screen.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String intentAction = intent.getAction();

         if (!isPlaylistCurrent())
            return;

         if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(intentAction))
         {
            String stateStr = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
            int playerType = intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);
            // valueOf throws on a null or unknown state string.
            AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

            switch (state)
            {
               // Preparing already shows the pause button and resets the time to 0:00 before any
               // audio plays.
               case Preparing:
               {
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());

                  updateControls(true);
                  if (blinkTimer != null && timeCurrentView != null)
                  {
                     blinkTimer.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  if (seekBar != null)
                     seekBar.setProgress(0);

                  setTimeText("0:00");
                  break;
               }

               case Playing:
               {
                  updateNowPlaying();
                  updateControls(true);
                  if (blinkTimer != null && timeCurrentView != null)
                  {
                     blinkTimer.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  break;
               }

               case Paused:
               {
                  updateControls(false);
                  if (blinkTimer != null)
                     blinkTimer.start();

                  break;
               }

               case Stopped:
               {
                  resetProgress();
                  updateControls(false);
                  if (blinkTimer != null && timeCurrentView != null)
                  {
                     blinkTimer.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  // A stop blanks the title unless it already shows the no-track text.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");

                  break;
               }
            }

            // Each state change redraws the list, so the row indicators follow the player.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(intentAction))
         {
            if (seekBar != null)
            {
               int seekPos = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);

               seekBar.setProgress(seekPos);
               setTimeText(TimeFormatter.format(seekPos));
            }
            else
            {
               int seekPos = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);

               setTimeText(TimeFormatter.format(seekPos));
            }
         }
         else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
         {
            // Empty text becomes the no-track string. While the player is stopped, new text is
            // replaced by an empty title unless the current title is the no-track string, which
            // matches the Stopped handler.
            String title = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");

            if (title == null || title.length() == 0)
            {
               title = getString(R.string.no_track);
            }
            else
            {
               if (audioService != null &&
                   audioService.getState() == AudioService.PlayerState.Stopped &&
                   statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  title = "";
               }
            }

            setTrackTitle(title);
         }
         else if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(intentAction))
         {
         }
         else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(intentAction))
         {
            String message = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");

            // Errors from the service take the title line.
            if (message != null)
               setTrackTitle(message);
         }
      }
   }

   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Neither the success nor the error broadcast is acted upon here.
         if ("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action))
            return;
      }
   }

   /**
    * Applies results from the manager service. LOADED and EXPANDED both take the manager's current
    * playlist, reset repeat to OFF, apply the saved shuffle, sync with the service and redraw;
    * LOADED also saves the file and refreshes now-playing. NOT_LOADED falls back to expanding from
    * the resources.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive (Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.fenvanix.mississippiusa.Radio109424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before playlist is replaced, so it compares the service against the old
            // playlist; a service with no playlist counts as current.
            boolean playlistIsCurrent =
               (audioService != null &&
                (audioService.getPlaylist() == null ||
                 audioService.getPlaylist().isSameAs(playlist)));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist pl = Radio109424_PlaylistManager.getCurrentPlaylist();

            if (pl != null)
            {
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylist(playlist);

               refreshPlaylistView();
               savePlaylistFile();

               if (playlistIsCurrent)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               // Refreshing now-playing after the swap lets a paused service restart the blink for
               // the new playlist object.
               updateNowPlaying();

               if (audioService != null && isPlaylistCurrent() &&
                  audioService.getState() == AudioService.PlayerState.Paused)
               {
                  if (blinkTimer != null)
                     blinkTimer.start();
               }
            }
         }
         else if ("com.fenvanix.mississippiusa.Radio109424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else if ("com.fenvanix.mississippiusa.Radio109424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean playlistIsCurrent =
               (audioService != null &&
                (audioService.getPlaylist() == null ||
                 audioService.getPlaylist().isSameAs(playlist)));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist pl = Radio109424_PlaylistManager.getCurrentPlaylist();

            if (pl != null)
            {
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylist(playlist);

               refreshPlaylistView();

               if (playlistIsCurrent)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // Stops the animation even when the manager returned no playlist.
            stopRefreshAnim();
         }
         else if ("com.fenvanix.mississippiusa.Radio109424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.fenvanix.mississippiusa.Radio109424.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusStr = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
            PlaylistStatus status;

            if (statusStr != null)
            {
               // valueOf throws on an unknown status name.
               status = PlaylistStatus.valueOf(statusStr);

               switch (status)
               {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;

                  case ERROR_EXPANDING:
                  {
                     // Only an expansion failure affects the UI here, by stopping the refresh
                     // animation.
                     stopRefreshAnim();
                     break;
                  }

                  default:
                     break;
               }
            }
         }
      }
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Saves the scroll row and player position each time the screen leaves the foreground.
      savePosition();
      retaining = false;
   }

   /**
    * Saves the dialog state, the track info strings and the refresh flags that onCreate reads
    * back. The scroll offset is written only while the info dialog is showing; otherwise onCreate
    * falls back to 0.
    */
   @Override
   public void onSaveInstanceState (Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);

      outState.putString("LastBad7Html", lastBad7Html);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState (Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * For an expandable playlist it repeats the manager's last outcome: an EXPANDED status expands
    * again and SAVED reloads with a one-day maximum age; other statuses do nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdHelper.refresh();

         PlaylistStatus status = Radio109424_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks the instance as being kept across a configuration change, until the next onPause.
      retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the playlist unless a save is already running, cancels the sync task, unbinds and
    * unregisters everything set up in onStart, and drops the cached views so they are looked up
    * again.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable && !Radio109424_PlaylistManager.isSaving(this))
         savePlaylistFile();

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if (audioReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;
      stopRefreshAnim();
   }

   /**
    * Runs each time a managed dialog is shown. For the info dialog it fills each section and hides
    * the heading, divider and text of any empty one, with the title falling back to
    * track_has_no_title. For the progress dialog it starts the fetch that matches the item:
    * ShoutcastInfoTask for live streams when isNewBad7Html allows it, AssetInfoTask for assets and
    * ShoutcastTask for the rest.
    */
   @Override
   protected void onPrepareDialog (int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO)
      {
         // trackInfoView is created in onCreateDialog; without it, or once the dialog was closed,
         // there is nothing to fill.
         if (!showingTrackInfo || trackInfoView == null)
            return;

         TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

         if (titleTextView != null)
         {
            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
               trackInfoTitle :
               getString(R.string.track_has_no_title));

            titleTextView.setText(title);
         }

         View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = trackInfoView.findViewById(R.id.artist_line);
         TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
         boolean haveArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);

         if (haveArtist)
         {
            if (artistHeading != null)
               artistHeading.setVisibility(View.VISIBLE);

            if (artistLine != null)
               artistLine.setVisibility(View.VISIBLE);

            if (artistTextView != null)
            {
               artistTextView.setText(trackInfoArtist);
               artistTextView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (artistHeading != null)
               artistHeading.setVisibility(View.GONE);

            if (artistLine != null)
               artistLine.setVisibility(View.GONE);

            if (artistTextView != null)
               artistTextView.setVisibility(View.GONE);
         }

         View albumHeading = trackInfoView.findViewById(R.id.album_heading);
         View albumLine = trackInfoView.findViewById(R.id.album_line);
         TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
         boolean haveAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);

         if (haveAlbum)
         {
            if (albumHeading != null)
               albumHeading.setVisibility(View.VISIBLE);

            if (albumLine != null)
               albumLine.setVisibility(View.VISIBLE);

            if (albumTextView != null)
            {
               albumTextView.setText(trackInfoAlbum);
               albumTextView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (albumHeading != null)
               albumHeading.setVisibility(View.GONE);

            if (albumLine != null)
               albumLine.setVisibility(View.GONE);

            if (albumTextView != null)
               albumTextView.setVisibility(View.GONE);
         }

         View yearHeading = trackInfoView.findViewById(R.id.year_heading);
         View yearLine = trackInfoView.findViewById(R.id.year_line);
         TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
         boolean haveYear = (trackInfoYear != null && trackInfoYear.length() > 0);

         if (haveYear)
         {
            if (yearHeading != null)
               yearHeading.setVisibility(View.VISIBLE);

            if (yearLine != null)
               yearLine.setVisibility(View.VISIBLE);

            if (yearTextView != null)
            {
               yearTextView.setText(trackInfoYear);
               yearTextView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (yearHeading != null)
               yearHeading.setVisibility(View.GONE);

            if (yearLine != null)
               yearLine.setVisibility(View.GONE);

            if (yearTextView != null)
               yearTextView.setVisibility(View.GONE);
         }

         View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
         boolean haveShoutCast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);

         if (haveShoutCast)
         {
            if (shoutcastHeading != null)
               shoutcastHeading.setVisibility(View.VISIBLE);

            if (shoutcastLine != null)
               shoutcastLine.setVisibility(View.VISIBLE);

            if (shoutcastTextView != null)
            {
               shoutcastTextView.setText(trackInfoShoutcast);
               shoutcastTextView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (shoutcastHeading != null)
               shoutcastHeading.setVisibility(View.GONE);

            if (shoutcastLine != null)
               shoutcastLine.setVisibility(View.GONE);

            if (shoutcastTextView != null)
               shoutcastTextView.setVisibility(View.GONE);
         }

         View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = trackInfoView.findViewById(R.id.description_line);
         TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
         boolean haveDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);

         if (haveDescription)
         {
            if (descriptionHeading != null)
               descriptionHeading.setVisibility(View.VISIBLE);

            if (descriptionLine != null)
               descriptionLine.setVisibility(View.VISIBLE);

            if (descriptionTextView != null)
            {
               descriptionTextView.setText(trackInfoDescription);
               descriptionTextView.setVisibility(View.VISIBLE);

               // The saved scroll offset is restored only when there is a description, and it is
               // posted so it runs after layout.
               final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

               if (scrollView != null)
               {
                  scrollView.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        scrollView.scrollTo(0, trackInfoScrollY);
                     }
                  }
                  );
               }
            }
         }
         else
         {
            if (descriptionHeading != null)
               descriptionHeading.setVisibility(View.GONE);

            if (descriptionLine != null)
               descriptionLine.setVisibility(View.GONE);

            if (descriptionTextView != null)
               descriptionTextView.setVisibility(View.GONE);
         }

         return;
      }
      else if (id == DIALOG_GETTING_TRACK_INFO)
      {
         // pendingItem is set by the context menu or restored from saved state; null means the
         // request was dropped, so the progress dialog is removed.
         final AudioItem item = pendingItem;

         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               // A uri equal to lastBad7Html skips the network fetch and shows the info without
               // status data.
               if (isNewBad7Html(item.uri))
               {
                  pendingItem = item;
                  ShoutcastInfoTask.DownloadCallback listener = new Radio109424StatusPageCallback(this, item);

                  ShoutcastInfoTask task = new ShoutcastInfoTask(listener);

                  trackInfoTask = task;
                  task.execute(item.uri);
               }
               else
                  showTrackInfo(item, DownloadResult.empty());
            }
            else
            {
               pendingItem = item;
               TrackInfoCallback listener = new Radio109424TagsCallback(this, item);

               if (item.isAsset())
               {
                  AssetInfoTask task = new AssetInfoTask(listener);

                  trackInfoTask = task;

                  try
                  {
                     String path = item.uri;
                     String folder = playlist != null ? playlist.folder : null;

                     // Asset paths are relative to the playlist folder when one is set; for
                     // example folder f and uri a.mp3 give f/a.mp3.
                     if (folder != null && !"".equals(folder))
                        path = folder + "/" + path;

                     AssetFileDescriptor afd = getAssets().openFd(path);

                     task.execute(afd);
                  }
                  catch (IOException e)
                  {
                     // When the asset cannot be opened, the task is abandoned and a title-only
                     // info dialog is posted instead.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingItem = null;

                     if (handler != null)
                     {
                        final Handler handler_ = handler;

                        handler_.post(new Radio109424TitleOnlyTrackInfo(this, item));
                     }
                  }
               }
               else
               {
                  ShoutcastTask task = new ShoutcastTask(listener);

                  trackInfoTask = task;
                  task.execute(item.uri);
               }
            }
         }
         else
         {
            if (handler != null)
            {
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               );
            }
         }

         return;
      }
   }

   /**
    * Creates each managed dialog once. trackInfoView is kept so onPrepareDialog and
    * onSaveInstanceState can reach its views, and closing the info dialog clears showingTrackInfo
    * so it is not shown again after recreation.
    */
   @Override
   protected Dialog onCreateDialog (int id)
   {
      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            trackInfoView =
               LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog dlg =
               new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick (DialogInterface dialog, int whichButton)
                  {
                     showingTrackInfo = false;
                  }
               }
               )
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel (DialogInterface arg0)
                  {
                     showingTrackInfo = false;
                  }
               }
               )
               .create();

            return dlg;
         }

         case DIALOG_GETTING_TRACK_INFO:
         {
            ProgressDialog dialog = new ProgressDialog(this);

            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running task, and removeDialog makes the
            // next showDialog create a fresh dialog.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel (DialogInterface dialog)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            }
            );
            return dialog;
         }
      }

      return super.onCreateDialog(id);
   }

   @Override
   protected void onToolbarSwatchReady (int color, int textColor)
   {
      // A color of -1 leaves the control background alone; the text color is passed on in every
      // case, where -1 means the theme default.
      if (color != -1)
      {
         toolbarColor = color;
         LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);

         if (controlLayout != null)
            controlLayout.setBackgroundColor(toolbarColor);
      }

      applyToolbarColor(textColor);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * The group id carries the action and the item id carries the row index, which
    * onContextItemSelected reads back. Group 6 is track info, 1 to 3 are the sound types and 4 is
    * sharing; the sound entries depend on their allowed flags, and the ringtone entry also on
    * phone capability.
    */
   @Override
   public void onCreateItemContextMenu (ContextMenu menu, int index)
   {
      if (playlist == null || !playlist.isValidIndex(index))
         return;

      AudioItem item = playlist.getItem(index);

      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
         menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneAllowed && isPhoneCapable())
         menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

      if (notificationAllowed)
         menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

      if (alarmAllowed)
         menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

      if (shareAllowed)
         menu.add(4, index, 0, R.string.audio_context_menu_share);
   }

   /**
    * Dispatches on the group set in onCreateItemContextMenu, with the row index as the item id;
    * the groups beyond those added there act on the cache and the service for that row. Most
    * groups return true directly; only 11, 14 and 15 break out to the closing analytics calls.
    */
   @Override
   public boolean onContextItemSelected (MenuItem item)
   {
      int index = item.getItemId();
      AudioItem audioItem = null;

      // An item id of -1 is not a row index, so the base class handles it.
      if (index == -1)
         return super.onContextItemSelected(item);

      switch (item.getGroupId())
      {
         case 1:
         {
            if (ringtoneAllowed)
            {
               // Without write-settings permission the system settings screen is asked for first,
               // and onActivityResult then calls requestRingtone.
               if (canWriteSettings())
                  requestRingtone(1, index);
               else
                  requestWriteSettings(1, index);
            }

            return true;
         }

         case 2:
         {
            if (notificationAllowed)
            {
               if (canWriteSettings())
                  requestRingtone(2, index);
               else
                  requestWriteSettings(2, index);
            }

            return true;
         }

         case 3:
         {
            if (alarmAllowed)
            {
               if (canWriteSettings())
                  requestRingtone(3, index);
               else
                  requestWriteSettings(3, index);
            }

            return true;
         }

         case 4:
         {
            Intent intent = null;

            if (!shareAllowed)
               return true;

            if (playlist != null)
            {
               audioItem = playlist.getItem(index);

               if (audioItem != null)
               {
                  String trackName = listeningTo(audioItem);

                  // listeningTo wraps its text in listening_to, so this fallback applies only if
                  // that string formats to empty.
                  if (trackName.length() == 0)
                     trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, trackName);
               }
               else
               {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  return true;
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return true;
            }

            if (intent != null)
               startActivity(intent);

            return true;
         }

         case 6:
         {
            if (playlist != null)
            {
               audioItem = playlist.getItem(index);

               if (audioItem != null)
               {
                  pendingItem = audioItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }

            return true;
         }

         // Downloads the track and plays it when done. The cache service gets a PendingIntent that
         // starts AudioService with this index, the playlist id, the title and a nested
         // PendingIntent for loading the playlist file. Live streams and non-downloadable items
         // are skipped, and without a bound cache service the same request goes out as a DOWNLOAD
         // intent.
         case 11:
         {
            if (playlist == null)
               return true;

            final AudioItem item2 = playlist.getItem(index);

            if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream())
               return true;

            // Separate request codes keep the two PendingIntents apart, since the platform hands
            // back the same PendingIntent for equal intents with equal request codes.
            int requestCode = RequestCodes.next();
            Playlist pl = playlist;
            String title = item2.title;
            Intent embeddedIntent =
               new Intent("com.fenvanix.mississippiusa.audio.action.PLAY",
                  null, this, AudioService.class);

            embeddedIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);
            embeddedIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);

            if (pl != null)
               embeddedIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", pl.id);

            embeddedIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX", Radio109424_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty())
               embeddedIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);

            Intent loadIntent = Radio109424_PlaylistManager.createLoadIntent(this, "Radio109424_playlist.json");
            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

            embeddedIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, embeddedIntent, 0);

            if (pendingIntent == null)
            {
               Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               return true;
            }

            if (audioCacheService != null)
               audioCacheService.download(item2.uri, false, true, pendingIntent);
            else
            {
               Intent intent =
                  new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                     null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", item2.uri);
               intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
               intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", pendingIntent);
               startService(intent);
            }

            break;
         }

         // Only queues the download; the fallback intent sets AUTOPLAY to false and carries no
         // play intent.
         case 12:
         {
            if (playlist == null)
               return true;

            final AudioItem item2 = playlist.getItem(index);

            if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream())
               return true;

            if (audioCacheService != null)
               audioCacheService.queueDownload(item2.uri);
            else
            {
               Intent intent =
                  new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                     null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", item2.uri);
               intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
               startService(intent);
            }

            return true;
         }

         // Cancelling needs the bound cache service; without it nothing is sent.
         case 13:
         {
            if (playlist == null || audioCacheService == null)
               return true;

            AudioItem item2 = playlist.getItem(index);

            if (item2 == null)
               return true;

            audioCacheService.cancelDownload(item2.uri);
            return true;
         }

         // Pause acts only when the row is the service's current track of this same playlist.
         case 16:
         {
            if (audioService == null || playlist == null)
               return true;

            boolean isCurrent =
               (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index));

            if (isCurrent)
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               Intent serviceIntent2 = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass());

               startService(serviceIntent2);
            }

            return true;
         }

         // Stop follows the same rule as pause: only the service's current track of this playlist
         // is affected.
         case 17:
         {
            if (audioService == null || playlist == null)
               return true;

            boolean isCurrent =
               (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index));

            if (isCurrent)
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               Intent serviceIntent2 = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());

               startService(serviceIntent2);
            }

            return true;
         }

         // Resets the saved progress for the row's uri to 0, and for the playing row also resets
         // the service position. Without a cache service a row that is not playing is left
         // unchanged; any reset redraws the list.
         case 18:
         {
            boolean doSeek = false;

            if (audioService == null || playlist == null)
               return true;

            boolean isCurrent =
               (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index));

            if (isCurrent)
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               audioService.resetPosition();

               if (audioCacheService != null)
                  audioCacheService.setProgress2(playlist.getUri(index), 0);

               doSeek = true;
            }
            else if (audioCacheService != null)
            {
               audioCacheService.setProgress2(playlist.getUri(index), 0);
               doSeek = true;
            }

            if (doSeek)
            {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();

               return true;
            }
            else
               return true;
         }

         // Deletes the cached copy through the bound service, or through a DELETE intent when it
         // is not bound.
         case 19:
         {
            if (playlist == null)
               return true;

            AudioItem item2 = playlist.getItem(index);

            if (item2 == null)
               return true;

            if (audioCacheService != null)
               audioCacheService.deleteItem(item2.uri);
            else
            {
               Intent intent =
                  new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE",
                     null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", item2.uri);
               startService(intent);
            }

            return true;
         }

         // Both groups start playback of the row through playTrack.
         case 14:
         case 15:
         {
            playTrack(index);
            break;
         }

         default:
            return super.onContextItemSelected(item);
      }

      analyticsEvent();
      getActivityTitleForAnalytics();
      return true;
   }

   /**
    * Request codes are the menu groups passed by requestRingtone, and a grant applies the stored
    * pendingItemIndex. The pending request is cleared for every code, including codes handed to
    * the base class.
    */
   @Override
   public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               applyRingtone(pendingItemIndex, 1);

            break;
         }

         case 2:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               applyRingtone(pendingItemIndex, 2);

            break;
         }

         case 3:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               applyRingtone(pendingItemIndex, 4);

            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      pendingRingtoneType = -1;
      pendingItemIndex = -1;
   }

   /**
    * Code 50 returns from the write-settings screen. The result code is ignored and
    * canWriteSettings decides; on success requestRingtone still checks the storage permission
    * before anything is applied.
    */
   @Override
   protected void onActivityResult (int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingRingtoneType != -1 && pendingItemIndex != -1)
               requestRingtone(pendingRingtoneType, pendingItemIndex);
         }
         else
         {
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public boolean onPrepareOptionsMenu (Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }
}
