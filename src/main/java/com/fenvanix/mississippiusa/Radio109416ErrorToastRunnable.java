/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109416ErrorToastRunnable implements Runnable {
	Radio109416ErrorToastRunnable(Radio109416 outerRadio) {
		super();

		owner = outerRadio;
	}

	final Radio109416 owner;

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
