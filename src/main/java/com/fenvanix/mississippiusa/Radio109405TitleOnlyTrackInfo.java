/*
 * Runnable that opens dialog 2 on Radio109405 for an AudioItem with no lookup result. It uses the
 * item's title and description and blanks artist, album, year and the Shoutcast text.
 */
package com.fenvanix.mississippiusa;

final class Radio109405TitleOnlyTrackInfo implements Runnable{

	final Radio109405 activity;
	final  AudioItem item;
	
	@Override
	public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoLoader = null; activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Called only after every field is set.
        activity.showDialog(2);
    }

    Radio109405TitleOnlyTrackInfo(Radio109405 radio109403_enkom, AudioItem audioitem)
    {
    	this.activity=radio109403_enkom;
    	item = audioitem;
    }
}
