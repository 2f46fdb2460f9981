package com.fenvanix.mississippiusa;

/**
 * Download callback for one AudioItem of Radio109419.
 */
final class Radio109419StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
	final Radio109419 this$0;
	final AudioItem val$item;

	Radio109419StatusPageCallback(final Radio109419 radio, final AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onDownloaded(final DownloadResult downloadResult) {
		// Passes the result on together with the item this download was started for.
		this.this$0.showTrackInfo(this.val$item, downloadResult);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only codes -3 and -1 keep the returned html. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = html;
		}
		this.this$0.showTrackInfo(this.val$item, DownloadResult.empty());
	}
}
