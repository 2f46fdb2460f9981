package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109419TrackInfoErrorToast implements Runnable {
	final Radio109419 this$0;

	Radio109419TrackInfoErrorToast(final Radio109419 radio) {
		this.this$0 = radio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
