/*
 * Opens the URL on a background thread with 10-second timeouts, hands the body to readTags and
 * passes the tags to the callback on the UI thread. Any IOException, or a file without an ID3 tag,
 * delivers null.
 */
package com.fenvanix.mississippiusa;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote audio file (not a live stream) from the start of its download.
 */
public class ShoutcastTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	public ShoutcastTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream())
			{
				return readTags(in);
			}
			finally
			{
				// The connection is released after the stream closes, whether reading succeeded or
				// threw.
				connection.disconnect();
			}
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
