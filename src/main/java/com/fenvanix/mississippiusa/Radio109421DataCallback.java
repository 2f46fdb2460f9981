/*
 * Passes the outcome of a Shoutcast info download for one AudioItem to Radio109421.showTrackInfo,
 * using an empty result when the download fails.
 */
package com.fenvanix.mississippiusa;

final class Radio109421DataCallback implements ShoutcastInfoTask.DownloadCallback 
{
	private final Radio109421 radio;
	
	private final AudioItem item;
	
	Radio109421DataCallback(Radio109421 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}	
	
	@Override
	public final void onDownloaded(DownloadResult result)
	{
		radio.showTrackInfo(item, result);
	}	
	
	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
		// For codes -3 and -1 the failed HTML is kept in radio.lastBadHtml; every other code only
		// shows empty info.
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
		radio.showTrackInfo(item, DownloadResult.empty());
	}
}
