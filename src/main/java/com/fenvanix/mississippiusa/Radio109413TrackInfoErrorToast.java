/*
 * Runnable that closes dialog 3 on a Radio109413 activity and shows unable_to_get_track_info in a
 * long toast, leaving every track-info field unchanged.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109413TrackInfoErrorToast implements Runnable {
    final Radio109413 outer;

    Radio109413TrackInfoErrorToast(Radio109413 radio) {
        this.outer = radio;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
