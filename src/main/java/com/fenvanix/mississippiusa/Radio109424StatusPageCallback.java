/*
 * DownloadCallback for one Radio109424 activity and AudioItem; downloads go to showTrackInfo, and
 * on error codes -3 and -1 the string is first stored in lastBad7Html.
 */
package com.fenvanix.mississippiusa;

final class Radio109424StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
	final Radio109424 radio;
	final AudioItem item;

	Radio109424StatusPageCallback(Radio109424 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		radio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String filename, int statusCode) {
		// Only status codes -3 and -1 record the filename in lastBadHtml. Other errors are
		// ignored.
		if (statusCode == -3 || statusCode == -1) {
			radio.lastBad7Html = filename;
		}
		// Runs for every code, so any error shows an empty result.
		radio.showTrackInfo(this.item, DownloadResult.empty());
	}
}
