/*
 * TrackInfoCallback bound to one Radio109426 activity and AudioItem. It closes dialog 3, drops
 * trackInfoTask and pendingTrack, and fills the trackInfo fields from the item and a non-null
 * trackInfo. It then blanks shoutcast, resets scroll and opens dialog 2.
 */
package com.fenvanix.mississippiusa;

final class Radio109426TagsCallback implements TrackInfoCallback {

	final Radio109426 owner;

	private final AudioItem item;

	Radio109426TagsCallback(Radio109426 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. With a null trackInfo, artist, album and
		// year fall back to empty strings.
		owner.removeDialog(3);
		// Pending references are released before any field is rewritten.
		owner.trackInfoTask = null; owner.pendingTrack = null;

		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
        // Set before showDialog(2) runs.
        owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
