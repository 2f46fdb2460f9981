/*
 * TrackInfoCallback bound to one Radio109414 activity and AudioItem. When the tag lookup finishes
 * it closes dialog 3, drops pendingTask and pendingItem, writes the shared trackInfo fields,
 * resets the scroll offset and opens dialog 2. Title and description always come from the item;
 * artist, album and year come from trackInfo when it is non-null.
 */
package com.fenvanix.mississippiusa;

final class Radio109414TagsCallback implements com.fenvanix.mississippiusa.TrackInfoCallback {
    Radio109414TagsCallback(Radio109414 activity, com.fenvanix.mississippiusa.AudioItem p_item) {
        radio = activity;
        item = p_item;
    }

    final Radio109414 radio;
    final com.fenvanix.mississippiusa.AudioItem item;

    @Override
    public final void onTrackInfo(com.fenvanix.mississippiusa.TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        radio.removeDialog(3);
        // Both pending references are dropped before any display field is written.
        radio.pendingTask = null; radio.pendingItem = null;

        radio.trackInfoTitle = item.title;
        // A null trackInfo clears artist, album and year, so values from an earlier item are not
        // shown.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared here; only the item's title and description carry over.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // A new item always opens at scroll offset 0.
        radio.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when the dialog appears.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
