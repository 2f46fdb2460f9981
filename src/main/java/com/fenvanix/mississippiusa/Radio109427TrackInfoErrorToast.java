/*
 * Ends a failed track lookup for a Radio109427 screen. The progress dialog with id 3 is closed,
 * and an error toast appears instead of the info dialog.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109427TrackInfoErrorToast implements Runnable {
   // $FF: synthetic field
   final Radio109427 activity;

   Radio109427TrackInfoErrorToast(Radio109427 radio) {
      this.activity = radio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
