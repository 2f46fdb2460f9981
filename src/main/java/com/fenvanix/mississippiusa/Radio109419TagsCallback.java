/*
 * TrackInfoCallback bound to one Radio109419 activity and AudioItem. On a finished lookup it
 * closes dialog 3, drops trackInfoTask and trackInfoItem, and writes title and description from
 * the item. Artist, album and year come from a non-null trackInfo, shoutcast is blanked, scroll
 * resets, and dialog 2 opens.
 */
package com.fenvanix.mississippiusa;

final class Radio109419TagsCallback implements TrackInfoCallback {
	final Radio109419 activity;
	final AudioItem item;

	Radio109419TagsCallback(final Radio109419 radio, final AudioItem item) {
		this.activity = radio;
		this.item = item;
	}

	/**
	 * Closes dialog 3 and shows the track details in dialog 2.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		// Pending task and item are released before the display fields are rewritten.
		this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// With no track info, the fields are blanked so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Always cleared, because this path has no shoutcast data.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Each shown item starts at scroll offset 0.
		this.activity.trackInfoScrollY = 0;
		// Set before showDialog(2), which is the last step.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
