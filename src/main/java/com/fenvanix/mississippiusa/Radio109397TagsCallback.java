package com.fenvanix.mississippiusa;

final class Radio109397TagsCallback implements TrackInfoCallback {
    final Radio109397 this$0;
    final AudioItem val$a;

    Radio109397TagsCallback(Radio109397 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Both dialog 3 and the progress indicator are hidden before the result dialog is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.trackInfoItem = null;
        this$0.trackTitle = val$a.title;
        // A null result clears artist, album and year to empty strings; title and description
        // always come from the item.
        if (trackInfo != null) {
        	this$0.trackArtist = trackInfo.artist;
        	this$0.trackAlbum = trackInfo.album;
        	this$0.trackYear = trackInfo.year;
        } else {
        	this$0.trackArtist = this$0.trackAlbum = this$0.trackYear = "";	
        }
        // Always cleared, so details left from a previous track never show here.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
