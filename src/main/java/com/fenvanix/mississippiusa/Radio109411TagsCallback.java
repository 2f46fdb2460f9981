package com.fenvanix.mississippiusa;

final class Radio109411TagsCallback implements TrackInfoCallback {
	
	Radio109411TagsCallback( Radio109411 radio,
	                AudioItem item) {
		this$0 = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3, then fills the track fields that dialog 2 shows.
		this$0.removeDialog(3);
		this$0.infoTask = null; this$0.trackInfoItem = null;
		this$0.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year instead of keeping the previous values.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		}
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		// The snapshot is taken after all fields are set.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final AudioItem item;
	final Radio109411 this$0;
}
