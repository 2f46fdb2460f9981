package com.fenvanix.mississippiusa;

final class Radio109424$15 implements ShoutcastInfoTask.DownloadCallback {
	final Radio109424 radio;
	final AudioItem item;

	Radio109424$15(Radio109424 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
		Radio109424.access$3100(radio, this.item, result);
	}

	@Override
	public final void onDownloadError(String filename, int statusCode) {
		// Only status codes -3 and -1 record the filename in lastBadHtml. Other errors are
		// ignored.
		if (statusCode == -3 || statusCode == -1) {
			radio.lastBadHtml = filename;
		}
	}
}
