/*
 * TrackInfoCallback bound to one Radio109425 activity and AudioItem. It closes dialog 3, drops
 * trackInfoTask and pendingTrackInfoItem, and takes title and description from the item. Artist,
 * album and year come from a non-null trackInfo, shoutcast is blanked, scroll resets, and dialog 2
 * opens.
 */
package com.fenvanix.mississippiusa;

/**
 * Fills the info fields from the track info, then shows dialog 2.
 */
final class Radio109425TagsCallback implements TrackInfoCallback {
    final /* synthetic */ Radio109425 radio;
    
    final /* synthetic */ AudioItem item;
    
    Radio109425TagsCallback(final Radio109425 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null; this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // Without track info, artist, album and genre become empty strings, while title and
        // description still come from the item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            // radio and radio2 both alias this.radio, so year, album and artist all receive the
            // same empty string s.
            final Radio109425 radio = this.radio;
            final Radio109425 radio2 = this.radio;
            final String s = "";
            radio2.trackInfoYear = s;
            radio.trackInfoAlbum = s;
            this.radio.trackInfoArtist = s;
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // Every info field is set before dialog 2 is requested.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
