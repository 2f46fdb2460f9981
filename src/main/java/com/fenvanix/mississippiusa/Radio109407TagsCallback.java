/*
 * Applies a track lookup result for one AudioItem to Radio109407 and opens dialog 2, after
 * removing dialog 3 and clearing trackInfoTask and pendingItem.
 */
package com.fenvanix.mississippiusa;

final class Radio109407TagsCallback implements TrackInfoCallback {

  Radio109407TagsCallback(final Radio109407 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item; 
  }
  
  final Radio109407 radio;
  final AudioItem item;
  
  @Override
  public final void onTrackInfo(final TrackInfo result) {
    // Fields are filled before the dialog is shown, so it shows this item's values.
    radio.removeDialog(3);
    radio.trackInfoTask = null; radio.pendingItem = null;
  
    radio.trackTitle = item.title;
  
    // A null result gives empty artist, album and year; a non-null one is copied as is.
    if(result != null) {
      radio.trackArtist = result.artist;
      radio.trackAlbum = result.album;
      radio.trackYear = result.year;
    } 
    else {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    
    // Title and description always come from the item, not the result.
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    
    // The scroll offset restarts at 0 for each display.
    radio.trackInfoScrollY = 0;
  
    radio.showingTrackInfo = true;
  
  
    radio.showDialog(2);
  }
}
