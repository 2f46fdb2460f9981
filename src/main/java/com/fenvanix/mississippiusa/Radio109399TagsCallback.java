/*
 * Fills Radio109399's track-info fields from a lookup result for one AudioItem and opens dialog 2.
 * Dialog 3 is removed and the pending task and item references are cleared first. Then title and
 * description come from the item, and artist, album and year from the result.
 */
package com.fenvanix.mississippiusa;

final class Radio109399TagsCallback implements TrackInfoCallback {
    final Radio109399 radio;
    final AudioItem item;

    Radio109399TagsCallback(final Radio109399 radio2, final AudioItem audioItem) {
        super();
        radio = radio2;
        item = audioItem;
    }

    /**
     * A null trackInfo leaves artist, album and year empty rather than null, and the Shoutcast
     * field is always cleared. Views are updated before the dialog is prepared and shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.pendingTask = null; radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Every new display starts with the scroll offset at 0.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
