/*
 * The player's source choice; STREAM, its only value, is the default PodcastPreferences falls back
 * to.
 */
package com.fenvanix.mississippiusa;

/**
 * How the player gets its audio: streamed from the network.
 */
public enum PlayerType
{
	STREAM
}
