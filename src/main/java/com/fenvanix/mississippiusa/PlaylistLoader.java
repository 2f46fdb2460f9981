/*
 * Describes the audio cache keyed by source URI: readiness and state of each item, its stored path
 * and progress, queueing and cancelling downloads, and loading, merging or choosing a cache file.
 * A Listener is told of each state change.
 */
package com.fenvanix.mississippiusa;

/**
 * The audio cache as its users see it: per source uri, whether and where the audio is on the
 * device, its state, and the saved playback position.
 */
public interface PlaylistLoader
{
	interface Listener
	{
		void onStatusChanged(String sourceUri, CacheItem.CacheState status);
	}

	void setItemReady(String sourceUri, boolean ready);

	void setItemStatus(String sourceUri, CacheItem.CacheState status);

	CacheItem getItem(String sourceUri);

	boolean containsItem(String sourceUri);

	boolean isItemDownloaded(String sourceUri);

	String getItemPath(String sourceUri);

	void setProgress2(String sourceUri, int progress);

	boolean queueDownload(String sourceUri);

	void cancelDownload(String sourceUri);

	void loadAndMerge(String fileName);

	void selectCache(String fileName);
}
