/*
 * A plain holder filled by readTags; any tag that is not found stays null.
 */
package com.fenvanix.mississippiusa;

/**
 * A track's tags.
 */
public final class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;
}
