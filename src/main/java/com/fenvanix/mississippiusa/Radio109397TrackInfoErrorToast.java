package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109397TrackInfoErrorToast implements Runnable {
    final Radio109397 this$0;

    Radio109397TrackInfoErrorToast(Radio109397 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        // The item fields are left unchanged; only the dialog is dismissed and a long toast is
        // shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
