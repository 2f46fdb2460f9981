/*
 * Runnable for Radio109419 when there is no tag data: it follows the tag callback's order but
 * always blanks artist, album, year and shoutcast, keeping only the item's title and description.
 */
package com.fenvanix.mississippiusa;

final class Radio109419TitleOnlyTrackInfo implements Runnable {
	final Radio109419 activity;
	final AudioItem item;

	Radio109419TitleOnlyTrackInfo(final Radio109419 radio, final AudioItem item) {
		this.activity = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Releases the pending task and item as the tag path does.
		this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// Blanked so values from an earlier track are not shown.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
