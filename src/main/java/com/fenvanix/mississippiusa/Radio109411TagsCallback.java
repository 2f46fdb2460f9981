/*
 * Applies a track lookup result for one AudioItem to Radio109411 and opens dialog 2.
 * Radio109411TitleOnlyTrackInfo writes the same fields without a result.
 */
package com.fenvanix.mississippiusa;

final class Radio109411TagsCallback implements TrackInfoCallback {
	
	Radio109411TagsCallback( Radio109411 radio,
	                AudioItem item) {
		activity = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3, then fills the track fields that dialog 2 shows.
		activity.removeDialog(3);
		// Clears the pending infoTask and trackInfoItem on every result, null or not.
		activity.infoTask = null; activity.trackInfoItem = null;
		activity.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year instead of keeping the previous values.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// The Shoutcast text never carries over, whatever the result.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// The snapshot is taken after all fields are set.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Called last, after every field and the flag are set.
		activity.showDialog(2);
	}

	final AudioItem item;
	final Radio109411 activity;
}
