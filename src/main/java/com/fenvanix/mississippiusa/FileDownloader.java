/*
 * A started service that fetches a URI over HTTP into a file, running one request at a time on a
 * single worker thread, and reports each stage as a local broadcast whose action is the broadcast
 * prefix plus the stage name. onStartCommand either records a cancel or queues a download. The
 * running counter tracks queued downloads, so the service stops itself only when none remain. A
 * cancel is stored per URI with its time and also disconnects the live connection kept in
 * connections, which makes the blocked read fail. Data goes to a .part file that is renamed onto
 * the target only after a complete read.
 */
package com.fenvanix.mississippiusa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads one address to a file per start, one at a time, and answers by local broadcasts that
 * echo the cache file name. A CANCEL takes effect at once, even while that download runs.
 */
public class FileDownloader extends Service
{
	private static final String PREFIX = "com.fenvanix.mississippiusa.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Number of downloads queued or in progress. It is incremented before queueing and decremented
	 * after each one finishes, so zero means the worker is idle.
	 */
	private final AtomicInteger running = new AtomicInteger();
	/**
	 * The newest start id seen, so the last download to finish stops the service with an id that
	 * covers every start so far; stopSelf(id) does nothing if a newer start has arrived since.
	 */
	private final AtomicInteger lastStartId = new AtomicInteger();
	/** Cancel requests by source uri, with their time. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
	/**
	 * The open connection per URI while it downloads, so a cancel handled on the main thread can
	 * disconnect it; entries are removed in download's finally block.
	 */
	private final Map<String, HttpURLConnection> connections = new ConcurrentHashMap<String, HttpURLConnection>();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		// Recorded for every start, cancels included, so a later stopSelf uses the newest id.
		lastStartId.set(startId);
		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
		{
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			// Without a TIMESTAMP extra the cancel is stamped with the current time, so it applies
			// to every download of that URI requested at or before this moment.
			cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			HttpURLConnection connection = connections.get(uri);
			if (connection != null)
			{
				connection.disconnect();
			}
			// A cancel that arrives with nothing queued would otherwise leave the service running.
			if (running.get() == 0)
			{
				stopSelf(startId);
			}
			return START_NOT_STICKY;
		}
		// Counted before queueing, so a download finishing meanwhile cannot see zero and stop the
		// service while this one still waits.
		running.incrementAndGet();
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				download(intent);
				// Read after the download, so the stop covers starts that arrived while it ran.
				int latestStartId = lastStartId.get();
				if (running.decrementAndGet() == 0)
				{
					stopSelf(latestStartId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		worker.shutdownNow();
		super.onDestroy();
	}

	/**
	 * A cancel applies only if it was made at or after the request's time. For example, a cancel
	 * stamped 1000 stops a request stamped 900 or 1000, but not one requested again at 1100.
	 */
	private boolean isCancelled(String uri, long requested)
	{
		Long cancelled = cancels.get(uri);
		return cancelled != null && cancelled >= requested;
	}

	private void download(Intent request)
	{
		String uri = request.getStringExtra(EXTRA + "FROM_URI");
		String path = request.getStringExtra(EXTRA + "TO_PATH");
		// A request without a TIMESTAMP counts as time 0, so any recorded cancel for the URI
		// applies to it.
		long requested = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		File target = new File(path);
		File part = new File(path + ".part");
		// Checked before connecting, so a request cancelled while it waited in the queue never
		// opens a connection.
		if (isCancelled(uri, requested))
		{
			reply(request, "CANCELLED", null);
			return;
		}
		reply(request, "DOWNLOADING", null);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(uri).openConnection();
			// Published before the blocking calls below, so a cancel can cut them off.
			connections.put(uri, connection);
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException(uri + ": HTTP " + connection.getResponseCode());
			}
			String type = connection.getContentType();
			List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared; for example, "text/html;
			// charset=UTF-8" is checked as "text/html".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
			{
				throw new IOException(uri + ": " + type);
			}
			// Is -1 when the server sends no length, and is passed on as the total unchanged.
			long total = connection.getContentLength();
			long done = 0;
			target.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[16384];
				long reported = 0;
				for (int n; (n = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, n);
					done += n;
					// Progress is broadcast at most once per 65536 bytes received, rather than on
					// every 16384-byte read; for example, at 65536, then at the first count of
					// 131072 or more.
					if (done - reported >= 65536)
					{
						reported = done;
						progress(request, done, total);
					}
				}
			}
			// A final report, so receivers see the full count even when the size is not a multiple
			// of the reporting step.
			progress(request, done, total);
			if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
			{
				target.delete();
			}
			// The target gets its content only once the whole body has been written; a failed
			// rename is reported as ERROR.
			if (!part.renameTo(target))
			{
				throw new IOException("Unable to write " + path);
			}
			reply(request, "DOWNLOADED", null);
		}
		catch (IOException e)
		{
			// Drops the partial data on any failure, including the disconnect caused by a cancel.
			part.delete();
			// A cancel's disconnect surfaces here as an IOException, so the cancel map decides
			// whether the outcome is reported as CANCELLED or ERROR.
			reply(request, isCancelled(uri, requested) ? "CANCELLED" : "ERROR", e.getMessage());
		}
		finally
		{
			// Removed before the disconnect, so a later cancel for this URI does not reach a
			// finished connection.
			connections.remove(uri);
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private void progress(Intent request, long done, long total)
	{
		Intent intent = new Intent();
		intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
		intent.putExtra(EXTRA + "TOTAL_BYTES", total);
		send(request, "PROGRESS", intent);
	}

	private void reply(Intent request, String result, String errorMessage)
	{
		// DOWNLOADED hands on everything it was given; the others what their receiver reads.
		Intent intent = "DOWNLOADED".equals(result) ? new Intent(request) : new Intent();
		if (errorMessage != null)
		{
			intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
		}
		send(request, result, intent);
	}

	private void send(Intent request, String result, Intent intent)
	{
		// A copy of the request would carry this service's component; clearing it leaves an
		// ordinary action broadcast for the receivers' filters.
		intent.setComponent(null);
		intent.setAction(BROADCAST + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast echoes the source, target and cache file name, so receivers can match it
		// to their request.
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
