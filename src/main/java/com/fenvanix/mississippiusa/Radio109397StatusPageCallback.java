/*
 * Forwards a status page download for one item to Radio109397's showTrackInfo. Success passes the
 * result, while any error still shows the track info, with DownloadResult.empty() in place of
 * stream details.
 */
package com.fenvanix.mississippiusa;

final class Radio109397StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
    final Radio109397 activity;
    final AudioItem item;

    Radio109397StatusPageCallback(Radio109397 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        activity.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -1 and -3 keep the returned HTML; other errors are dropped without any
        // change.
        if (statusCode == -1 || statusCode == -3) {
    		activity.lastBadHtml = html;
    	}
        // Reached for every status code, so the dialog appears even when the page is dropped.
        activity.showTrackInfo(item, DownloadResult.empty());
    }
}
