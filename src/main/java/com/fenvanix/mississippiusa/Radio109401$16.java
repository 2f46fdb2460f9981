package com.fenvanix.mississippiusa;

final class Radio109401$16
        implements TrackInfoCallback
{
	final Radio109401 radio;
	final AudioItem item;

	Radio109401$16(Radio109401 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio109401.hideTrackInfo(radio);

		// The title and description always come from the item. A null trackInfo clears artist,
		// album and year, so values from an earlier track do not remain.
		radio.trackTitle = item.title;
		if (trackInfo != null) {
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
		Radio109401.prepareTrackInfo(radio);

		radio.showingTrackInfo = true;
		Radio109401.showTrackInfoPanel(radio);
		radio.showDialog(2);
	}
}
