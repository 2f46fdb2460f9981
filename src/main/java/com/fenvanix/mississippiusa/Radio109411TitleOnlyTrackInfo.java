package com.fenvanix.mississippiusa;

final class Radio109411TitleOnlyTrackInfo implements Runnable {
	
	
	Radio109411TitleOnlyTrackInfo(Radio109411 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.infoTask = null; this$0.trackInfoItem = null;
		// Unlike the track-info callback, this adds history before the track fields are replaced.
		// No details are fetched, so artist, album and year are blank.
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final AudioItem item;
	final Radio109411 this$0;
}
