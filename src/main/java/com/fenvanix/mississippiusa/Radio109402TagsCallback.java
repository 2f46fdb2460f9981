/*
 * Turns a track lookup result for one AudioItem into dialog 2 on Radio109402. It removes dialog 3,
 * clears pendingInfoTask and pendingAudioItem, and writes title and description from the item and
 * artist, album and year from the result. It then clears the Shoutcast text and calls
 * showDialog(2) last.
 */
package com.fenvanix.mississippiusa;

final class Radio109402TagsCallback implements TrackInfoCallback {
    final Radio109402 radio;
	final AudioItem item;

	Radio109402TagsCallback(final Radio109402 radio, final AudioItem item) {
        this.radio = radio;
		this.item = item;
    }

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingInfoTask = null; radio.pendingAudioItem = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track never
		// remain.
		if (null != trackInfo) {
			radio.trackInfoArtist = trackInfo.artist; 
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year; 
		}
        else {
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
        }
		// Cleared on every result.
		radio.trackInfoShoutcast = "";  
		radio.trackInfoDescription = item.description;  		
        // The views are filled from the fields before the dialog is shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;                		
		radio.showDialog(2);
	}
};
