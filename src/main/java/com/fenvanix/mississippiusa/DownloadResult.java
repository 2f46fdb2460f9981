/*
 * Carries a live stream's status figures and current song, with one shared instance for when no
 * data was read.
 */
package com.fenvanix.mississippiusa;

/**
 * A live stream's status as its server reports it (Shoutcast status line).
 */
public final class DownloadResult
{
	private static final DownloadResult EMPTY = new DownloadResult();

	/** 0 when the stream is offline. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	/** The song now playing; "" when unknown. */
	public String getSongTitle()
	{
		// Covers a null songTitle, since the field can be set directly within the package.
		return songTitle != null ? songTitle : "";
	}

	/** The one result that stands for "no stream data" (compared by reference). */
	public static DownloadResult empty()
	{
		// Callers test for no data with == against this instance, so it must not be changed.
		return EMPTY;
	}
}
