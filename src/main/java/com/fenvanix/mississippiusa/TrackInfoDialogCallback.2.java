package com.fenvanix.mississippiusa;

/**
 * Fills the track-info fields from a lookup result. A null result leaves artist, album and year
 * empty rather than showing earlier values.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {

	final Radio109412 activity;
	final AudioItem item;

	TrackInfoDialogCallback(Radio109412 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismiss the progress dialog first.
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		// Set before showDialog(2), after the views are updated with the new fields.
		activity.showingTrackInfo = true;
		activity.resetTrackInfoDisplay();
		activity.showDialog(2);
	}

}
