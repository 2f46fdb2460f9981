package com.fenvanix.mississippiusa;

final class Radio109427StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {
   // $FF: synthetic field
   final AudioItem val$item;
   // $FF: synthetic field
   final Radio109427 this$0;

   Radio109427StatusPageCallback(Radio109427 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onDownloaded(DownloadResult result) {
      // The item captured at construction is passed along with the result.
      this.this$0.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String html, int code) {
      switch(code) {
      case -3:
      // Codes -3 and -1 keep the received html in lastBadHtml. All other codes are ignored.
      case -1:
         this.this$0.lastBadHtml = html;
      default:
      }
      this.this$0.showTrackInfo(this.val$item, DownloadResult.empty());
   }
}
