/*
 * Holds one cache entry's fields, which AudioCacheMap sets, saves and loads; empty() returns one
 * shared default entry.
 */
package com.fenvanix.mississippiusa;

/**
 * One entry of the audio cache.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	/** The audio file is completely on the device at fileName and may be played from there. */
	public boolean ready;
	/**
	 * Starts as "" so an entry never given a path still has a non-null name.
	 */
	public String fileName = "";
	/** The saved playback position, to resume from. */
	public int progress;

	public static CacheItem empty()
	{
		return EMPTY;
	}
}
