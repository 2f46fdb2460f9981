/*
 * A Runnable that shows dialog 2 for one AudioItem with only its title and description set, after
 * removing dialog 3, clearing the radio's pending task and item, and blanking artist, album, year
 * and Shoutcast text.
 */
package com.fenvanix.mississippiusa;

final class Radio109421ShowTrackInfoTask implements Runnable 
{
	private final Radio109421 radio;
	
	private final AudioItem item;
	
	Radio109421ShowTrackInfoTask(Radio109421 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}	
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.pendingTask = null; radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll is reset so the dialog opens at the top for this item.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
