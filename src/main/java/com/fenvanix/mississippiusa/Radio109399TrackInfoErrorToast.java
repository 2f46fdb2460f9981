/*
 * Runnable that ends a failed track lookup on Radio109399 with a long toast instead of dialog 2.
 * The track fields and pending references are left as they are.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109399TrackInfoErrorToast implements Runnable {
    final Radio109399 radio;

    Radio109399TrackInfoErrorToast(final Radio109399 radio2) {
        super();
        radio = radio2;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then a long toast reports that no track info was found.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
