package com.fenvanix.mississippiusa;

final class Radio109427TagsCallback implements TrackInfoCallback {
   // $FF: synthetic field
   final AudioItem val$item;
   // $FF: synthetic field
   final Radio109427 this$0;

   Radio109427TagsCallback(Radio109427 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the fields for dialog 2 are filled in.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null; this.this$0.pendingTrackInfoItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      // Shown last, so the dialog reads fields that are already set.
      this.this$0.showDialog(2);
   }
}
