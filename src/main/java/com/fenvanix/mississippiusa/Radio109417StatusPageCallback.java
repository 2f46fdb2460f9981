/*
 * DownloadCallback bound to one Radio109417 activity and AudioItem; downloads go to showTrackInfo
 * for that item, and onError branches on the code.
 */
package com.fenvanix.mississippiusa;

/**
 * Stores the error page for the current download and shows the result for the track it was made
 * for.
 */
final class Radio109417StatusPageCallback
  implements ShoutcastInfoTask.DownloadCallback
{
  final Radio109417 activity;
  final AudioItem item;

  Radio109417StatusPageCallback(Radio109417 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String errorHtml, int errorCode)
  {
    switch (errorCode)
    {
    // Only these two codes keep the error HTML; any other code is ignored.
    case -1:
    case -3:
      activity.lastBadHtml = errorHtml;
      // For -1 and -3 the HTML is kept and the method returns here, so only other codes reach
      // showTrackInfo with an empty result.
      return;
    }
    activity.showTrackInfo(item, DownloadResult.empty());
  }

  @Override
  public final void onDownloaded(DownloadResult result)
  {
    activity.showTrackInfo(item, result);
  }
}
