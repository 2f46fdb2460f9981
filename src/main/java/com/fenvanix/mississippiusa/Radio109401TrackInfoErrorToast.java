/*
 * Runnable that reports a failed track lookup on Radio109401 by removing dialog 3 and showing a
 * long toast; dialog 2 is not opened.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109401TrackInfoErrorToast
        implements Runnable
{
	final Radio109401 radio;

	Radio109401TrackInfoErrorToast(Radio109401 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
