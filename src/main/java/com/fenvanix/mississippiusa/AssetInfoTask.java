/*
 * Opens a stream on the first asset descriptor given, reads its tags with readTags, and hands the
 * result to the callback in onPostExecute.
 */
package com.fenvanix.mississippiusa;

import android.content.res.AssetFileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an audio file packaged with the app, and closes it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		try (InputStream in = files[0].createInputStream())
		{
			return readTags(in);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onTrackInfo(info);
	}
}
