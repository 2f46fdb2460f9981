/*
 * Keeps, per source uri, the cache state, readiness, stored file name and saved position of audio,
 * in insertion order, and reports each change to itemListener. All reads and writes of the entries
 * lock the map; save and load turn it into and from tab-separated text in the app's private files,
 * and mergeFrom joins two maps. The shared EMPTY map swallows every write, so it can be used
 * wherever no cache file is loaded.
 */
package com.fenvanix.mississippiusa;

import android.content.Context;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's index, one per cache file: source uri to its entry. Saved as plain text, one
 * line an entry: uri, state, ready, file name, playback position, separated by tabs.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult(String sourceUri, String path, boolean deleted);
	}

	/** A shared map that is never written to. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Told of every setter call with the entry's current state, whichever field changed.
	 */
	PlaylistLoader.Listener itemListener;
	DeleteListener mapListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener listener)
	{
		mapListener = listener;
	}

	/** The entry of a uri, made if it is new (never in EMPTY). */
	private CacheItem entry(String uri)
	{
		// In EMPTY a missing uri gets a fresh item that is not stored, so writes to it are lost
		// and EMPTY stays empty.
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			if (this != EMPTY)
			{
				items.put(uri, item);
			}
		}
		return item;
	}

	private void changed(String uri, CacheItem item)
	{
		// Read once into a local so the field being reset to null by another thread cannot strike
		// between the check and the call.
		PlaylistLoader.Listener listener = itemListener;
		if (listener != null && this != EMPTY)
		{
			listener.onStatusChanged(uri, item.state);
		}
	}

	public synchronized void setStatus(String uri, CacheItem.CacheState status)
	{
		CacheItem item = entry(uri);
		item.state = status;
		changed(uri, item);
	}

	public synchronized void setReady(String uri, boolean ready)
	{
		CacheItem item = entry(uri);
		item.ready = ready;
		changed(uri, item);
	}

	public synchronized void setPath(String uri, String path)
	{
		CacheItem item = entry(uri);
		item.fileName = path;
		changed(uri, item);
	}

	public synchronized void setProgress(String uri, int progress)
	{
		CacheItem item = entry(uri);
		item.progress = progress;
		changed(uri, item);
	}

	public synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	public synchronized boolean isDownloaded(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.ready;
	}

	public synchronized CacheItem.CacheState getStatus(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// Unknown uris get the one shared CacheItem.empty(), which callers must not modify.
		return item != null ? item : CacheItem.empty();
	}

	/** A known uri's stored path; an absolute path as it is; any other name inside the directory. */
	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		if (item != null)
		{
			return item.fileName;
		}
		if (key == null || key.isEmpty())
		{
			return "";
		}
		// Example: "a.mp3" becomes the audio directory plus "/a.mp3"; "/x/a.mp3" is returned as it
		// is; null or "" gives "".
		return new File(key).isAbsolute() ? key : new File(getDirectory(), key).getPath();
	}

	/** Where the downloaded audio lives: the app's private "audio" folder. */
	public String getDirectory()
	{
		return new File(RadioApplication.get().getFilesDir(), "audio").getPath();
	}

	/** The same file name for the same uri, keeping the uri's extension. */
	public String createPath(String uri)
	{
		String name = uri.replaceAll("[?#].*$", "");
		int dot = name.lastIndexOf('.');
		String extension = dot > name.lastIndexOf('/') ? name.substring(dot) : "";
		return new File(getDirectory(), UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + extension).getPath();
	}

	/** Takes over the other map's entries; on a clash the other's entry wins. */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> copy;
		// The other map is copied under its own lock and added under this one, so the two locks
		// are never held together and two maps merging into each other cannot deadlock. The map
		// copy is shallow, so both maps then share the same CacheItem objects.
		synchronized (other)
		{
			copy = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this)
		{
			if (this != EMPTY)
			{
				items.putAll(copy);
			}
		}
	}

	/** Writes the map to the app's private file. */
	void save(Context context, String fileName) throws IOException
	{
		StringBuilder text = new StringBuilder();
		// The text is built under the lock and written after it, so file I/O never holds the map's
		// monitor; MODE_PRIVATE replaces the whole file.
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> e : items.entrySet())
			{
				CacheItem item = e.getValue();
				text.append(e.getKey()).append('\t').append(item.state.name()).append('\t').append(item.ready)
					.append('\t').append(item.fileName).append('\t').append(item.progress).append('\n');
			}
		}
		try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
		{
			out.write(text.toString());
		}
	}

	/** Reads a map from the app's private file (FileNotFoundException when there is none). */
	static AudioCacheMap load(Context context, String fileName) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)))
		{
			for (String line; (line = in.readLine()) != null; )
			{
				// Limit -1 keeps trailing empty fields, so each line must hold exactly four tabs
				// to pass the check.
				String[] f = line.split("\t", -1);
				if (f.length != 5)
				{
					throw new IOException("Not an audio cache line: " + line);
				}
				// A repeated uri reuses its entry, so its last line wins.
				CacheItem item = map.entry(f[0]);
				try
				{
					item.state = CacheItem.CacheState.valueOf(f[1]);
					item.progress = Integer.parseInt(f[4]);
				}
				catch (IllegalArgumentException e)
				{
					throw new IOException("Not an audio cache line: " + line, e);
				}
				// parseBoolean gives false for any text but "true" in any letter case, so this
				// field never fails the load.
				item.ready = Boolean.parseBoolean(f[2]);
				item.fileName = f[3];
			}
		}
		return map;
	}
}
