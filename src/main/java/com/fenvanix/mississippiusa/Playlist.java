/*
 * Holds an ordered list of AudioItem tracks, a current index, and the shuffle and repeat modes
 * that decide how that index moves. PlaylistExpander builds a Playlist either straight from
 * resource arrays or by fetching .pls files over HTTP, and can be cancelled from another thread;
 * build copies its fields and items into a new Playlist. PlaylistLoader writes a Playlist as JSON
 * to a private app file and reads it back, tracking progress in a volatile state that outside code
 * can set to CANCELLED. The random source used for shuffle is shared by all playlists and created
 * lazily.
 */
package com.fenvanix.mississippiusa;

import android.content.Context;
import android.content.res.Resources;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A station's list of tracks, with the selected track and the play modes.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL is the user's next; AUTOMATIC is the end of a track, which follows the repeat mode. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** The track type of an entry that names a playlist file (.pls) to expand into its streams. */
	static final String TYPE_PLAYLIST_FILE = "pls";

	private static Random random;

	public String id;
	public String folder;
	public String name;
	public String description;
	public String author;
	public String category;
	public String image;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Read by PlaylistAdapter to decide whether the current row is marked and with which icon.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * A value of -1 means no track is selected, and build sets 0 when there are items.
	 * setCurrentIndex does no range check, so getCurrentItem returns null for an out-of-range
	 * value.
	 */
	private int currentIndex = -1;

	public int size()
	{
		return items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public void previous()
	{
		if (!items.isEmpty())
		{
			// Wraps from the first track, or from no selection (-1), to the last; for example,
			// with 5 tracks, index 0 or -1 becomes 4.
			currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
		}
	}

	/** Moves to the next track; false when an automatic advance reaches the end without repeat. */
	public boolean advance(AdvanceMode mode)
	{
		if (items.isEmpty())
		{
			return false;
		}
		// Repeat-one holds the current track only on an automatic advance; a manual next still
		// moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return true;
		}
		// With shuffle on and at least two tracks, an advance always succeeds whatever the repeat
		// mode.
		if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1)
		{
			ensureInitialized();
			// Draws from the size-1 other positions and shifts those at or past the current one up
			// by one, so shuffle never picks the current track again. For example, with 4 tracks
			// and current index 1, a draw of 0 gives 0, and draws of 1 or 2 give 2 or 3.
			int next = random.nextInt(items.size() - 1);
			currentIndex = next >= currentIndex ? next + 1 : next;
			return true;
		}
		int next = currentIndex + 1;
		if (next >= items.size())
		{
			// Only an automatic advance with repeat OFF stops past the last track; a manual
			// advance, or repeat all, wraps to 0.
			if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF)
			{
				return false;
			}
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Matches by AudioItem.isSameTrack rather than by reference.
			if (items.get(i).isSameTrack(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// A null uri never matches, so it returns -1.
			if (uri != null && uri.equals(items.get(i).uri))
			{
				return i;
			}
		}
		return -1;
	}

	/** The same list (same id), though perhaps another copy of it. */
	public boolean isSameAs(Playlist other)
	{
		// Two lists with null ids are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same object. */
	public boolean isEqualTo(Object other)
	{
		return this == other;
	}

	/** Whether an entry of the station's arrays names a playlist file that must be fetched. */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
	{
		String[] types = context.getResources().getStringArray(trackTypesResId);
		String[] files = context.getResources().getStringArray(trackFilesResId);
		// Only indexes present in both arrays are checked.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (TYPE_PLAYLIST_FILE.equals(types[i]))
			{
				return true;
			}
		}
		return false;
	}

	/** Sets up the shared random source that shuffling draws from. */
	public static synchronized void ensureInitialized()
	{
		// Synchronized so that two threads cannot each create their own Random.
		if (random == null)
		{
			random = new Random();
		}
	}

	/**
	 * Builds a playlist: from a station's resource arrays on the screen, or, in the playlist manager,
	 * by expanding the entries that name a playlist file into their streams.
	 */
	public static class PlaylistExpander
	{
		public String path;
		public String id;
		public String name;
		public String description;
		public String author;
		public String category;
		public String image;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Set by cancel from another thread and checked by expand between entries; the flags are
		 * volatile because other threads read them.
		 */
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean failed;
		/**
		 * The connection of the .pls fetch in progress, kept so that cancel can disconnect it from
		 * another thread.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/** One track per array entry, as the arrays give it (nothing is fetched). */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId)
		{
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(trackTypesResId);
			// All four arrays are indexed by the files array's length, so the others must be at
			// least as long.
			for (int i = 0; i < files.length; i++)
			{
				items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
			}
			return this;
		}

		/** One track per entry; a playlist file is fetched and gives one live stream per entry. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			running = true;
			try
			{
				// Cancel is checked between entries; a cancel in the middle of a fetch ends it
				// through the disconnect in cancel.
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					if (TYPE_PLAYLIST_FILE.equals(trackTypes[i]))
					{
						for (String[] entry : fetchPls(files[i]))
						{
							// A title from the .pls file wins; an entry without one falls back to
							// the station title from the arrays.
							String title = entry[1] != null ? entry[1] : titles[i];
							items.add(new AudioItem(entry[0], title, descriptions[i], AudioItem.Type.STREAM));
						}
					}
					else
					{
						items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(trackTypes[i])));
					}
				}
			}
			catch (IOException e)
			{
				// An IOException after a cancel is the disconnect itself and is not counted as a
				// failure; build returns null in either case.
				failed = !cancelled;
			}
			finally
			{
				running = false;
				// done stays true afterwards, so isPending is true only before expand starts.
				done = true;
			}
			return this;
		}

		/** Reads a .pls file: its FileN entries with their TitleN, in order. */
		private List<String[]> fetchPls(String url) throws IOException
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			List<String[]> entries = new ArrayList<String[]>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				List<String> files = new ArrayList<String>();
				List<String> titles = new ArrayList<String>();
				String line;
				while ((line = in.readLine()) != null)
				{
					int eq = line.indexOf('=');
					// A line with no '=', or one that starts with it, gets an empty key that
					// matches nothing; keys are lower-cased, so case does not matter.
					String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase() : "";
					if (key.matches("(file|title)\\d+"))
					{
						boolean file = key.startsWith("file");
						// The number after file or title is 1-based; for example, File3 fills slot
						// 2 and pads slots 0 and 1 with null if they are not yet set.
						int n = Integer.parseInt(key.substring(file ? 4 : 5));
						List<String> list = file ? files : titles;
						while (list.size() < n)
						{
							list.add(null);
						}
						// A repeated key overwrites the earlier value.
						list.set(n - 1, line.substring(eq + 1).trim());
					}
				}
				// Gaps in the numbering leave null files, which are skipped; a title that is
				// missing or past the end of the titles list gives null.
				for (int n = 0; n < files.size(); n++)
				{
					if (files.get(n) != null)
					{
						entries.add(new String[] {files.get(n), n < titles.size() ? titles.get(n) : null});
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
			// A file with no FileN entries fails the whole expand.
			if (entries.isEmpty())
			{
				throw new IOException("No entries in " + url);
			}
			return entries;
		}

		private static AudioItem.Type typeOf(String trackType)
		{
			// Anything other than stream or asset, null included, becomes FILE.
			return "stream".equals(trackType) ? AudioItem.Type.STREAM
				: "asset".equals(trackType) ? AudioItem.Type.ASSET : AudioItem.Type.FILE;
		}

		/** The list, or null when expanding failed or was cancelled. */
		public Playlist build()
		{
			// Items gathered before a failure or cancel are never handed out.
			if (failed || cancelled)
			{
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.folder = path;
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.image = image;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The item list is copied, so the expander and the playlist hold separate lists that
			// share the same AudioItem objects.
			playlist.items.addAll(items);
			if (!items.isEmpty())
			{
				playlist.currentIndex = 0;
			}
			return playlist;
		}

		/** Stops an expand in flight (from another thread): the fetch is cut off. */
		public void cancel()
		{
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null)
			{
				c.disconnect();
			}
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			return !running && !done;
		}

		public boolean isRunning()
		{
			return running;
		}
	}

	/**
	 * Saves a playlist to the app's private file and loads it back with the file's time.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that a CANCELLED set on another thread is seen by load's read loop and by
		 * save.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/**
		 * The loaded file's last-modified time in milliseconds, taken before reading.
		 */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public void load(Context context, String fileName) throws IOException
		{
			// A loader cancelled before it starts does nothing and stays CANCELLED.
			if (state == LoadState.CANCELLED)
			{
				return;
			}
			state = LoadState.LOADING;
			File file = context.getFileStreamPath(fileName);
			if (!file.exists())
			{
				state = LoadState.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			timestamp = file.lastModified();
			StringBuilder text = new StringBuilder();
			try (Reader in = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))
			{
				char[] buffer = new char[4096];
				// The state is checked before each 4096-char read, so a cancel stops reading at
				// the next chunk.
				for (int n; state != LoadState.CANCELLED && (n = in.read(buffer)) > 0; )
				{
					text.append(buffer, 0, n);
				}
			}
			if (state == LoadState.CANCELLED)
			{
				return;
			}
			// An empty file fails without throwing, unlike a missing or unparsable one, so callers
			// must also check hasFailed.
			if (text.length() == 0)
			{
				state = LoadState.FAILED;
				return;
			}
			try
			{
				playlist = fromJson(new JSONObject(text.toString()));
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException("Not a playlist: " + fileName, e);
			}
			state = LoadState.DONE;
		}

		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		public void save(Context context, String fileName) throws IOException
		{
			if (state == LoadState.CANCELLED)
			{
				return;
			}
			state = LoadState.SAVING;
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
			{
				out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException(e);
			}
			state = LoadState.DONE;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoadState.LOADING || state == LoadState.SAVING;
		}

		private static JSONObject toJson(Playlist p) throws JSONException
		{
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items)
			{
				// JSONObject.put with a null value leaves the key out, and fromJson reads a
				// missing key back as null through optString.
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("type", item.type.name())
					.put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			// currentIndex is saved so that a reloaded list selects the same track.
			return new JSONObject().put("id", p.id).put("folder", p.folder).put("name", p.name)
				.put("description", p.description).put("author", p.author).put("category", p.category)
				.put("image", p.image).put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
				.put("currentIndex", p.currentIndex).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.folder = json.optString("folder", null);
			p.name = json.optString("name", null);
			p.description = json.optString("description", null);
			p.author = json.optString("author", null);
			p.category = json.optString("category", null);
			p.image = json.optString("image", null);
			// The modes, item types and currentIndex are required: a missing key throws
			// JSONException, and an unknown enum name throws IllegalArgumentException from
			// valueOf.
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
					o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				p.items.add(item);
			}
			p.currentIndex = json.getInt("currentIndex");
			return p;
		}
	}
}
