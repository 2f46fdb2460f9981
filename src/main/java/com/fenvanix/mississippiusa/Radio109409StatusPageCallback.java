/*
 * Passes a download success through unchanged and turns any error into DownloadResult.empty().
 * Either way, Radio109409.showTrackInfo runs once per callback for the item given at construction.
 */
package com.fenvanix.mississippiusa;

/**
 * Forwards a Shoutcast info download for one AudioItem back to Radio109409.
 */
final class Radio109409StatusPageCallback
    implements ShoutcastInfoTask.DownloadCallback
{

    final Radio109409 activity;
    final AudioItem audioItem;

    Radio109409StatusPageCallback(Radio109409 radio, AudioItem item)
    {
        activity = radio;
        this.audioItem = item;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        activity.showTrackInfo(audioItem, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the message in lastErrorHtml. Code -2 and any other code are
        // dropped.
        switch (i)
        {
        case -2: 
        default:
            break;

        case -3: 
        case -1: 
            activity.lastErrorHtml = s;
            break;
        }
        // Runs after the switch for every code. For example, -1 with text s sets lastErrorHtml to
        // s while -2 leaves it unchanged, and both show an empty result.
        activity.showTrackInfo(audioItem, DownloadResult.empty());
    }
}
