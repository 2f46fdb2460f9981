/*
 * Receives the outcome of a Shoutcast info download for one audio item and forwards it to the
 * owning screen's track-info display.
 */
package com.fenvanix.mississippiusa;

final class Radio109416DownloadCallback implements ShoutcastInfoTask.DownloadCallback {
	Radio109416DownloadCallback(Radio109416 outerRadio, AudioItem audioItem) {
		super();
		
		owner = outerRadio;
		item = audioItem;
	}

	final Radio109416 owner;
	final AudioItem item;

	@Override
	public void onDownloaded(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public void onError(String content, int error) {
		// only these two codes keep the page content
		if (error != -3 && error != -1) {
			return;
		}
		owner.lastBadHtml = content;
		// An empty result is shown, so the track info still appears without downloaded data.
		owner.showTrackInfo(item, DownloadResult.empty());
	}
}
