package com.fenvanix.mississippiusa;

final class Radio109427TitleOnlyTrackInfo implements Runnable {
   // $FF: synthetic field
   final AudioItem val$item;
   // $FF: synthetic field
   final Radio109427 this$0;

   Radio109427TitleOnlyTrackInfo(Radio109427 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Same flow as the callback with track info, but artist, album, year and shoutcast are
      // always blanked. Only the item's title and description are kept.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null; this.this$0.pendingTrackInfoItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
