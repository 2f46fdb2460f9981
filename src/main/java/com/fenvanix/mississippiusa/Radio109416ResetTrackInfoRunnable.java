/*
 * Fills the owner's track-info fields from the audio item alone and opens dialog 2, with no
 * downloaded details.
 */
package com.fenvanix.mississippiusa;

final class Radio109416ResetTrackInfoRunnable implements Runnable {
	Radio109416ResetTrackInfoRunnable(Radio109416 outerRadio,
			AudioItem currentAudioItem) {
		super();

		owner = outerRadio;
		item = currentAudioItem;
	}

	final Radio109416 owner;
	final AudioItem item;

	@Override
	public void run() {
		owner.removeDialog(3);
		// Clearing the task and pending item marks that no track-info request is outstanding.
		owner.infoTask = null; owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast fields are blanked so that values from an earlier
		// track are not shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Resetting the scroll position makes the dialog open at the top.
		owner.trackInfoScrollY = 0;

		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
