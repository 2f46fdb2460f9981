/*
 * Applies a track lookup result for one AudioItem to Radio109413 and opens dialog 2. The pending
 * trackInfoTask and trackInfoItem are cleared, the item supplies title and description, and the
 * result supplies artist, album and year. showingTrackInfo is set just before showDialog(2).
 */
package com.fenvanix.mississippiusa;

final class Radio109413TagsCallback implements TrackInfoCallback {
    final Radio109413 outer;
    final AudioItem item;

    Radio109413TagsCallback(Radio109413 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null info makes artist, album and year empty
     * strings rather than null. Title and description always come from the item, and the Shoutcast
     * field is always cleared.
     */
    @Override
    public void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);

        // Cleared on every result, so no lookup reference outlives this call.
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;

        if (info != null) {
            outer.trackInfoArtist  = info.artist;
            outer.trackInfoAlbum   = info.album;
            outer.trackInfoYear    = info.year;
        } else {
            outer.trackInfoArtist  = "";
            outer.trackInfoAlbum   = "";
            outer.trackInfoYear    = "";
        }
        outer.trackInfoShoutcast   = "";
        outer.trackInfoDescription = item.description;

        // Each display starts with the scroll offset at 0.
        outer.trackInfoScrollY = 0;
        // Unlike Radio109413TitleOnlyTrackInfo, the layout is updated here after the fields are bound and the
        // flag is set.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
