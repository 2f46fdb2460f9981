package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109427TrackInfoErrorToast implements Runnable {
   // $FF: synthetic field
   final Radio109427 this$0;

   Radio109427TrackInfoErrorToast(Radio109427 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
