/*
 * Hands a download task's outcome back to the activity. Success passes the result on. Any error
 * still opens track info, with an empty result, so the user always sees a dialog.
 */
package com.fenvanix.mississippiusa;

final class TrackDownloadCallback implements ShoutcastInfoTask.DownloadCallback {

	final Radio109412 activity;
	final AudioItem item;

	TrackDownloadCallback(Radio109412 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int status) {
		// Only failure codes -3 and -1 record the url.
		if (status == -3 ||
				status == -1) {
			activity.lastBadHtml = url;
		}
		activity.showTrackInfo(item, DownloadResult.empty());
	}

}
