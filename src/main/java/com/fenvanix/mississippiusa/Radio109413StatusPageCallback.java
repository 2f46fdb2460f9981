/*
 * Connects a ShoutcastInfoTask download for one AudioItem to Radio109413.showTrackInfo. The item
 * is fixed at construction, so the outcome is always shown for that item.
 */
package com.fenvanix.mississippiusa;

/**
 * Download callback for one item. Success shows the track info, and errors only record the
 * response body.
 */
final class Radio109413StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
    final Radio109413 outer;
    final AudioItem item;

    Radio109413StatusPageCallback(Radio109413 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public void onDownloaded(DownloadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public void onError(String responseBody, int status) {
        // Only -3 and -1 keep the body in lastBadHtml. Every other status drops it.
        switch (status) {
            case -3:
            case -1:
                outer.lastBadHtml = responseBody;
                break;
            default:
                break;
        }
        // Reached for every status; an error always shows DownloadResult.empty(), never a partial
        // result.
        outer.showTrackInfo(item, DownloadResult.empty());
    }
}
