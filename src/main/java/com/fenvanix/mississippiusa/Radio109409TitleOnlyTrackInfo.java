package com.fenvanix.mississippiusa;

final class Radio109409TitleOnlyTrackInfo
    implements Runnable
{

    final Radio109409 this$0;
    final AudioItem val$audioItem;

    Radio109409TitleOnlyTrackInfo(Radio109409 radio, AudioItem item)
    {
        this$0 = radio;
        val$audioItem = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
