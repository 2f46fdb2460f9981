/*
 * DownloadCallback bound to one Radio109414 activity and AudioItem. A downloaded result goes to
 * showTrackInfo with that item, and every error, whatever its code, also ends in showTrackInfo
 * with DownloadResult.empty(), so the item always gets a result.
 */
package com.fenvanix.mississippiusa;

final class Radio109414StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
    Radio109414StatusPageCallback(Radio109414 activity, AudioItem p_item) {
        radio = activity;
        item = p_item;
    }

    final Radio109414 radio;
    final AudioItem item;

    @Override
    public final void onDownloaded(DownloadResult p_result) {
        radio.showTrackInfo(item, p_result);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 store the returned html on the activity. Other types are
        // ignored.
        switch(errorType) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
        radio.showTrackInfo(item, DownloadResult.empty());
    }
}
