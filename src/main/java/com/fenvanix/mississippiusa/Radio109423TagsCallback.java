/*
 * TrackInfoCallback for one Radio109423 activity and AudioItem. This activity names its fields
 * trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast and trackDescription. On a
 * finished lookup it drops pendingInfoTask and pendingItem, fills those fields from the item and a
 * non-null trackInfo, resets the scroll offset and opens dialog 2.
 */
package com.fenvanix.mississippiusa;

final class Radio109423TagsCallback implements TrackInfoCallback {
        final Radio109423 activity;
        final AudioItem item;

        Radio109423TagsCallback(final Radio109423 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Swaps dialog 3 for dialog 2 showing details of the item.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            // Both pending references go before any display field is written.
            this.activity.pendingInfoTask = null; this.activity.pendingItem = null;
            this.activity.trackTitle = this.item.title;
            // A null trackInfo clears artist, album and year, so values from the previous track
            // are not shown.
            if (trackInfo != null) {
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
                this.activity.trackYear = trackInfo.year;
            }
            else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackYear = "";
            }
            // This field is always cleared on this path.
            this.activity.trackShoutcast = "";
            this.activity.trackDescription = this.item.description;
            // Each new item starts at scroll offset 0.
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }
