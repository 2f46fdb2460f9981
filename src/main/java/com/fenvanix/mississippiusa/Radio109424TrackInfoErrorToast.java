/*
 * Runnable that closes dialog 3 on a Radio109424 activity and shows unable_to_get_track_info in a
 * long toast, with no field changes.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109424TrackInfoErrorToast implements Runnable {
	final Radio109424 radio;

	Radio109424TrackInfoErrorToast(Radio109424 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and the failure is shown in a long toast.
		radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
