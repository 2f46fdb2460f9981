package com.fenvanix.mississippiusa;

final class Radio109424$16 implements TrackInfoCallback {
	final Radio109424 radio;
	final AudioItem item;

	Radio109424$16(Radio109424 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the collected track fields.
		radio.removeDialog(3);
		Radio109424.access$5200(radio);
		radio.trackTitle = this.item.title;
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			// With no track info, artist, album and year are cleared, so values from an earlier
			// track never appear.
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = this.item.description;
		Radio109424.access$5000(radio);

		radio.showingTrackInfo = true;
		Radio109424.access$5400(radio);
		radio.showDialog(2);
	}
}
