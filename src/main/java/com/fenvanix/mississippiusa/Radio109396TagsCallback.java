/*
 * Handles a track info lookup for one item. It removes dialog 3, clears the pending task and item,
 * and copies the title and description from the item and the artist, album and year from the
 * result into the activity's fields. It then resets scrolling and the Shoutcast text, marks the
 * dialog as showing and shows dialog 2.
 */
package com.fenvanix.mississippiusa;

/**
 * Fills the track info fields from the lookup result and then shows dialog 2.
 */
final class Radio109396TagsCallback implements TrackInfoCallback
{

	/**
	 * The outer {@link Radio109396} instance.
	 */
	final Radio109396 owner;

	/**
	 * The audio item whose track info is shown.
	 */
	final AudioItem item;

	/**
	 * Creates a new instance of {@link Radio109396TagsCallback} in the scope of the
	 * specified {@link Radio109396} instance.
	 * 
	 * @param activity
	 *            the instance to use as the scope of the new
	 *            {@link Radio109396TagsCallback} instance
	 * @param audioItem
	 *            the audio item whose track info is shown
	 */
	Radio109396TagsCallback(final Radio109396 activity, final AudioItem audioItem)
	{
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
	    // Dialog 3 is removed first in every track info outcome, as in Radio109396TitleOnlyTrackInfo and Radio109396TrackInfoErrorToast.
	    owner.removeDialog(3);

		// Dismiss the loading indicator
		owner.pendingTask = null; owner.pendingItem = null;

		// Fill in the track info fields
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank rather than
		// null.
		if (null != trackInfo)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast info is always cleared here.
		owner.trackInfoShoutcast = "";
		// The description always comes from the item, never from the lookup.
		owner.trackInfoDescription = item.description;

		// Each new dialog opens scrolled to the top.
		owner.trackInfoScrollY = 0;

		// Marks the track info dialog as open, in the same way as Radio109396TitleOnlyTrackInfo.
		owner.showingTrackInfo = true;

		// Reset track info state

		// Show dialog
		owner.showDialog(2);
	}
}
