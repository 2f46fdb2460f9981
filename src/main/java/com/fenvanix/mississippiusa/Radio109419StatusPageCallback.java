/*
 * DownloadCallback bound to one Radio109419 activity and AudioItem; both a download and any error
 * end in showTrackInfo for that item.
 */
package com.fenvanix.mississippiusa;

/**
 * Download callback for one AudioItem of Radio109419.
 */
final class Radio109419StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
	final Radio109419 activity;
	final AudioItem item;

	Radio109419StatusPageCallback(final Radio109419 radio, final AudioItem item) {
		this.activity = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final DownloadResult downloadResult) {
		// Passes the result on together with the item this download was started for.
		this.activity.showTrackInfo(this.item, downloadResult);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only codes -3 and -1 keep the returned html. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastBadHtml = html;
		}
		// Runs for every error code, so each error shows an empty result for the item.
		this.activity.showTrackInfo(this.item, DownloadResult.empty());
	}
}
