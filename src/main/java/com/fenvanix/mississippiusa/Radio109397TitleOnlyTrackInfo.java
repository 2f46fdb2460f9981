package com.fenvanix.mississippiusa;

final class Radio109397TitleOnlyTrackInfo implements Runnable {
    final Radio109397 this$0;
    final AudioItem val$a;

    Radio109397TitleOnlyTrackInfo(Radio109397 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
    	this$0.trackInfoTask = null; this$0.trackInfoItem = null;
        this$0.trackTitle = val$a.title;
        // No track info is available on this path, so only the item's own title and description
        // are shown.
        this$0.trackArtist = this$0.trackAlbum = this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
