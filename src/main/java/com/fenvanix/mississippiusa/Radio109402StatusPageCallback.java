/*
 * Forwards a ShoutcastInfoTask download outcome for one AudioItem to Radio109402.showTrackInfo. It
 * passes the result on success and DownloadResult.empty() on any error.
 */
package com.fenvanix.mississippiusa;

final class Radio109402StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
    final Radio109402 radio;
	final AudioItem item;

	Radio109402StatusPageCallback(final Radio109402 radio, final AudioItem item) {
        this.radio = radio;
		this.item = item;
    }
	
	@Override
    public final void onDownloaded(final DownloadResult result) {
		radio.showTrackInfo(item, result);		
	}
	
	@Override
    public final void onError(final String html, final int httpStatus) {
        // Only these two status values keep the response body; all others are dropped.
        if (httpStatus == -1 || httpStatus == -3) {
        	radio.lastBadHtml = html;
        }
		// Runs for every error status. Statuses -1 and -3 first replace lastBadHtml, and any other
		// status keeps its earlier value.
		radio.showTrackInfo(item, DownloadResult.empty());
    }
};
