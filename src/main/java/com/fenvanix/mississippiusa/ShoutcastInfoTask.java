/*
 * Fetches the status page beside a live stream on a background thread, with 10-second timeouts. It
 * parses the comma-separated numbers and the song title inside the page body into a
 * DownloadResult. Failures are recorded in errorCode instead of being thrown. onPostExecute, on
 * the UI thread, reports any error and then always delivers a result, an empty one when nothing
 * could be parsed.
 */
package com.fenvanix.mississippiusa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status page (Shoutcast's 7.html beside the stream) into a DownloadResult.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, DownloadResult>
{
	/** The answer was not a status page. */
	static final int ERROR_NOT_A_STATUS_PAGE = -1;
	/** The status page could not be had (no server there, or it answered with an error). */
	static final int ERROR_NO_STATUS_PAGE = -3;

	public interface DownloadCallback
	{
		void onDownloaded(DownloadResult result);

		void onError(String url, int errorCode);
	}

	/**
	 * Six integers and then the title, e.g. <body>12,1,40,100,9,128,Song</body> gives current 12,
	 * online 1, peak 40, max 100, unique 9, bitrate 128; DOTALL lets the title span lines.
	 */
	private static final Pattern STATUS_LINE = Pattern.compile(
		"<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>", Pattern.DOTALL);

	private final DownloadCallback callback;
	private String url;
	private int errorCode;

	public ShoutcastInfoTask(DownloadCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected DownloadResult doInBackground(String... urls)
	{
		url = urls[0];
		try
		{
			HttpURLConnection connection = (HttpURLConnection) URI.create(url).resolve("7.html").toURL().openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					errorCode = ERROR_NO_STATUS_PAGE;
					return null;
				}
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream())
				{
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0; )
					{
						page.write(buffer, 0, n);
					}
				}
				Matcher m = STATUS_LINE.matcher(new String(page.toByteArray(), StandardCharsets.UTF_8));
				if (!m.find())
				{
					errorCode = ERROR_NOT_A_STATUS_PAGE;
					return null;
				}
				DownloadResult result = new DownloadResult();
				// A digit run too large for int throws NumberFormatException, which is an
				// IllegalArgumentException, so it ends as ERROR_NO_STATUS_PAGE.
				result.currentListeners = Integer.parseInt(m.group(1));
				result.online = Integer.parseInt(m.group(2));
				result.peakListeners = Integer.parseInt(m.group(3));
				result.maxListeners = Integer.parseInt(m.group(4));
				result.uniqueListeners = Integer.parseInt(m.group(5));
				result.bitrate = Integer.parseInt(m.group(6));
				result.songTitle = m.group(7);
				return result;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException | IllegalArgumentException e)
		{
			errorCode = ERROR_NO_STATUS_PAGE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(DownloadResult result)
	{
		// errorCode stays 0 on success; on failure onError runs first and then onDownloaded
		// receives DownloadResult.empty().
		if (errorCode != 0)
		{
			callback.onError(url, errorCode);
		}
		callback.onDownloaded(result != null ? result : DownloadResult.empty());
	}
}
