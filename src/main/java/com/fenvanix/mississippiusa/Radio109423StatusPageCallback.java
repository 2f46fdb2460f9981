/*
 * DownloadCallback bound to one Radio109423 activity and AudioItem; a download and every error
 * both end in showTrackInfo for that item, errors with an empty result.
 */
package com.fenvanix.mississippiusa;

final class Radio109423StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
        final Radio109423 activity;
    final AudioItem item;

    Radio109423StatusPageCallback(final Radio109423 radio109423, final AudioItem item) {
        this.activity = radio109423;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        this.activity.showTrackInfo(this.item, downloadResult);
    }

    /**
     * Only codes -3 and -1 record lastBadHtml. Every other code is ignored.
     */
    @Override
    public final void onError(final String lastBadHtml, final int code) {
    	switch (code) {
		case -3: 
		// Falling through into the empty default has no effect.
		case -1: {
	        this.activity.lastBadHtml = lastBadHtml;
		}
		default: {
		}
		}
        // Reached for every code, after the switch.
        this.activity.showTrackInfo(this.item, DownloadResult.empty());
    }
}
