/*
 * DownloadCallback bound to one Radio109425 activity and AudioItem; downloads go to showTrackInfo
 * for the item, and every error also ends in showTrackInfo with an empty result.
 */
package com.fenvanix.mississippiusa;

/**
 * Receives the download result and status messages for one item.
 */
final class Radio109425StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
    final /* synthetic */ Radio109425 radio;
    
    final /* synthetic */ AudioItem item;
    
    Radio109425StatusPageCallback(final Radio109425 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        this.radio.showTrackInfo(this.item, downloadResult);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the message, with -3 falling through to -1. All other codes
        // are ignored.
        switch (n) {
            // Listed first but only breaks, so its position changes nothing for -3 and -1.
            default: {
                break;
            }
            case -3:
            case -1: {
                this.radio.lastBadHtml = s;
            }
        }
        // Reached for every code, so each error shows an empty result.
        this.radio.showTrackInfo(this.item, DownloadResult.empty());
    }
}
