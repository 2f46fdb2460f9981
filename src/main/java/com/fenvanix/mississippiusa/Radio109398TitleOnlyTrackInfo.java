/*
 * Runnable that shows dialog 2 for an AudioItem when no track lookup result is used. It writes the
 * item's title and description into Radio109398 and blanks artist, album, year and the Shoutcast
 * text.
 */
package com.fenvanix.mississippiusa;

final class Radio109398TitleOnlyTrackInfo implements Runnable {

    final Radio109398 radio;
    final AudioItem item;

    Radio109398TitleOnlyTrackInfo(final Radio109398 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    /**
     * Same display as a lookup with no result. Only the title and description carry over, and
     * every other field is cleared.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        // Cleared on this path too, so it leaves the same pending state as the result path.
        radio.trackInfoTask = null; radio.pendingTrack = null;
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
