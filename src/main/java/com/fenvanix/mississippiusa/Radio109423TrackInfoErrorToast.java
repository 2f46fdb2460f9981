package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109423TrackInfoErrorToast implements Runnable {
		    final Radio109423 this$0;

		    Radio109423TrackInfoErrorToast(final Radio109423 this$0) {
		        this.this$0 = this$0;
		    }

			@Override
			public final void run() {
                this.this$0.removeDialog(3);
                // Dismisses dialog 3. The value 1 is Toast.LENGTH_LONG.
                Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
			}
	    }
