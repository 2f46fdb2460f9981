/*
 * Runnable for Radio109425 with no tag data. It closes dialog 3, drops trackInfoTask and
 * pendingTrackInfoItem, and keeps only the item's title and description. The other info fields are
 * blanked, scroll resets to 0, and dialog 2 opens.
 */
package com.fenvanix.mississippiusa;

/**
 * Same steps as the track-info callback, for when no track info is available.
 */
final class Radio109425TitleOnlyTrackInfo implements Runnable {
    final /* synthetic */ Radio109425 radio;
    
    final /* synthetic */ AudioItem item;
    
    Radio109425TitleOnlyTrackInfo(final Radio109425 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null; this.radio.pendingTrackInfoItem = null;
        // Only title and description come from the item. Every other info field becomes an empty
        // string.
        this.radio.trackInfoTitle = this.item.title;
        // The local named title holds the empty string, not the item's title; it is what blanks
        // artist, album, year and shoutcast.
        final String title = "";
        this.radio.trackInfoArtist = title;
        this.radio.trackInfoAlbum = title;
        this.radio.trackInfoYear = title;
        this.radio.trackInfoShoutcast = title;
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
