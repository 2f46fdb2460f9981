package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109411TrackInfoErrorToast implements Runnable {
	
	
	Radio109411TrackInfoErrorToast(Radio109411 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and tells the user that track info could not be obtained.
		this$0.removeDialog(3);
		android.widget.Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio109411 this$0;
}
