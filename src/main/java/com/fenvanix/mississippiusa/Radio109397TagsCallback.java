/*
 * Receives a track lookup result for one AudioItem and turns it into dialog 2 on the Radio109397
 * activity. It dismisses dialog 3, drops the activity's pending lookup references, and copies the
 * item's title and description plus the result's artist, album and year into the activity's
 * fields. Only then does it call showDialog(2).
 */
package com.fenvanix.mississippiusa;

final class Radio109397TagsCallback implements TrackInfoCallback {
    final Radio109397 activity;
    final AudioItem item;

    Radio109397TagsCallback(Radio109397 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Both dialog 3 and the progress indicator are hidden before the result dialog is shown.
        activity.removeDialog(3);
        // Both pending references are cleared on every result, including a null one.
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        activity.trackTitle = item.title;
        // A null result clears artist, album and year to empty strings; title and description
        // always come from the item.
        if (trackInfo != null) {
        	activity.trackArtist = trackInfo.artist;
        	activity.trackAlbum = trackInfo.album;
        	activity.trackYear = trackInfo.year;
        } else {
        	activity.trackArtist = activity.trackAlbum = activity.trackYear = "";	
        }
        // Always cleared, so details left from a previous track never show here.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
