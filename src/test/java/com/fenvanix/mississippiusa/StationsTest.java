/*
 * Runs two tests for each of 24 stations, reusing StationScreenTest's helpers. The first test
 * checks the stream address, the saved list, the play and pause buttons and the track-info dialog.
 * The second clicks through the shuffle and repeat indicators. The mount is the lowercased station
 * name, as in StationScreenTest.
 */
package com.fenvanix.mississippiusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Each station's screen opened from the launcher: it expands its list through its own manager
 * from the stand-in server, plays the stream with the controls following the service, and its
 * track-info dialog shows the server's listeners and song through its own callback classes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations()
	{
		return Arrays.asList(new Object[][] {
			{"Radio109396"}, {"Radio109397"}, {"Radio109398"}, {"Radio109399"}, {"Radio109400"}, {"Radio109401"}, {"Radio109402"}, {"Radio109403"}, {"Radio109405"}, {"Radio109407"}, {"Radio109409"}, {"Radio109411"}, {"Radio109412"}, {"Radio109413"}, {"Radio109416"}, {"Radio109419"}, {"Radio109423"}, {"Radio109424"}, {"Radio109425"}, {"Radio109426"}, {"Radio109427"}, {"Radio109414"}, {"Radio109417"}, {"Radio109421"},
		});
	}

	private final String station;

	public StationsTest(String station)
	{
		this.station = station;
	}

	@Test
	public void expandsPlaysAndShowsTrackInfo() throws Exception
	{
		Activity screen = StationScreenTest.open("com.fenvanix.mississippiusa." + station);
		String mount = station.toLowerCase();
		assertEquals("http://localhost:18093/" + mount + "/stream", StationScreenTest.service().getCurrentItem().uri);
		// The list file uses the station name as written, not the lowercased mount.
		assertTrue(new File(screen.getFilesDir(), station + "_playlist.json").exists());
		assertTrue(StationScreenTest.shown(screen, R.id.pause));
		assertFalse(StationScreenTest.shown(screen, R.id.play));
		StationScreenTest.assertTrackInfo(screen, mount);
	}

	@Test
	public void theShuffleAndRepeatIndicatorsStepThroughTheirModes() throws Exception
	{
		Activity screen = StationScreenTest.open("com.fenvanix.mississippiusa." + station);
		// Two shuffle clicks must give SHUFFLE then SEQUENTIAL, and three repeat clicks must give
		// ONE_TRACK, ALL_TRACKS, OFF. So each test assumes a station starts at SEQUENTIAL and OFF,
		// and it leaves the station there.
		for (Playlist.ShuffleMode mode : new Playlist.ShuffleMode[] {Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL})
		{
			StationScreenTest.click(screen, R.id.indicator_shuffle);
			assertEquals(mode, StationScreenTest.service().getPlaylist().shuffleMode);
		}
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF})
		{
			StationScreenTest.click(screen, R.id.indicator_repeat);
			assertEquals(mode, StationScreenTest.service().getPlaylist().repeatMode);
		}
	}
}
