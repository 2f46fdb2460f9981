/*
 * Takes the tag lookup's result for one track of a Radio109427 screen, copies it into the screen's
 * track-info fields and opens the info dialog. The screen's task and pending-item fields are
 * cleared first, so the screen no longer holds the finished lookup.
 */
package com.fenvanix.mississippiusa;

final class Radio109427TagsCallback implements TrackInfoCallback {
   // $FF: synthetic field
   final AudioItem item;
   // $FF: synthetic field
   final Radio109427 activity;

   Radio109427TagsCallback(Radio109427 radio, AudioItem item) {
      this.activity = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the fields for dialog 2 are filled in.
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null; this.activity.pendingTrackInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null info sets artist, album and year to empty strings rather than leaving the previous
      // track's values in place.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Tags give no stream status, so this field is always blanked here.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Zero opens the new dialog at its top, not at the scroll position of a previous one.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      // Shown last, so the dialog reads fields that are already set.
      this.activity.showDialog(2);
   }
}
