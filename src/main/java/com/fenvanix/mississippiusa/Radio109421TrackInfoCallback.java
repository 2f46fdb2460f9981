/*
 * Receives TrackInfo for one AudioItem, copies it into the radio's track-info fields with the
 * item's title and description, and then shows dialog 2 after removing dialog 3 and clearing the
 * pending task and item.
 */
package com.fenvanix.mississippiusa;

final class Radio109421TrackInfoCallback implements TrackInfoCallback 
{
	private final Radio109421 radio;
	
	private final AudioItem item;
	
	Radio109421TrackInfoCallback(Radio109421 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.pendingTask = null; radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings, the same values
		// Radio109421ShowTrackInfoTask sets.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is blank on every call of this callback.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
