/*
 * Applies a track lookup result for one AudioItem to Radio109398 and opens dialog 2. This is the
 * result path; Radio109398TitleOnlyTrackInfo writes the same fields with no result. Both finish
 * with showDialog(2) only after every field is assigned.
 */
package com.fenvanix.mississippiusa;

final class Radio109398TagsCallback implements TrackInfoCallback {

    final Radio109398 radio;
    final AudioItem item;

    Radio109398TagsCallback(final Radio109398 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 and its timer are cleared before dialog 2 opens with a fresh timer.
        radio.removeDialog(3);
        // Drops the activity's references to the lookup task and the pending track, so neither
        // outlives this result.
        radio.trackInfoTask = null; radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog. The fields are blanked, so values from an earlier
        // track are never shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
