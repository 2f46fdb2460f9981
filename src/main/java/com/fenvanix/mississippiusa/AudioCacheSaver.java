/*
 * Saves the map AudioCacheService holds for the named file and broadcasts SAVED or ERROR with that
 * file name, staying in the foreground meanwhile.
 */
package com.fenvanix.mississippiusa;

import android.content.Intent;
import java.io.IOException;

/**
 * Writes the cache map registered under a file name (AudioCacheService.getCacheMap) to that file.
 */
public class AudioCacheSaver extends CacheWorker
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		enterForeground();
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		// No registered map means nothing to write: the reply is ERROR and the file is untouched.
		if (map != null)
		{
			try
			{
				map.save(this, fileName);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		stopForeground(true);
		reply(result, new Intent().putExtra(EXTRA + "FILENAME", fileName));
	}
}
