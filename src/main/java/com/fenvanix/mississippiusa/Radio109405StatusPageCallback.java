/*
 * Sends a ShoutcastInfoTask download outcome for one AudioItem to Radio109405.showTrackInfo: the
 * DownloadResult on success, and DownloadResult.empty() on any error.
 */
package com.fenvanix.mississippiusa;

final class Radio109405StatusPageCallback implements ShoutcastInfoTask.DownloadCallback{
	
	final Radio109405 activity;
	final  AudioItem item;
	
	@Override
	public final void onDownloaded(DownloadResult downloadresult)
    {
        activity.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastHtml; all other codes are ignored.
        if(i == -3 || i == -1)
            activity.lastHtml = s;
        // Runs for every code, so an error always leads to a display with an empty result.
        activity.showTrackInfo(item, DownloadResult.empty());
    }

    Radio109405StatusPageCallback(Radio109405 radio109403_enkom, AudioItem audioitem)
    {
    	this.activity=radio109403_enkom;
    	item = audioitem;
    }
}
