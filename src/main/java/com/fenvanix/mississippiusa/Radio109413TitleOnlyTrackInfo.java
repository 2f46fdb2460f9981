/*
 * Runnable that, on a Radio109413 activity, closes dialog 3 and drops the pending trackInfoTask
 * and trackInfoItem. It then fills the shared track-info fields with only the item's title and
 * description, blanks artist, album, year and shoutcast, and opens dialog 2.
 */
package com.fenvanix.mississippiusa;

final class Radio109413TitleOnlyTrackInfo implements Runnable {
    final Radio109413 outer;
    final AudioItem item;

    Radio109413TitleOnlyTrackInfo(Radio109413 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    /**
     * Fallback that shows only the item's title and description, with every other field empty. The
     * layout is updated right after clearing, before the fields are bound, and dialog 3 is removed
     * before dialog 2 opens.
     */
    @Override
    public void run() {
        outer.removeDialog(3);

        outer.trackInfoTask = null; outer.trackInfoItem = null;

        outer.trackInfoTitle       = item.title;
        outer.trackInfoArtist      = "";
        outer.trackInfoAlbum       = "";
        outer.trackInfoYear        = "";
        outer.trackInfoShoutcast   = "";
        outer.trackInfoDescription = item.description;

        // Each shown item starts at scroll offset 0, not where the previous one was left.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
