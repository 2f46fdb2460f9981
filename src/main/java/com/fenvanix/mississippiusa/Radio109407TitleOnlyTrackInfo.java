/*
 * Runnable that opens dialog 2 on Radio109407 for an AudioItem with no lookup result. Like
 * Radio109407TagsCallback, it removes dialog 3 and clears trackInfoTask and pendingItem first.
 */
package com.fenvanix.mississippiusa;

final class Radio109407TitleOnlyTrackInfo implements Runnable {

  Radio109407TitleOnlyTrackInfo(final Radio109407 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item; 
  }
  
  final Radio109407 radio;
  final AudioItem item;
  
  /**
   * Fallback with no lookup data: everything except title and description is cleared before the
   * views refresh.
   */
  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.trackInfoTask = null; radio.pendingItem = null;
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    
    radio.trackInfoScrollY = 0;
  
    radio.showingTrackInfo = true;
    // Shown last, once every field has its value.
    radio.showDialog(2);
  }
}
