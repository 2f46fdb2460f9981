/*
 * Runnable that closes dialog 3 on a Radio109425 activity and shows unable_to_get_track_info in a
 * long toast, changing no track-info field.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
final class Radio109425TrackInfoErrorToast implements Runnable {
    final /* synthetic */ Radio109425 radio;
    
    Radio109425TrackInfoErrorToast(final Radio109425 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
