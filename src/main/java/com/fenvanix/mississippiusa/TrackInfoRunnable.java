package com.fenvanix.mississippiusa;

/**
 * <p/>This is a TrackInfoRunnable object. It shows the track info dialog with
 * only the audio item's own title and description.
 */
final class TrackInfoRunnable
    implements Runnable {

    /* package */ final Radio109403 owner;

    /* package */ final AudioItem item;

    /* package */ TrackInfoRunnable(Radio109403 owner, AudioItem item) {

        this.owner = owner;

        this.item = item;
    }

    /**
     * Works like TrackInfoDialogCallback with no result, except the loading indicator is hidden
     * before the fields are filled.
     */
    @Override
    public final void run() {

        owner.removeDialog(3);

        owner.pendingTask = null; owner.pendingItem = null;


        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";

        owner.trackInfoAlbum = "";

        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        // The flag is set before showDialog, so code run by opening the dialog sees it set.
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
