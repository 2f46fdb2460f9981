/*
 * Runnable that, on a Radio109417 activity, only closes dialog 3 and shows
 * unable_to_get_track_info as a long toast; no track-info field changes.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

/**
 * Closes the same dialog the other paths remove and reports that no track info is available.
 */
final class Radio109417TrackInfoErrorToast
  implements Runnable
{
  final Radio109417 activity;

  Radio109417TrackInfoErrorToast(Radio109417 activity) {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
