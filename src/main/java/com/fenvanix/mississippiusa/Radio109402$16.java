package com.fenvanix.mississippiusa;

final class Radio109402$16 implements TrackInfoCallback {
    final Radio109402 radio;
	final AudioItem item;

	Radio109402$16(final Radio109402 radio, final AudioItem item) {
        this.radio = radio;
		this.item = item;
    }

	@Override
	public final void onTrackMetadata(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio109402.clearTrackInfo(radio);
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
		radio.trackInfoShoutcast = "";  
		radio.trackInfoDescription = item.description;  		
        // The views are filled from the fields before the dialog is shown.
        Radio109402.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio109402.prepareTrackInfoDialog(radio);                		
		radio.showDialog(2);
	}
};
