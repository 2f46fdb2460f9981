/*
 * Runnable that handles a failed track lookup on Radio109411. Unlike the other paths, it does not
 * open dialog 2 or touch any track field.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109411TrackInfoErrorToast implements Runnable {
	
	
	Radio109411TrackInfoErrorToast(Radio109411 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and tells the user that track info could not be obtained.
		activity.removeDialog(3);
		android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio109411 activity;
}
