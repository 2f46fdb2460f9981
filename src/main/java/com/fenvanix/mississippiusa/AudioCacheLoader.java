/*
 * Loads the named cache file with AudioCacheMap.load, registers the map under that file name, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, each echoing the file name and the merge flag so the
 * receiver knows what to do next.
 */
package com.fenvanix.mississippiusa;

import android.content.Intent;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map and registers it with AudioCacheService.putCacheMap.
 */
public class AudioCacheLoader extends CacheWorker
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		Intent reply = new Intent().putExtra(EXTRA + "FILENAME", fileName)
			.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		try
		{
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
			reply("LOADED", reply);
		}
		catch (FileNotFoundException e)
		{
			reply("FILE_NOT_FOUND", reply);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			reply("ERROR", reply);
		}
	}
}
