package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109409TrackInfoErrorToast
    implements Runnable
{

    final Radio109409 this$0;

    Radio109409TrackInfoErrorToast(Radio109409 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
