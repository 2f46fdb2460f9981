/*
 * Runnable used for Radio109417 when no tag data is available: same order as the tag callback, but
 * artist, album, year and shoutcast are always blank.
 */
package com.fenvanix.mississippiusa;

/**
 * Shows the track-info dialog with only the item's own title and description.
 */
final class Radio109417TitleOnlyTrackInfo
  implements Runnable
{
  final Radio109417 activity;
  final AudioItem item;

  Radio109417TitleOnlyTrackInfo(Radio109417 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Pending task and item are dropped, as on the tag path.
    activity.pendingTask = null; activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    // Blanked so nothing from a previous track stays visible.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Scroll restarts at 0 for the newly shown item.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
