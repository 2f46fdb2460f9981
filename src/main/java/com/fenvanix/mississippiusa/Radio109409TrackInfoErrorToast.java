/*
 * Runnable for a failed track lookup on Radio109409: dialog 3 is removed and a long toast with
 * unable_to_get_track_info appears, and the track fields stay unchanged.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109409TrackInfoErrorToast
    implements Runnable
{

    final Radio109409 activity;

    Radio109409TrackInfoErrorToast(Radio109409 radio)
    {
        activity = radio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
