/*
 * Forwards both outcomes to the activity's showTrackInfo for the same item, so the dialog appears
 * either way; an error passes DownloadResult.empty() in place of the stream details.
 */
package com.fenvanix.mississippiusa;

/**
 * Download callback for one audio item. A successful download shows its track info together with
 * the stream details.
 */
final class Radio109396StatusPageCallback
	implements ShoutcastInfoTask.DownloadCallback {

	final Radio109396 owner;

	final AudioItem item;

	Radio109396StatusPageCallback(Radio109396 activity, AudioItem audioItem)
	{
	    this.owner = activity;this.item = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult streamInfo)
	{
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the downloaded text
		switch (errorCode) {
			case -3:
			case -1:
				// The latest such page replaces any earlier one in the activity's lastBadHtml.
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}

		owner.showTrackInfo(item, DownloadResult.empty());
	}
}
