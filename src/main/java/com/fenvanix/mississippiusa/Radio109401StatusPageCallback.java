/*
 * Hands the outcome of a ShoutcastInfoTask download for one AudioItem to
 * Radio109401.showTrackInfoDialog.
 */
package com.fenvanix.mississippiusa;

final class Radio109401StatusPageCallback
        implements ShoutcastInfoTask.DownloadCallback
{
	final Radio109401 radio;
	final AudioItem item;

	Radio109401StatusPageCallback(Radio109401 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		radio.showTrackInfoDialog(item, result);
		return;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html on radio.lastBadHtml. Code -2 and any
		// other code are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
			case -2:
			default:
		}

		// Every error code reaches this call with DownloadResult.empty(); for example, -2 keeps
		// the old lastBadHtml and still opens the display.
		radio.showTrackInfoDialog(item, DownloadResult.empty());
		return;
	}
}
