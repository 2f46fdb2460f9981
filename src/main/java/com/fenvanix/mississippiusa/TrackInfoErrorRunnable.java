/*
 * Ends a failed track-info lookup by removing the progress dialog and telling the user with a long
 * toast.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio109412 activity;

	TrackInfoErrorRunnable(Radio109412 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dismiss the progress dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
