/*
 * Runnable for the Radio109414 path with no tag data. It closes dialog 3, drops pendingTask and
 * pendingItem, and takes title and description from the item. It blanks artist, album, year and
 * shoutcast so no earlier track's values show, then resets the scroll offset and opens dialog 2.
 */
package com.fenvanix.mississippiusa;

final class Radio109414TitleOnlyTrackInfo implements java.lang.Runnable {
    Radio109414TitleOnlyTrackInfo(Radio109414 activity, com.fenvanix.mississippiusa.AudioItem p_item) {
        radio = activity;
        item = p_item;
    }

    final Radio109414 radio;
    final com.fenvanix.mississippiusa.AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null; radio.pendingItem = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
