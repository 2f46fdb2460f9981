/*
 * Shows dialog 2 for one item without any lookup data. It removes dialog 3, clears the pending
 * task and item, and fills the activity's track info fields with the item's title and description
 * and blanks elsewhere. This is the same end state Radio109396TagsCallback reaches for a null
 * result.
 */
package com.fenvanix.mississippiusa;

/**
 * Fallback that shows the track info dialog with only the item's title and description, leaving
 * every lookup field blank.
 */
final class Radio109396TitleOnlyTrackInfo implements Runnable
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
	 * Creates a new instance of {@link Radio109396TitleOnlyTrackInfo} in the scope of the
	 * specified {@link Radio109396} instance.
	 * 
	 * @param activity
	 *            the instance to use as the scope of the new
	 *            {@link Radio109396TitleOnlyTrackInfo} instance
	 * @param audioItem
	 *            the audio item whose track info is shown
	 */
	Radio109396TitleOnlyTrackInfo(final Radio109396 activity, final AudioItem audioItem)
	{
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
	    owner.removeDialog(3);
		// Dismiss the loading indicator
		owner.pendingTask = null; owner.pendingItem = null;
		// Reset track info state
		// Fill in the track info fields
		owner.trackInfoTitle = item.title;
		// The same blank values Radio109396TagsCallback uses for a null result.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		// The Shoutcast text is blank as well, as Radio109396TagsCallback leaves it on every
		// result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Each new dialog opens scrolled to the top.
		owner.trackInfoScrollY = 0;

		// Set before showDialog(2), as in Radio109396TagsCallback.
		owner.showingTrackInfo = true;

		// Show dialog
		owner.showDialog(2);
	}
}
