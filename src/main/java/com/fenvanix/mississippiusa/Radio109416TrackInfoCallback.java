/*
 * Receives the result of a track-info lookup for one audio item, stores it in the owner's fields,
 * closes dialog 3 and opens dialog 2.
 */
package com.fenvanix.mississippiusa;

final class Radio109416TrackInfoCallback implements TrackInfoCallback {
	Radio109416TrackInfoCallback(Radio109416 outerRadio, AudioItem audioItem) {
		super();

		owner = outerRadio;
		item = audioItem;
	}

	final Radio109416 owner;
	final AudioItem item;

	@Override
	public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		// Clearing these marks the lookup as finished, so another request can start.
		owner.infoTask = null; owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
		// A null info still opens the dialog, with only the item's title and description filled
		// in.
		if (null != info) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here, since this callback receives no Shoutcast
		// data.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.trackInfoShowing = true;

		owner.showDialog(2);
	}
}
