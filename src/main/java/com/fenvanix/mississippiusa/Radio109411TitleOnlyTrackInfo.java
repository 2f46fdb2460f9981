/*
 * Runnable that opens dialog 2 on Radio109411 for an AudioItem with no lookup result, after
 * removing dialog 3 and clearing infoTask and trackInfoItem.
 */
package com.fenvanix.mississippiusa;

final class Radio109411TitleOnlyTrackInfo implements Runnable {
	
	
	Radio109411TitleOnlyTrackInfo(Radio109411 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null; activity.trackInfoItem = null;
		// Unlike the track-info callback, this adds history before the track fields are replaced.
		// No details are fetched, so artist, album and year are blank.
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		// The Shoutcast text is cleared as well.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Shown only after every field above is written.
		activity.showDialog(2);
	}

	final AudioItem item;
	final Radio109411 activity;
}
