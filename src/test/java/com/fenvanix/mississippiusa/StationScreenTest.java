/*
 * Runs each test once for Radio109393 and once for Radio109414, opening the station by tapping its
 * launcher row and waiting until AudioService plays. The static helpers are shared with
 * StationsTest. Expected values follow the server's .pls answer: one entry, with its stream at
 * localhost:18093/<mount>/stream and the title "<mount> live", so every list the app builds holds
 * a single track.
 */
package com.fenvanix.mississippiusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.util.Collection;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A station's screen, opened from the launcher as the app joins it, against the stand-in server:
 * Radio109393 (a screen of the first commit) and Radio109414 (one on RadioStationActivity).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations()
	{
		return Arrays.asList(new Object[][] {{"Radio109393"}, {"Radio109414"}});
	}

	private final String station;
	private final String mount;
	private final String stationClass;

	public StationScreenTest(String station)
	{
		this.station = station;
		// Lowercased station name, e.g. Radio109414 gives radio109414; it is used as the mount in
		// stream addresses, titles and admin.cgi paths.
		mount = station.toLowerCase();
		stationClass = "com.fenvanix.mississippiusa." + station;
	}

	/** Opens a station from the launcher's list and waits until it plays. */
	static Activity open(String station) throws Exception
	{
		Host.stationServer();
		Activity launcher = Host.launch();
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// The row index is the position of the full class name in station_classes, the same order
		// the launcher lists its rows in.
		shadowOf(list).performItemClick(Arrays.asList(launcher.getResources().getStringArray(R.array.station_classes)).indexOf(station));
		Activity screen = Host.next(launcher);
		// service() is null until the service runs, so it is checked before isPlaying is called.
		assertTrue("does not play", Host.runUntil(() -> service() != null && service().isPlaying(), 10000));
		return screen;
	}

	static AudioService service()
	{
		return Host.running(AudioService.class);
	}

	static void click(Activity screen, int id) throws Exception
	{
		screen.findViewById(id).performClick();
		// Settles before returning, so callers can assert on the service, preferences and toasts
		// straight after the click.
		Host.settle();
	}

	static boolean shown(Activity screen, int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static RoboMenuItem contextItem(int group, int position)
	{
		// The item id carries the row position and the group id is set separately; assertTrackInfo
		// passes group 6 and position 0.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	/** Track info from a row's context menu: the dialog shows the server's listeners and song. */
	static void assertTrackInfo(Activity screen, String mount) throws Exception
	{
		// The song query decodes to Magnolia Moon, which the dialog title must end with.
		assertTrue(Host.answers("/" + mount + "/admin.cgi?mode=updinfo&song=Magnolia%20Moon"));
		HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:" + Host.STATION_PORT + "/" + mount + "/stream").openConnection();
		// Reading one byte makes sure the server's stream handler has counted this connection,
		// which the expected "Listeners: 1 (1 unique)" depends on.
		listener.getInputStream().read();
		try
		{
			screen.onContextItemSelected(contextItem(6, 0));
			assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null
				&& ShadowDialog.getLatestDialog().isShowing(), 10000));
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Magnolia Moon"));
			assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 1 (1 unique)"));
		}
		finally
		{
			// Disconnecting lets the server drop this listener once a write to it fails, so the
			// count does not carry into later checks.
			listener.disconnect();
		}
	}

	@Test
	public void opensFromTheLauncherExpandsItsListAndPlaysTheStream() throws Exception
	{
		Activity screen = open(stationClass);
		assertEquals("http://localhost:18093/" + mount + "/stream", service().getCurrentItem().uri);
		assertTrue(new File(screen.getFilesDir(), station + "_playlist.json").exists());
		assertTrue(shown(screen, R.id.pause));
		assertFalse(shown(screen, R.id.play));
		// Title1 of the .pls answer is the mount followed by " live".
		assertEquals(mount + " live", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void theControlsPauseResumeStopAndStepThroughTheList() throws Exception
	{
		Activity screen = open(stationClass);
		click(screen, R.id.pause);
		assertTrue(service().isPaused());
		assertTrue(shown(screen, R.id.play));
		click(screen, R.id.play);
		assertTrue(Host.runUntil(() -> service().isPlaying(), 5000));
		assertTrue(shown(screen, R.id.pause));
		// With a one-track list, both next and prev land back on index 0 and must play again.
		for (int id : new int[] {R.id.next, R.id.prev})
		{
			click(screen, id);
			assertTrue(Host.runUntil(() -> service().isPlaying(), 5000));
			assertEquals(0, service().getPlaylist().getCurrentIndex());
		}
		click(screen, R.id.stop);
		assertTrue(service().isStopped());
		assertTrue(shown(screen, R.id.play));

		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// Tapping the first row starts playback again from the stopped state.
		rows.getChildAt(0).performClick();
		assertTrue(Host.runUntil(() -> service().isPlaying(), 5000));
	}

	@Test
	public void shuffleAndRepeatAreSavedAndShown() throws Exception
	{
		Activity screen = open(stationClass);
		// Mode 0 is MODE_PRIVATE; the app is expected to keep its playlist and repeat modes in
		// this file.
		android.content.SharedPreferences prefs = screen.getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", 0);
		click(screen, R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// The menu sets ALL_TRACKS directly, so the next indicator click, which steps from
		// ALL_TRACKS to OFF, is expected to give OFF.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoShowsTheServersListenersAndSong() throws Exception
	{
		assertTrackInfo(open(stationClass), mount);
	}

	@Test
	public void shareSendsWhatIsPlaying() throws Exception
	{
		Activity screen = open(stationClass);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is "Listening to ", then the track title, a space and the stream
		// address.
		assertEquals("Listening to " + mount + " live http://localhost:18093/" + mount + "/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListAgainAndASecondStartLoadsIt() throws Exception
	{
		Activity screen = open(stationClass);
		File saved = new File(screen.getFilesDir(), station + "_playlist.json");
		// Deleting the file first proves that the refresh writes it again.
		assertTrue(saved.delete());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertTrue(Host.runUntil(saved::exists, 10000));

		Host.finish(screen);
		Host.answers("/" + mount + "/admin.cgi?mode=delay&ms=60000");
		try
		{
			// The station's .pls is held for a minute, so only the saved list can play within open()'s ten seconds.
			open(stationClass);
		}
		finally
		{
			// Puts the delay back even when the test fails, so later tests get the .pls answer at
			// once.
			Host.answers("/" + mount + "/admin.cgi?mode=delay&ms=0");
		}
	}

	@Test
	public void stateSurvivesRecreation() throws Exception
	{
		Activity screen = open(stationClass);
		Activity again = Host.recreate(screen);
		assertTrue(service().isPlaying());
		// One row, because the expanded list holds only the single .pls entry.
		assertEquals(1, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(mount + " live", ((TextView) again.findViewById(R.id.track_title)).getText().toString());
		assertTrue(shown(again, R.id.pause));
	}
}
