/*
 * Applies a track lookup result for one AudioItem to Radio109401. Dialog 3 is removed, the pending
 * infoTask and trackInfoItem are cleared and the track fields are written, with dialog 2 shown
 * last.
 */
package com.fenvanix.mississippiusa;

final class Radio109401TagsCallback
        implements TrackInfoCallback
{
	final Radio109401 radio;
	final AudioItem item;

	Radio109401TagsCallback(Radio109401 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoTask = null; radio.trackInfoItem = null;

		// The title and description always come from the item. A null trackInfo clears artist,
		// album and year, so values from an earlier track do not remain.
		radio.trackTitle = item.title;
		if (trackInfo != null) {
			// A non-null result is copied field by field without further checks.
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		// The shoutcast field is always cleared for this path.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		// The scroll offset restarts at 0.
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
