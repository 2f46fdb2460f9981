/*
 * DownloadCallback bound to one Radio109426 activity and AudioItem; downloads go to showTrackInfo,
 * and errors are handled only for codes -3 and -1.
 */
package com.fenvanix.mississippiusa;

final class Radio109426StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
	final Radio109426 owner;

	final AudioItem item;

	Radio109426StatusPageCallback(Radio109426 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult html) {
		owner.showTrackInfo(item, html);
	}
	
	@Override
	public final void onError(String html, int statusCode) {
		// Only status codes -3 and -1 store the html; every other code is ignored.
		switch (statusCode) {
			case -3:
				// fall through
			case -1:
				break;
			default:
				// Returns without calling showTrackInfo, so for any code besides -3 and -1 this
				// callback shows nothing for the item.
				return;
		}

		// Only -3 and -1 get here: the html is stored, then an empty result is shown.
		owner.lastBadHtml = html;
		owner.showTrackInfo(item, DownloadResult.empty());
	}
}
