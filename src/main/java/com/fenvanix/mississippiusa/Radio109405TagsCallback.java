/*
 * Applies a track lookup result for one AudioItem to Radio109405 and opens dialog 2, after
 * removing dialog 3 and clearing trackInfoLoader and pendingTrackItem.
 */
package com.fenvanix.mississippiusa;

final class Radio109405TagsCallback implements TrackInfoCallback{

	final Radio109405 activity;
	final  AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoLoader = null; activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year to empty strings; a non-null one is copied
        // field by field.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast text is cleared on both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Radio109405TagsCallback(Radio109405 radio109403_enkom, AudioItem audioitem)
    {
    	this.activity=radio109403_enkom;
    	item = audioitem;
    }
}
