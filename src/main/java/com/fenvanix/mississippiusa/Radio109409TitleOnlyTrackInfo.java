/*
 * Runnable that opens dialog 2 on Radio109409 for an AudioItem with no lookup result. It keeps
 * only the item's title and description and blanks artist, album, year and the Shoutcast text.
 */
package com.fenvanix.mississippiusa;

final class Radio109409TitleOnlyTrackInfo
    implements Runnable
{

    final Radio109409 activity;
    final AudioItem audioItem;

    Radio109409TitleOnlyTrackInfo(Radio109409 radio, AudioItem item)
    {
        activity = radio;
        this.audioItem = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Pending references are cleared as on the result path.
        activity.trackInfoTask = null; activity.pendingTrackItem = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
