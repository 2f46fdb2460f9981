package com.fenvanix.mississippiusa;

final class Radio109405TagsCallback implements TrackInfoCallback{

	final Radio109405 this$0;
	final  AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoLoader = null; this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio109405TagsCallback(Radio109405 radio109403_enkom, AudioItem audioitem)
    {
    	this.this$0=radio109403_enkom;
    	item = audioitem;
    }
}
