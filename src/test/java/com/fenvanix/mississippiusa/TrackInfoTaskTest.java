/*
 * Robolectric tests that run the station status and tag-reading tasks against a local test server
 * started through Host, and check what their callbacks deliver. Each callback appends its result
 * to a shared list, and the tests wait for a set number of entries before asserting on them by
 * position. The last test goes through the station screen itself and checks that a file's tags end
 * up in the track-info dialog.
 */
package com.fenvanix.mississippiusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private static final String SERVER = "http://localhost:" + Host.STATION_PORT;
	/**
	 * Shared by every callback in a test, so the order of entries is the order in which the
	 * callbacks ran.
	 */
	private final List<Object> results = new ArrayList<Object>();

	private final ShoutcastInfoTask.DownloadCallback statusCallback = new ShoutcastInfoTask.DownloadCallback()
	{
		@Override
		public void onDownloaded(DownloadResult result)
		{
			results.add(result);
		}

		@Override
		public void onError(String url, int errorCode)
		{
			// Errors are stored as "url code" strings, which lets them be compared with a plain
			// equality check.
			results.add(url + " " + errorCode);
		}
	};

	private void await(int count) throws Exception
	{
		// Polls for up to 10000 ms. The exact-count check that follows also fails if more
		// callbacks arrived than expected, and it prints the collected list in its message.
		Host.runUntil(() -> results.size() >= count, 10000);
		assertEquals(results.toString(), count, results.size());
	}

	@Test
	public void statusGivesTheOpenConnectionsAndTheSong() throws Exception
	{
		Host.stationServer();
		// The song title is sent URL-encoded, with %20 for a space and %2C for the comma, and the
		// assertion below expects it back decoded.
		Host.answers("/statustest/admin.cgi?mode=updinfo&song=Delta%20Blues%2C%20live");
		List<HttpURLConnection> listeners = new ArrayList<HttpURLConnection>();
		// Reading one byte on each connection keeps two listeners open. The test expects 2 current
		// listeners but 1 unique listener.
		for (int i = 0; i < 2; i++)
		{
			HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/statustest/stream").openConnection();
			c.getInputStream().read();
			listeners.add(c);
		}
		new ShoutcastInfoTask(statusCallback).execute(SERVER + "/statustest/stream");
		await(1);
		DownloadResult result = (DownloadResult) results.get(0);
		assertEquals(1, result.online);
		assertEquals(2, result.currentListeners);
		assertEquals(1, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Delta Blues, live", result.getSongTitle());
		for (HttpURLConnection c : listeners)
		{
			c.disconnect();
		}
	}

	@Test
	public void anAddressWithoutAStatusPageReportsItsErrorAndEndsEmpty() throws Exception
	{
		Host.stationServer();
		new ShoutcastInfoTask(statusCallback).execute(SERVER + "/statustest.pls");
		// The error path makes two callbacks in order: first the error string, then the shared
		// empty result.
		await(2);
		assertEquals(SERVER + "/statustest.pls " + ShoutcastInfoTask.ERROR_NO_STATUS_PAGE, results.get(0));
		assertSame(DownloadResult.empty(), results.get(1));
	}

	@Test
	public void readsTheTagsOfAFileAndOfARemoteFile() throws Exception
	{
		Host.stationServer();
		String query = "/files/song.mp3?seconds=1&title=Song&artist=Band&album=Album&year=1961";
		File file = File.createTempFile("song", ".mp3");
		try (InputStream in = new URL(SERVER + query).openStream(); FileOutputStream out = new FileOutputStream(file))
		{
			in.transferTo(out);
		}
		TrackInfoCallback callback = info -> results.add(info);
		// The same tagged file is read once locally through a file descriptor and once over HTTP.
		// Both results should carry identical tags.
		new AssetInfoTask(callback).execute(new AssetFileDescriptor(
			ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()));
		new ShoutcastTask(callback).execute(SERVER + query);
		new ShoutcastTask(callback).execute(SERVER + "/files/untagged.mp3");
		await(3);
		for (int i = 0; i < 2; i++)
		{
			TrackInfo info = (TrackInfo) results.get(i);
			assertEquals("Song", info.title);
			assertEquals("Band", info.artist);
			assertEquals("Album", info.album);
			assertEquals("1961", info.year);
		}
		// The untagged file is expected to produce a null TrackInfo, and to be the third result.
		assertNull(results.get(2));
	}

	@Test
	public void aFilesTagsFillTheStationsTrackInfoDialog() throws Exception
	{
		Radio109412 screen = (Radio109412) StationScreenTest.open("com.fenvanix.mississippiusa.Radio109412");
		// pendingItem has to be set before showDialog(3), the progress dialog, so that the lookup
		// has an item to work on.
		screen.pendingItem = new AudioItem(SERVER + "/files/song.mp3?seconds=1&artist=Band", "Song", "", AudioItem.Type.FILE);
		screen.showDialog(3);
		// Waits until the track-info dialog has replaced the progress dialog and its artist view
		// exists.
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
			&& ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null, 10000));
		assertEquals("Band", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
	}
}
