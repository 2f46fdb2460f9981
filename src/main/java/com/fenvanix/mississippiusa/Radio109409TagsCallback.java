/*
 * Fills Radio109409's trackInfo fields from a lookup result for one AudioItem and opens dialog 2.
 * It clears the pending trackInfoTask and pendingTrackItem and takes title and description from
 * the item and artist, album and year from the result. It sets showingTrackInfo before calling
 * showDialog(2).
 */
package com.fenvanix.mississippiusa;

final class Radio109409TagsCallback
    implements TrackInfoCallback
{

    final Radio109409 activity;
    final AudioItem audioItem;

    Radio109409TagsCallback(Radio109409 radio, AudioItem item)
    {
        activity = radio;
        this.audioItem = item;
    }

    /**
     * Swaps dialog 3 for dialog 2 after filling the trackInfo fields. A null trackinfo blanks
     * artist, album and year rather than keeping earlier values. The Shoutcast text is always
     * cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.pendingTrackItem = null;
        activity.trackInfoTitle = audioItem.title;
        if (trackinfo != null)
        {
            // A non-null result is copied field by field, with no check on the individual values.
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
