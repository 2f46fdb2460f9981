/*
 * Marks a key as downloaded at a path in the named cache file, using the map AudioCacheService
 * holds for it or else the file's contents, then saves the file and broadcasts SAVED or ERROR.
 */
package com.fenvanix.mississippiusa;

import android.content.Intent;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one, and saves that file.
 */
public class AudioCacheUpdater extends CacheWorker
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		enterForeground();
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		Intent reply = new Intent().putExtra(EXTRA + "KEY", key);
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.load(this, fileName);
				}
				catch (FileNotFoundException e)
				{
					// A missing file starts an empty map, so the first finished download creates
					// the file.
					map = new AudioCacheMap(null);
				}
			}
			// Each setter notifies the map's itemListener if it has one; a map just loaded here
			// has none.
			map.setPath(key, path);
			map.setReady(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, fileName);
			// Only a SAVED reply carries the path and the autoplay request; an ERROR reply carries
			// just the key.
			reply.putExtra(EXTRA + "PATH", path)
				.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
				.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
			result = "SAVED";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		stopForeground(true);
		reply(result, reply);
	}
}
