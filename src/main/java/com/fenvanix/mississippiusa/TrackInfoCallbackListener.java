/*
 * Handles a finished track lookup for an AudioItem: it closes dialog 3 on the Radio109400 screen,
 * fills its track-info fields and opens dialog 2. When info is null, artist, album and year are
 * left blank.
 */
package com.fenvanix.mississippiusa;

final class TrackInfoCallbackListener implements TrackInfoCallback {
	final Radio109400 radio;

	final AudioItem item;

	TrackInfoCallbackListener(Radio109400 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		// Clearing these marks the lookup as finished.
		radio.infoTask = null; radio.pendingItem = null;

		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.infoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
