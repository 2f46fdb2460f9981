/*
 * Forwards a ShoutcastInfoTask download outcome for one AudioItem to Radio109411.showTrackInfo,
 * giving DownloadResult.empty() on any error.
 */
package com.fenvanix.mississippiusa;

final class Radio109411StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
	
	
	Radio109411StatusPageCallback(Radio109411 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 record the URL. Other statuses leave lastFailedUrl unchanged.
		if ((status == -3) || (status == -1)) {
			activity.lastFailedUrl = url;
		}
		// Runs for every status, so each error still leads to showTrackInfo with an empty result.
		activity.showTrackInfo(item, DownloadResult.empty());
	}

	final AudioItem item;
	final Radio109411 activity;
}
