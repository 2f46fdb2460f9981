/*
 * Ends a failed track info request by removing dialog 3 and showing unable_to_get_track_info as a
 * long toast. It leaves the track info fields, the pending task and dialog 2 as they were.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

/**
 * Failure path that removes dialog 3 and shows a toast instead of the dialog.
 */
final class Radio109396TrackInfoErrorToast implements Runnable
{

	/**
	 * The outer {@link Radio109396} instance.
	 */
	final Radio109396 owner;

	/**
	 * Creates a new instance of {@link Radio109396TrackInfoErrorToast} in the scope of the
	 * specified {@link Radio109396} instance.
	 * 
	 * @param activity
	 *            the instance to use as the scope of the new
	 *            {@link Radio109396TrackInfoErrorToast} instance
	 */
	Radio109396TrackInfoErrorToast(final Radio109396 activity)
	{
		this.owner = activity;
	}

	@Override
	public final void run()
	{   
	    // Removed before the toast, as in the two outcomes that show dialog 2.
	    owner.removeDialog(3);
		// Notify that we couldn't get track info
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
