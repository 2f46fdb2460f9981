/*
 * Owns one MediaPlayer and the current Playlist and drives them from start commands: PLAY picks a
 * track, loading another list by id first when needed, PAUSE, STOP, NEXT and PREV move through the
 * list, and completion advances on its own. Every change of state, track, text, position or error
 * goes out as a local broadcast, and a notification follows the state while a track is loaded.
 * Playlist managers hand in lists through the static onPlaylistLoaded, which reaches the running
 * service through instance and the main-thread handler. A track plays only once prepareAsync
 * reports back in onPrepared.
 */
package com.fenvanix.mississippiusa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the current track of the playlist a station screen hands it, with android.media.MediaPlayer,
 * and reports by local broadcasts. Screens bind it (START) and send it PLAY, PAUSE, STOP, NEXT, PREV.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.fenvanix.mississippiusa.audio.action.";
	private static final String EXTRA = "com.fenvanix.mississippiusa.extra.";
	private static final String BROADCAST = "com.fenvanix.mississippiusa.broadcast.";
	private static final String CHANNEL = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** Lists that the playlist managers loaded, by id, for a PLAY that names a list by id. */
	private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();
	/**
	 * Set in onCreate and cleared in onDestroy only while it is still this service, so a newer
	 * instance is not wiped; read from any thread by onPlaylistLoaded.
	 */
	private static volatile AudioService instance;

	/**
	 * Taken from PLAY's PLAYER_TYPE extra, kept when the extra is absent, and echoed in every
	 * STATE_CHANGED broadcast.
	 */
	public int playerType;

	/**
	 * Brings loaded lists onto the main thread, where the service's other fields are used.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	private String nowPlayingText;
	private boolean autoPlay;
	/**
	 * The id of the list a PLAY is waiting for, with the track index to start at; null when
	 * nothing waits.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent gives a null action, which matches none of the branches below.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
			String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// Switches only to a list that differs from the current one; otherwise the index
			// applies to the list already held.
			if (id != null && (playlist == null || !id.equals(playlist.id)))
			{
				playById(id, index, intent);
			}
			else
			{
				play(index);
			}
		}
		else if (getPauseAction().equals(action))
		{
			// Pauses only from Playing; a pause while preparing or stopped is ignored.
			if (state == PlayerState.Playing)
			{
				player.pause();
				setState(PlayerState.Paused);
			}
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getNextAction().equals(action))
		{
			// advance returns whether there is a track to go to; with none, NEXT does nothing.
			if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
			{
				play(playlist.getCurrentIndex());
			}
		}
		else if (getPrevAction().equals(action))
		{
			if (playlist != null && playlist.size() > 0)
			{
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		// The system does not recreate the service after killing it unless start commands are
		// still pending.
		return START_NOT_STICKY;
	}

	/** A PLAY for a list this service does not hold: take it from the loaded lists, or have it loaded. */
	private void playById(String id, int index, Intent intent)
	{
		Playlist loaded = loadedPlaylists.get(id);
		if (loaded != null)
		{
			setPlaylist(loaded);
			play(index);
			return;
		}
		// Index and title wait here until onPlaylistLoaded delivers this id; a later PLAY for
		// another id replaces them, so a late list is only stored.
		pendingPlaylistId = id;
		pendingIndex = index;
		setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
		PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		try
		{
			// Without a load intent the PLAY just waits for some manager to load the list.
			if (load != null)
			{
				load.send();
			}
		}
		catch (PendingIntent.CanceledException e)
		{
			// A cancelled load will never answer, so the wait is dropped and the error reported.
			pendingPlaylistId = null;
			broadcastError(e.toString());
		}
	}

	@Override
	public void onDestroy()
	{
		release();
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	/** A playlist manager read a fresh list; a PLAY waiting for it can go on. */
	public static void onPlaylistLoaded(Playlist loaded)
	{
		if (loaded == null || loaded.id == null)
		{
			return;
		}
		loadedPlaylists.put(loaded.id, loaded);
		// Copied to a local so onDestroy clearing instance cannot null it between the check and
		// the use.
		final AudioService service = instance;
		if (service != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// On the main thread now; only the list the service waits for is played,
					// others stay stored for a later PLAY by id.
					if (loaded.id.equals(service.pendingPlaylistId))
					{
						service.pendingPlaylistId = null;
						service.setPlaylist(loaded);
						service.play(service.pendingIndex);
					}
				}
			});
		}
	}

	/** A playlist manager expanded this list into a new one: the old object is no longer current. */
	public static void onPlaylistExpanded(Playlist superseded)
	{
		if (superseded != null && superseded.id != null)
		{
			// The two-argument remove deletes the entry only while it still maps to this very
			// object, so a newer list stored under the same id stays.
			loadedPlaylists.remove(superseded.id, superseded);
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
		{
			// The list mirrors the player state from here on, as setState keeps updating it.
			playlist.playerState = state;
			if (autoPlay && state == PlayerState.Stopped && playlist.size() > 0)
			{
				// A current index below zero starts the first track: for -1, max gives 0.
				play(Math.max(playlist.getCurrentIndex(), 0));
			}
		}
	}

	/** When set, a list handed over while stopped starts playing on its own. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public String getPrevAction()
	{
		return ACTION + "PREV";
	}

	public PlayerState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	/** Playing from the network rather than from a file on the device. */
	public boolean isStreaming()
	{
		return isPlaying() && currentItem != null && !currentItem.isAsset();
	}

	public boolean hasTrack()
	{
		return currentItem != null && state != PlayerState.Stopped;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** The position in milliseconds, or -1 when there is none. */
	public int getPosition()
	{
		// MediaPlayer has no usable position before onPrepared or after release, so -1 means no
		// position.
		if (player == null || state == PlayerState.Stopped || state == PlayerState.Preparing)
		{
			return -1;
		}
		return player.getCurrentPosition();
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	/** The current track starts from its beginning next time. */
	public void resetPosition()
	{
		if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused))
		{
			player.seekTo(0);
			broadcastPosition(0);
		}
	}

	private void play(int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
		{
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// Resume: the same index and the same track while paused restart the existing player
		// without preparing again.
		if (state == PlayerState.Paused && index == playlist.getCurrentIndex()
			&& AudioItem.areSame(currentItem, playlist.getItem(index)))
		{
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		// The old player is released first so only one MediaPlayer exists; setCurrentIndex
		// precedes getItem so the list and currentItem agree.
		release();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				String folder = playlist.folder;
				// Asset tracks are looked up under the list's folder when it has one: folder
				// "music" and uri "a.mp3" open "music/a.mp3". The descriptor is closed when the
				// try block ends, after setDataSource.
				try (AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty()
					? currentItem.uri : folder + "/" + currentItem.uri))
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			}
			else
			{
				player.setDataSource(currentItem.uri);
			}
			// Listeners get the text, the Preparing state and the new track before preparation
			// starts; onPrepared then moves to Playing.
			setNowPlayingText(describe(currentItem));
			setState(PlayerState.Preparing);
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			player.prepareAsync();
			// Keeps the service in the foreground, with its notification, while a track is loaded.
			startForeground(NOTIFICATION_ID, notification());
		}
		catch (IOException | RuntimeException e)
		{
			// Data-source failures, such as a missing asset (IOException) or a rejected uri
			// (RuntimeException), drop the player, report the error and end in Stopped.
			release();
			broadcastError(currentItem.title + ": " + e.getMessage());
			setState(PlayerState.Stopped);
		}
	}

	private static String describe(AudioItem item)
	{
		// Example: title "Song", artist "Band", album "" and year "1999" give "Song - Band -
		// 1999"; with no title no separator comes before the first part.
		StringBuilder text = new StringBuilder(item.title != null ? item.title : "");
		for (String part : new String[] {item.artist, item.album, item.year})
		{
			if (part != null && !part.isEmpty())
			{
				text.append(text.length() > 0 ? " - " : "").append(part);
			}
		}
		return text.toString();
	}

	private void stop()
	{
		release();
		// true also removes the notification, which setState does not repost for Stopped.
		stopForeground(true);
		setState(PlayerState.Stopped);
		broadcastPosition(0);
	}

	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Callbacks from any MediaPlayer other than the current one are ignored.
		if (mp == player)
		{
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp == player)
		{
			// advance returns false when no track follows, and playback then stops; otherwise the
			// finished player is released before play builds the next.
			if (playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
			{
				release();
				currentItem = null;
				play(playlist.getCurrentIndex());
			}
			else
			{
				stop();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		broadcastError(getString(R.string.error_playing_track, currentItem != null ? currentItem.title : "", what));
		stop();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// after it.
		return true;
	}

	private void setState(PlayerState newState)
	{
		// The playlist keeps a copy of the state, and every change is broadcast with playerType;
		// the notification is refreshed for every state but Stopped.
		state = newState;
		if (playlist != null)
		{
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcast(intent);
		if (newState != PlayerState.Stopped)
		{
			getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
		}
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	private void broadcastPosition(int position)
	{
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		broadcast(intent);
	}

	private void broadcastError(String message)
	{
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		// Receivers must list CATEGORY_DEFAULT in their IntentFilter, since every category of the
		// intent has to be in the filter to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** The playback notification: opens the playing station's screen (the list's id is its class). */
	private android.app.Notification notification()
	{
		NotificationManager manager = getSystemService(NotificationManager.class);
		// Channels exist from API 26 on; this one is created the first time and reused after.
		if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL) == null)
		{
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
				getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Intent open = new Intent();
		if (playlist != null && playlist.id != null)
		{
			// Without a list id the intent names no class.
			open.setClassName(this, playlist.id);
		}
		open.putExtra("fromNotification", true);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Ongoing only while playing, so a paused notification can be swiped away; the icon shows
		// play while playing and pause otherwise. UPDATE_CURRENT replaces the extras of an
		// existing pending intent.
		return new NotificationCompat.Builder(this, CHANNEL)
			.setSmallIcon(state == PlayerState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
			.setContentTitle(nowPlayingText)
			.setContentText(state.name())
			.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
			.setOngoing(state == PlayerState.Playing)
			.build();
	}
}
