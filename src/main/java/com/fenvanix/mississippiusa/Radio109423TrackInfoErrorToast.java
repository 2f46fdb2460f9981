/*
 * Runnable that closes dialog 3 on a Radio109423 activity and reports unable_to_get_track_info in
 * a long toast; no track fields change.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109423TrackInfoErrorToast implements Runnable {
		    final Radio109423 activity;

		    Radio109423TrackInfoErrorToast(final Radio109423 activity) {
		        this.activity = activity;
		    }

			@Override
			public final void run() {
                this.activity.removeDialog(3);
                // Dismisses dialog 3. The value 1 is Toast.LENGTH_LONG.
                Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
	    }
