/*
 * Describes one playable track: where it comes from (uri), how to treat it (Type) and its display
 * tags, and passes it between components as a Parcelable. Two items are the same track when type,
 * uri and title match; the other tags do not count.
 */
package com.fenvanix.mississippiusa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote file or a file packaged as an asset.
 */
public class AudioItem implements Parcelable
{
	/** The kind of a track, named by the station's track type array. */
	public enum Type
	{
		STREAM, FILE, ASSET;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}
	}

	/**
	 * Shared by every caller of empty(); its null uri makes isRemote and isDownloadable false.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public Type type;

	AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/** A file that can be fetched to the device (callers also exclude live streams). */
	public boolean isDownloadable()
	{
		return type == Type.FILE && isRemote();
	}

	/** The uri is a web address, worth showing to the user. */
	public boolean isRemote()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameTrack(AudioItem other)
	{
		return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same; one null and one item never do.
		return a == b || (a != null && a.isSameTrack(b));
	}

	/** A placeholder that matches no real track. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// createFromParcel must read in exactly this order: uri, title, description, type name,
		// then artist, album, year.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so these four reads take uri, title,
			// description and type in write order; valueOf throws on an unknown type name.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
