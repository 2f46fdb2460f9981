/*
 * Runnable for a failed track lookup on Radio109398: dialog 3 is removed and a long toast with
 * unable_to_get_track_info is shown, and no track fields change.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109398TrackInfoErrorToast implements Runnable {

    final Radio109398 radio;

    Radio109398TrackInfoErrorToast(final Radio109398 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
