/*
 * Ends a failed track-info lookup on the owning Radio109426 screen, so the user sees an error
 * message and no info dialog.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109426TrackInfoErrorToast implements Runnable {

	final Radio109426 owner;

	Radio109426TrackInfoErrorToast(Radio109426 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed, and a long toast is shown in place of dialog 2.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
