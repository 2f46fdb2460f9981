/*
 * Opens a Radio109427 screen's track-info dialog for one item with no lookup result at all, using
 * only the title and description the item itself carries. As a Runnable, it can be handed to a
 * handler and run later.
 */
package com.fenvanix.mississippiusa;

final class Radio109427TitleOnlyTrackInfo implements Runnable {
   // $FF: synthetic field
   final AudioItem item;
   // $FF: synthetic field
   final Radio109427 activity;

   Radio109427TitleOnlyTrackInfo(Radio109427 radio, AudioItem item) {
      this.activity = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same flow as the callback with track info, but artist, album, year and shoutcast are
      // always blanked. Only the item's title and description are kept.
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null; this.activity.pendingTrackInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Zero opens the dialog at its top, not at the scroll position kept from an earlier dialog.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
