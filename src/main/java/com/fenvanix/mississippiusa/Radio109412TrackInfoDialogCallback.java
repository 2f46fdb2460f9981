/*
 * Fills the activity's track-info fields from fetched info plus the item's own title and
 * description, clears the pending task, and shows dialog 2. A null info blanks artist, album and
 * year instead of failing.
 */
package com.fenvanix.mississippiusa;

final class Radio109412TrackInfoDialogCallback implements TrackInfoCallback {

	final Radio109412 activity;
	final AudioItem item;

	Radio109412TrackInfoDialogCallback(Radio109412 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismiss the progress dialog first.
		activity.removeDialog(3);
		activity.pendingTask = null; activity.pendingItem = null;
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
		// The shoutcast field is always cleared, so text from an earlier lookup can't carry over
		// into this dialog.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Set before showDialog(2), whose onPrepareDialog fills the views with the new fields.
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}

}
