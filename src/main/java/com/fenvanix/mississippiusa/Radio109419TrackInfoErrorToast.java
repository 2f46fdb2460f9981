/*
 * Runnable that closes dialog 3 on a Radio109419 activity and shows unable_to_get_track_info in a
 * long toast.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109419TrackInfoErrorToast implements Runnable {
	final Radio109419 activity;

	Radio109419TrackInfoErrorToast(final Radio109419 radio) {
		this.activity = radio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
