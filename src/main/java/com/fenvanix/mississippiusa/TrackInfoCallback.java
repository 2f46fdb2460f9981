/*
 * ShoutcastTask calls onTrackInfo from onPostExecute, once per task.
 */
package com.fenvanix.mississippiusa;

/**
 * Receives a track's tags on the UI thread; null when none could be read.
 */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
