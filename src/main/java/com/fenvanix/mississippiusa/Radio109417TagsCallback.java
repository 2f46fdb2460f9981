/*
 * Tag-lookup callback bound to one Radio109417 activity and AudioItem. It closes dialog 3, drops
 * pendingTask and pendingItem, and takes title and description from the item. Artist, album and
 * year come from a non-null trackInfo, the scroll offset resets to 0, and dialog 2 opens last.
 */
package com.fenvanix.mississippiusa;

/**
 * Fills the track-info fields from a lookup result and shows the track-info dialog.
 */
final class Radio109417TagsCallback
  implements TrackInfoCallback
{
  final Radio109417 activity;
  final AudioItem item;

  Radio109417TagsCallback(Radio109417 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    // Both pending references go before any display field changes.
    activity.pendingTask = null; activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so values from an earlier track do not carry
    // over.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Always blank here; this path never has stream info.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    // Set before the dialog is shown.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
