/*
 * Runnable that opens dialog 2 on Radio109401 for an AudioItem with no lookup result, keeping only
 * the item's title and description and blanking the other track fields.
 */
package com.fenvanix.mississippiusa;

final class Radio109401TitleOnlyTrackInfo
        implements Runnable
{
	final Radio109401 radio;
	final AudioItem item;

	Radio109401TitleOnlyTrackInfo(Radio109401 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null; radio.trackInfoItem = null;

		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
