package com.fenvanix.mississippiusa;

final class Radio109423StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
        final Radio109423 this$0;
    final AudioItem val$item;

    Radio109423StatusPageCallback(final Radio109423 radio109423, final AudioItem val$item) {
        this.this$0 = radio109423;
        this.val$item = val$item;
    }

    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        this.this$0.showTrackInfo(this.val$item, downloadResult);
    }

    /**
     * Only codes -3 and -1 record lastBadHtml. Every other code is ignored.
     */
    @Override
    public final void onError(final String lastBadHtml, final int code) {
    	switch (code) {
		case -3: 
		// Falling through into the empty default has no effect.
		case -1: {
	        this.this$0.lastBadHtml = lastBadHtml;
		}
		default: {
		}
		}
        this.this$0.showTrackInfo(this.val$item, DownloadResult.empty());
    }
}
