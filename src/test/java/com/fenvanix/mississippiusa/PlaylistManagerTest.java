/*
 * Drives Radio109393_PlaylistManager with intents sent through startService and checks the local
 * broadcasts it answers with. setUp registers one receiver that appends every matching broadcast
 * to received. await waits for a named broadcast, returns it, and drops it along with everything
 * before it, so each step only sees broadcasts sent after the previous step. The first test runs
 * five steps in a fixed order, each relying on the file the step before left behind: a load with
 * no file, an expand that saves, a fresh load, a stale load and a load of an empty file.
 */
package com.fenvanix.mississippiusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio109393's playlist manager driven as its screen drives it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String PREFIX = Radio109393_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.fenvanix.mississippiusa.PlaylistManager.extra.";
	private static final String FILE = "Radio109393_playlist.json";

	private Application app;
	private final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception
	{
		Host.stationServer();
		// Sets the radio109393 .pls delay back to zero, because cancelStopsAnExpandInFlight raises
		// it to 5000 ms and never lowers it.
		Host.answers("/radio109393/admin.cgi?mode=delay&ms=0");
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			filter.addAction(PREFIX + "broadcast." + b);
		}
		// A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that category
		// too, while a filter that lists it still matches broadcasts without it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
	}

	private Intent await(String broadcast) throws Exception
	{
		Host.runUntil(() -> find(broadcast) != null, 10000);
		Intent intent = find(broadcast);
		assertNotNull("no " + broadcast + " in " + received, intent);
		// Clears received up to and including the match: waiting for EXPANDED in [EXPANDED, SAVED]
		// leaves [SAVED] for the next await.
		received.subList(0, received.indexOf(intent) + 1).clear();
		return intent;
	}

	private Intent find(String broadcast)
	{
		for (Intent intent : received)
		{
			if (intent.getAction().equals(PREFIX + "broadcast." + broadcast))
			{
				return intent;
			}
		}
		return null;
	}

	private Intent load(long maxAge)
	{
		Intent intent = Radio109393_PlaylistManager.createLoadIntent(app, FILE);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	private void expand()
	{
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		template.id = "com.fenvanix.mississippiusa.Radio109393";
		// Only the id is set on the template, and the test expects that id back as PLAYLIST_ID in
		// PLAYLIST_EXPANDED.
		Radio109393_PlaylistManager.setCurrentPlaylist(template.build());
		Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Radio109393_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio109393_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio109393_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio109393_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio109393_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// With saving on, PLAYLIST_SAVED is expected after PLAYLIST_EXPANDED, and FILE is expected
		// to exist in the app's files directory.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		app.startService(intent);
	}

	@Test
	public void loadsExpandsSavesAndJudgesTheFileByAge() throws Exception
	{
		app.startService(load(Radio109393_PlaylistManager.AGE_ONE_DAY_MILLISECS));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		expand();
		assertEquals("com.fenvanix.mississippiusa.Radio109393", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = Radio109393_PlaylistManager.getCurrentPlaylist();
		assertEquals(1, expanded.size());
		// The single entry is File1 of the server's .pls answer for radio109393 on port 18093.
		assertEquals("http://localhost:18093/radio109393/stream", expanded.getUri(0));
		assertTrue(expanded.getItem(0).type.isLiveStream());
		await("PLAYLIST_SAVED");
		File file = app.getFileStreamPath(FILE);
		assertTrue(file.exists());

		app.startService(load(Radio109393_PlaylistManager.AGE_ONE_DAY_MILLISECS));
		await("PLAYLIST_LOADED");
		Playlist loaded = Radio109393_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded != expanded && loaded.isSameAs(expanded));
		assertEquals(expanded.getUri(0), loaded.getUri(0));
		assertEquals(expanded.getItem(0).title, loaded.getItem(0).title);
		assertEquals(PlaylistStatus.FRESH, Radio109393_PlaylistManager.getStatus(app));

		// The file is moved two days back against a one-day limit, so the same file now loads as
		// STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * Radio109393_PlaylistManager.AGE_ONE_DAY_MILLISECS));
		app.startService(load(Radio109393_PlaylistManager.AGE_ONE_DAY_MILLISECS));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// The empty file is present and new, so neither NOT_FOUND nor STALE applies; only reading
		// it can fail, which gives ERROR_LOADING.
		assertTrue(file.delete() && file.createNewFile());
		app.startService(load(Radio109393_PlaylistManager.AGE_ONE_DAY_MILLISECS));
		assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsAnExpandInFlight() throws Exception
	{
		assertTrue(Host.answers("/radio109393/admin.cgi?mode=delay&ms=5000"));
		expand();
		Host.runUntil(() -> Radio109393_PlaylistManager.isExpanding(app), 5000);
		Thread.sleep(1000); // the manager creates its expander just after it reports EXPANDING
		app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Radio109393_PlaylistManager.class));
		long start = System.currentTimeMillis();
		assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		// The .pls answer is held for 5000 ms and about 1000 ms of that has already passed, so an
		// ERROR within 4000 ms of the cancel shows that the cancel ended the expand rather than
		// the held answer arriving.
		assertTrue(System.currentTimeMillis() - start < 4000);
	}
}
