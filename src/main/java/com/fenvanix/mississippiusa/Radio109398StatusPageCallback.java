/*
 * Routes the outcome of a ShoutcastInfoTask download for one AudioItem to
 * Radio109398.showTrackInfo. Success passes the DownloadResult through, while every error passes
 * DownloadResult.empty() instead, after possibly storing the received text in lastBadHtml.
 */
package com.fenvanix.mississippiusa;

/**
 * Callback for a Shoutcast info download about one item. Failures that are not kept below give the
 * user no message.
 */
final class Radio109398StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {

    final Radio109398 radio;
    final AudioItem item;

    Radio109398StatusPageCallback(final Radio109398 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        // The downloaded result is shown for the item captured when the callback was created.
        radio.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // only these two failure codes keep the page that was received
        if (n == -3 || n == -1) {
            radio.lastBadHtml = lastBadHtml;
        }
        // Reached for every error code; for example, code -2 leaves lastBadHtml as it was and
        // still shows an empty result.
        radio.showTrackInfo(item, DownloadResult.empty());
    }
}
