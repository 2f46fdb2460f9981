/*
 * Runnable for Radio109424 without tag data; same steps and order as the tag callback, but artist,
 * album, year and shoutcast are always blank.
 */
package com.fenvanix.mississippiusa;

final class Radio109424TitleOnlyTrackInfo implements Runnable {

	final Radio109424 radio;
	final AudioItem item;

	Radio109424TitleOnlyTrackInfo(Radio109424 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		// This is the fallback without track info. Title and description come from the item, and
		// the other fields are cleared before dialog 2 is shown.
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.pendingItem = null;
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = (this.item.description);
		// Scroll restarts at 0 for the shown item.
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
