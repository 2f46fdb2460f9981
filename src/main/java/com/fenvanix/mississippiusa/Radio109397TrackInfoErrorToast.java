/*
 * Runnable that reports a failed track lookup on Radio109397: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, without opening dialog 2.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109397TrackInfoErrorToast implements Runnable {
    final Radio109397 activity;

    Radio109397TrackInfoErrorToast(Radio109397 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        // The item fields are left unchanged; only the dialog is dismissed and a long toast is
        // shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
