package com.fenvanix.mississippiusa;

/**
 * <p/>This is a TrackInfoDialogCallback object. The
 * {@link #onTrackInfo(TrackInfo)} method fills the activity's track
 * info fields, blank when no result was found, and shows the dialog.
 */
final class TrackInfoDialogCallback
    implements TrackInfoCallback {

    /* package */ final Radio109403 owner;

    /* package */ final AudioItem item;

    /* package */ TrackInfoDialogCallback(Radio109403 owner, AudioItem item) {

        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {

        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        owner.removeDialog(3);

        // Clearing first and then blanking artist, album and year on a null result keeps no values
        // from a previous track.
        owner.pendingTask = null; owner.pendingItem = null;

        owner.trackInfoTitle = item.title;

        if (null != result) {

            owner.trackInfoArtist = result.artist;

            owner.trackInfoAlbum = result.album;

            owner.trackInfoYear = result.year;
        } else {

            owner.trackInfoArtist = "";

            owner.trackInfoAlbum = "";

            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        // Runs after every field is set, so the title reflects the new data before the dialog
        // opens.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;


        owner.showDialog(2);
    }

}
