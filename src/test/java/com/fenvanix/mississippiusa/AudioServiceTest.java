/*
 * Drives AudioService under Robolectric by calling onStartCommand with play, pause, next, previous
 * and stop intents, advancing the main looper after each one. It checks the states the service
 * broadcasts locally, along with the playlist's index and player state. Every decoded file lasts
 * 200 ms, so idling 250 ms lets a track finish and shows what the repeat mode does next.
 */
package com.fenvanix.mississippiusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String EXTRA = "com.fenvanix.mississippiusa.extra.";
	/**
	 * Every STATE extra the service broadcasts, in order; assertStates compares the list and then
	 * clears it.
	 */
	private final List<String> states = new ArrayList<String>();
	private AudioService service;
	private Playlist list;

	@Before
	public void setUp()
	{
		// The device's decoder: each file lasts 200 ms and is ready 10 ms after prepareAsync.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 10));
		service = Robolectric.buildService(AudioService.class).create().get();
		IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}, filter);
		list = new Playlist.PlaylistExpander("list", "List").expand(
			new String[] {"http://localhost/1.mp3", "http://localhost/2.mp3", "http://localhost/3.mp3"},
			new String[] {"One", "Two", "Three"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
		service.setPlaylist(list);
	}

	private void send(String action, int index)
	{
		Intent intent = new Intent(action, null, service, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		// Start id 1 is passed every time; the 20 ms idle covers the 10 ms preparation, so a play
		// has reached Playing before the next assertion.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private void assertStates(String... expected)
	{
		assertEquals(Arrays.asList(expected), states);
		states.clear();
	}

	@Test
	public void playsPausesResumesAndStops()
	{
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		send(service.getPlayAction(), 1);
		// A first play broadcasts Preparing and then Playing, while resuming from pause below
		// broadcasts only Playing.
		assertStates("Preparing", "Playing");
		assertEquals(1, list.getCurrentIndex());
		assertEquals("Two", service.getNowPlayingText());
		assertEquals(AudioService.PlayerState.Playing, list.playerState);
		send(service.getPauseAction(), 0);
		assertStates("Paused");
		send(service.getPlayAction(), 1);
		assertStates("Playing");
		send(service.getStopAction(), 0);
		assertStates("Stopped");
		assertEquals(-1, service.getPosition());
		assertFalse(service.hasTrack());
	}

	@Test
	public void nextPreviousAndTheEndOfATrackFollowTheRepeatMode()
	{
		send(service.getPlayAction(), 2);
		// Next from the last track wraps to 0, and previous from 0 wraps back to 2, before any
		// repeat mode is set.
		send(service.getNextAction(), 0);
		assertEquals(0, list.getCurrentIndex());
		send(service.getPrevAction(), 0);
		assertEquals(2, list.getCurrentIndex());
		states.clear();

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// 250 ms outlasts the 200 ms track, so with ALL_TRACKS the end of track 2 moves playback
		// on to track 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// With ONE_TRACK the finished track starts again, so the index stays 0 and playback
		// continues.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		send(service.getPlayAction(), 2);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		states.clear();
		// With repeat OFF, the end of the last track gives a single Stopped state and nothing
		// after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertStates("Stopped");
	}
}
