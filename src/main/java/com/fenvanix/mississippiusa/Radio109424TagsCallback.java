/*
 * TrackInfoCallback for one Radio109424 activity and AudioItem. It closes dialog 3, drops
 * trackInfoTask and pendingItem, and fills the trackInfo fields from the item and a non-null
 * trackInfo. It then blanks shoutcast, resets scroll and opens dialog 2.
 */
package com.fenvanix.mississippiusa;

final class Radio109424TagsCallback implements TrackInfoCallback {
	final Radio109424 radio;
	final AudioItem item;

	Radio109424TagsCallback(Radio109424 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the collected track fields.
		radio.removeDialog(3);
		// Pending references are dropped before any field is rewritten.
		radio.trackInfoTask = null; radio.pendingItem = null;
		radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, artist, album and year are cleared, so values from an earlier
			// track never appear.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
