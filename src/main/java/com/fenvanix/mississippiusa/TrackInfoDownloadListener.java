/*
 * Passes a ShoutcastInfoTask download result for the item to showTrackInfo. On error it shows an
 * empty result instead, and keeps the error data in lastBadHtml for caller ids -3 and -1.
 */
package com.fenvanix.mississippiusa;

final class TrackInfoDownloadListener implements
		ShoutcastInfoTask.DownloadCallback {
	final Radio109400 radio;

	final AudioItem item;

	TrackInfoDownloadListener(Radio109400 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult html) {
		radio.showTrackInfo(this.item, html);
	}

	@Override
	public final void onError(String data, int callerId) {
		switch (callerId) {
		case -3:
		case -1:
			radio.lastBadHtml = data;
			break;
		default:
			break;
		}

		radio.showTrackInfo(this.item, DownloadResult.empty());
	}
}
