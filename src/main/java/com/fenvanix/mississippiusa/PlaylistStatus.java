/*
 * Steps of loading, expanding and saving a list, each with its own error and cancelled values.
 */
package com.fenvanix.mississippiusa;

/**
 * Where a playlist manager is with its list; kept in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
