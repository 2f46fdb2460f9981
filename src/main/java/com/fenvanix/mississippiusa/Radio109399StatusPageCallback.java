/*
 * Passes the outcome of a ShoutcastInfoTask download for one AudioItem to
 * Radio109399.showTrackInfo, using the item captured at construction.
 */
package com.fenvanix.mississippiusa;

/**
 * Track info download callback. Completion shows the dialog, and errors only record the HTML.
 */
final class Radio109399StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
    final Radio109399 radio;
    final AudioItem item;

    Radio109399StatusPageCallback(final Radio109399 radio2, final AudioItem audioItem) {
        super();
        radio = radio2;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        radio.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String html, int ret) {
        // Only return codes -3 and -1 keep the HTML in lastBadHtml. Other codes are ignored.
        switch (ret) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
        // Both success and every error end in showTrackInfo. An error passes
        // DownloadResult.empty(), so the display path runs even when no text was kept.
        radio.showTrackInfo(item, DownloadResult.empty());
    }
}
