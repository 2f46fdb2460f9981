package com.fenvanix.mississippiusa;

final class Radio109424$17 implements Runnable {

	final Radio109424 radio;
	final AudioItem item;

	Radio109424$17(Radio109424 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		// This is the fallback without track info. Title and description come from the item, and
		// the other fields are cleared before dialog 2 is shown.
		radio.removeDialog(3);
		Radio109424.access$5200(radio);
		Radio109424.access$5400(radio);
		radio.trackTitle = this.item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = (this.item.description);
		Radio109424.access$5000(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
