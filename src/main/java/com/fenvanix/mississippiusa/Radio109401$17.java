package com.fenvanix.mississippiusa;

final class Radio109401$17
        implements Runnable
{
	final Radio109401 radio;
	final AudioItem item;

	Radio109401$17(Radio109401 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null; radio.trackInfoItem = null;

		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
