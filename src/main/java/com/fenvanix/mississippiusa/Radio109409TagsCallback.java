package com.fenvanix.mississippiusa;

final class Radio109409TagsCallback
    implements TrackInfoCallback
{

    final Radio109409 this$0;
    final AudioItem val$audioItem;

    Radio109409TagsCallback(Radio109409 radio, AudioItem item)
    {
        this$0 = radio;
        val$audioItem = item;
    }

    /**
     * Swaps dialog 3 for dialog 2 after filling the trackInfo fields. A null trackinfo blanks
     * artist, album and year rather than keeping earlier values. The Shoutcast text is always
     * cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$audioItem.title;
        if (trackinfo != null)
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
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
