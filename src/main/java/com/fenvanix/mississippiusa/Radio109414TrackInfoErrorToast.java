/*
 * Runnable that closes dialog 3 on a Radio109414 activity and shows unable_to_get_track_info as a
 * long toast, without touching any track-info field.
 */
package com.fenvanix.mississippiusa;

final class Radio109414TrackInfoErrorToast implements java.lang.Runnable {
    Radio109414TrackInfoErrorToast(Radio109414 activity) {
        radio = activity;
    }

    final Radio109414 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        android.widget.Toast.makeText(radio, com.fenvanix.mississippiusa.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
