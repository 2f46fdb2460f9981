package com.fenvanix.mississippiusa;

/**
 * <p/>Callback for a track info download. The {@link #onDownloadResult(DownloadResult)}
 * method hands the result to the activity together with the audio item.
 */
final class TrackInfoLoadCallback implements ShoutcastInfoTask.DownloadCallback {

    /* package */ final Radio109403 owner;

    /* package */ final AudioItem item;

    /* package */ TrackInfoLoadCallback(Radio109403 owner, AudioItem item) {

        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {

        // The item is passed along so the owner can pair the result with the track that was asked
        // about.
        owner.showTrackInfo(item, result);
    }

    /**
     * Any other code is ignored: lastBadHtml keeps its old value and this method shows nothing.
     */
    @Override
    public final void onError(String url, int serverResponse) {

        // Only these two error codes remember the failing address
        if (serverResponse == -3 ||
                serverResponse == -1) {

            owner.lastBadHtml = url;
        }
        owner.showTrackInfo(item, DownloadResult.empty());
    }

}
