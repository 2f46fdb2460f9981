package com.fenvanix.mississippiusa;

final class Radio109419TitleOnlyTrackInfo implements Runnable {
	final Radio109419 this$0;
	final AudioItem val$item;

	Radio109419TitleOnlyTrackInfo(final Radio109419 radio, final AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// Blanked so values from an earlier track are not shown.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
