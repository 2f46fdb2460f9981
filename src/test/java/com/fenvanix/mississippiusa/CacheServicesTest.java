/*
 * Runs AudioCacheService and SetRingtoneService the way the app starts them: startService intents
 * that Host delivers, with files fetched from the station server that Host starts. One local
 * receiver collects every cache and ringtone broadcast. Each test starts a service, waits for the
 * expected broadcast, then checks files on disk, the cache map or the media store. The tests
 * expect the server to serve /files/<name>.mp3 with a seconds parameter and to answer 404 for
 * unknown paths.
 */
package com.fenvanix.mississippiusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio cache and ringtone services reached through their intents, as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest
{
	private static final String SERVER = "http://localhost:" + Host.STATION_PORT;
	private static final String PREFIX = "com.fenvanix.mississippiusa.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String CACHE_FILE = "audio_cache.dat";

	private Application app;
	/**
	 * Filled by the receiver on the main looper; await empties it after each match, so an earlier
	 * broadcast cannot satisfy a later wait.
	 */
	private final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception
	{
		Host.stationServer();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
			"AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"})
		{
			filter.addAction(PREFIX + action);
		}
		// The category matches the CATEGORY_DEFAULT that SetRingtoneService adds to its
		// broadcasts; without it those broadcasts would not reach this receiver.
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

	private Intent await(String action) throws Exception
	{
		// runUntil keeps delivering started services and idling the main looper, so broadcasts
		// reach the receiver while this waits up to 10 seconds.
		Host.runUntil(() -> received.stream().anyMatch(i -> i.getAction().equals(PREFIX + action)), 10000);
		Intent intent = received.stream().filter(i -> i.getAction().equals(PREFIX + action)).findFirst().orElse(null);
		assertNotNull("no " + action + " in " + received, intent);
		// Clearing drops every broadcast received so far, not only the match.
		received.clear();
		return intent;
	}

	private void cache(String action, String extra, String value)
	{
		// The action names the cache operation and the single extra carries its argument: a URI
		// for DOWNLOAD and DELETE, a file name for SAVE_CACHE and LOAD_CACHE.
		app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
			.putExtra(EXTRA + extra, value));
	}

	@Test
	public void downloadsSavesLoadsAndDeletesACachedFile() throws Exception
	{
		String uri = SERVER + "/files/cache.mp3?seconds=2";
		cache("DOWNLOAD", "FROM_URI", uri);
		String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		File file = new File(path);
		assertTrue(file.exists());
		assertEquals(new File(app.getFilesDir(), "audio"), file.getParentFile());
		// Host keeps one instance per service class, so this is the same object that handled the
		// download.
		AudioCacheService service = Host.running(AudioCacheService.class);
		assertTrue(service.isItemDownloaded(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);

		cache("SAVE_CACHE", "FILENAME", CACHE_FILE);
		await("AudioCache.broadcast.SAVED");
		AudioCacheMap saved = AudioCacheService.getCacheMap(CACHE_FILE);
		cache("LOAD_CACHE", "FILENAME", CACHE_FILE);
		// A load replaces the map held under that file name with a new object, and that identity
		// change is what the wait detects.
		Host.runUntil(() -> AudioCacheService.getCacheMap(CACHE_FILE) != saved, 10000);
		AudioCacheMap loaded = AudioCacheService.getCacheMap(CACHE_FILE);
		assertNotSame(saved, loaded);
		assertTrue(loaded.isDownloaded(uri));
		assertEquals(path, loaded.getPath(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(uri));

		// Asking again for a file already cached answers ALREADY_IN_CACHE instead of downloading,
		// and the service must have left the foreground.
		cache("DOWNLOAD", "FROM_URI", uri);
		await("AudioCache.broadcast.ALREADY_IN_CACHE");
		assertTrue("still in the foreground", shadowOf(service).isForegroundStopped());

		cache("DELETE", "FROM_URI", uri);
		assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isItemDownloaded(uri));
	}

	@Test
	public void aDownloadThatFailsIsReportedAsAnError() throws Exception
	{
		String uri = SERVER + "/nothing-here.mp3";
		cache("DOWNLOAD", "FROM_URI", uri);
		// A path the server does not have yields an ERROR broadcast whose FILE extra mentions the
		// 404 status, and the item's state becomes ERROR.
		assertTrue(await("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, Host.running(AudioCacheService.class).getItem(uri).state);
	}

	@Test
	public void setsTheDefaultAlarmSoundToTheCopiedFile() throws Exception
	{
		// The device's media store: its first entry, and the file behind it.
		Uri copied = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// The shadow content resolver hands this stream to openOutputStream for the registered
		// row, so the copied bytes can be measured.
		shadowOf(app.getContentResolver()).registerOutputStream(copied, copy);
		AudioItem item = new AudioItem(SERVER + "/files/wake.mp3?seconds=1", "Wake up", "", AudioItem.Type.FILE);
		// TYPE_ALARM selects the alarms directory, the alarm label and the IS_ALARM flag that are
		// checked below.
		app.startService(new Intent(app, SetRingtoneService.class)
			.putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", item)
			.putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", "")
			.putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
		await("SetRingtoneService.RINGTONE_SET");
		assertEquals(copied, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertTrue(copy.size() > 16000);
		ContentValues added = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(Environment.DIRECTORY_ALARMS, added.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		// The display name is the last path segment, with the ?seconds=1 query stripped.
		assertEquals("wake.mp3", added.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertTrue(added.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
	}
}
