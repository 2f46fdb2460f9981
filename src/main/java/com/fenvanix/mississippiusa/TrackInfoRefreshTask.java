/*
 * Shows dialog 2 with only the item's title and description after closing dialog 3 and clearing
 * the pending lookup, with the artist, album, year and Shoutcast fields blanked.
 */
package com.fenvanix.mississippiusa;

final class TrackInfoRefreshTask implements Runnable {
	final Radio109400 radio;

	final AudioItem item;

	TrackInfoRefreshTask(Radio109400 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null; radio.pendingItem = null;


		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.infoScrollY = 0;
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
