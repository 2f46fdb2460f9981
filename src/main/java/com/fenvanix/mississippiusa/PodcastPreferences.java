/*
 * Reads the player type from the private PodcastPreferences file, defaulting to STREAM; a stored
 * name that is not a PlayerType makes valueOf throw.
 */
package com.fenvanix.mississippiusa;

import android.content.Context;

/**
 * The app's player settings.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
			.getString("player_type", PlayerType.STREAM.name()));
	}
}
