/*
 * Receives the result of a status-page download for one track of a Radio109427 screen, and always
 * ends in showTrackInfo, so the progress dialog closes on success and on failure alike. A failure
 * passes an empty result instead of the download, which shows the dialog without any stream
 * status.
 */
package com.fenvanix.mississippiusa;

final class Radio109427StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
   // $FF: synthetic field
   final AudioItem item;
   // $FF: synthetic field
   final Radio109427 activity;

   Radio109427StatusPageCallback(Radio109427 radio, AudioItem item) {
      this.activity = radio;
      this.item = item;
   }

   @Override
   public final void onDownloaded(DownloadResult result) {
      // The item captured at construction is passed along with the result.
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      switch(code) {
      case -3:
      // Codes -3 and -1 keep the received html in lastBadHtml. All other codes are ignored.
      case -1:
         this.activity.lastBadHtml = html;
      // Every code, including -3 and -1, leaves the switch here and reaches the showTrackInfo call
      // below.
      default:
      }
      this.activity.showTrackInfo(this.item, DownloadResult.empty());
   }
}
