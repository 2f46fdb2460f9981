/*
 * Runnable that opens dialog 2 on Radio109402 for an AudioItem without a lookup result. Its field
 * writes match Radio109402TagsCallback given a null result.
 */
package com.fenvanix.mississippiusa;

final class Radio109402TitleOnlyTrackInfo implements Runnable {
    final Radio109402 radio;
	final AudioItem item;

	Radio109402TitleOnlyTrackInfo(final Radio109402 radio, final AudioItem item) {
        this.radio = radio;
		this.item = item;
    }
    
    @Override
    public final void run() {
		radio.removeDialog(3);
        // Pending references are cleared on this path as on the result path.
        radio.pendingInfoTask = null; radio.pendingAudioItem = null;                                    	
        // Unlike the metadata callback, the dialog is prepared before the fields are set; only the
        // item's own title and description are shown.
        radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = ""; 
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = ""; 
		radio.trackInfoShoutcast = "";  
		radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Requested after every field has been written.
        radio.showDialog(2);
    }    
};
