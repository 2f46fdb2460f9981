package com.fenvanix.mississippiusa;

final class Radio109397StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
    final Radio109397 this$0;
    final AudioItem val$a;

    Radio109397StatusPageCallback(Radio109397 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        this$0.showTrackInfo(val$a, result);
    }
    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -1 and -3 keep the returned HTML; other errors are dropped without any
        // change.
        if (statusCode == -1 || statusCode == -3) {
    		this$0.lastBadHtml = html;
    	}
        this$0.showTrackInfo(val$a, DownloadResult.empty());
    }
}
