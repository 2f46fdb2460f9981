/*
 * Opens the track-info dialog for an item with no fetched details. The title and description come
 * from the item, and the other fields are blanked.
 */
package com.fenvanix.mississippiusa;

final class TrackInfoDialogRunnable implements Runnable {

	final Radio109412 activity;
	final AudioItem item;

	TrackInfoDialogRunnable(Radio109412 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss the progress dialog first.
		activity.removeDialog(3);
		activity.pendingTask = null; activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Reset so the new text starts at the top rather than at the last scroll position.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
