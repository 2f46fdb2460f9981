package com.fenvanix.mississippiusa;

final class Radio109423TagsCallback implements TrackInfoCallback {
        final Radio109423 this$0;
        final AudioItem val$item;

        Radio109423TagsCallback(final Radio109423 this$0, final AudioItem val$item) {
            this.this$0 = this$0;
            this.val$item = val$item;
        }

        /**
         * Swaps dialog 3 for dialog 2 showing details of the item.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.this$0.removeDialog(3);
            this.this$0.pendingInfoTask = null; this.this$0.pendingItem = null;
            this.this$0.trackTitle = this.val$item.title;
            // A null trackInfo clears artist, album and year, so values from the previous track
            // are not shown.
            if (trackInfo != null) {
                this.this$0.trackArtist = trackInfo.artist;
                this.this$0.trackAlbum = trackInfo.album;
                this.this$0.trackYear = trackInfo.year;
            }
            else {
                this.this$0.trackArtist = "";
                this.this$0.trackAlbum = "";
                this.this$0.trackYear = "";
            }
            // This field is always cleared on this path.
            this.this$0.trackShoutcast = "";
            this.this$0.trackDescription = this.val$item.description;
            this.this$0.trackInfoScrollY = 0;
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
        }
    }
