/*
 * Runnable for Radio109426 without tag data: same order as the tag callback, with artist, album,
 * year and shoutcast always blank and only title and description from the item.
 */
package com.fenvanix.mississippiusa;

final class Radio109426TitleOnlyTrackInfo implements Runnable {

	final Radio109426 owner;

	private final AudioItem item;

	Radio109426TitleOnlyTrackInfo(Radio109426 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// The same display without looked-up info.
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.pendingTrack = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
