/*
 * Runnable that reports a failed track lookup on Radio109407 with a long unable_to_get_track_info
 * toast; dialog 2 is not shown and no fields change.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109407TrackInfoErrorToast implements Runnable {

  Radio109407TrackInfoErrorToast(final Radio109407 radio) {
    this.radio = radio;
  }
  
  final Radio109407 radio;
  
  @Override
  public final void run() {
    // The dialog is removed first so it does not stay open under the toast.
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
