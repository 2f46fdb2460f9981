/*
 * Runnable that opens dialog 2 for one AudioItem without any lookup result. It follows the same
 * order as Radio109397TagsCallback given a null result: dialog 3 removed, pending references
 * cleared, track fields written, then showDialog(2).
 */
package com.fenvanix.mississippiusa;

final class Radio109397TitleOnlyTrackInfo implements Runnable {
    final Radio109397 activity;
    final AudioItem item;

    Radio109397TitleOnlyTrackInfo(Radio109397 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
    	activity.trackInfoTask = null; activity.trackInfoItem = null;
        activity.trackTitle = item.title;
        // No track info is available on this path, so only the item's own title and description
        // are shown.
        activity.trackArtist = activity.trackAlbum = activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // The scroll offset is reset to 0 on every display.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
