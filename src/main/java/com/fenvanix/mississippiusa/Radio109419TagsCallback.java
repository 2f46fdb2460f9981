package com.fenvanix.mississippiusa;

final class Radio109419TagsCallback implements TrackInfoCallback {
	final Radio109419 this$0;
	final AudioItem val$item;

	Radio109419TagsCallback(final Radio109419 radio, final AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	/**
	 * Closes dialog 3 and shows the track details in dialog 2.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// With no track info, the fields are blanked so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared, because this path has no shoutcast data.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		// Set before showDialog(2), which is the last step.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
