package com.fenvanix.mississippiusa;

final class Radio109411StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
	
	
	Radio109411StatusPageCallback(Radio109411 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult result) {
		this$0.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 record the URL. Other statuses leave lastFailedUrl unchanged.
		if ((status == -3) || (status == -1)) {
			this$0.lastFailedUrl = url;
		}
		this$0.showTrackInfo(item, DownloadResult.empty());
	}

	final AudioItem item;
	final Radio109411 this$0;
}
