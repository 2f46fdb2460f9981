package com.fenvanix.mississippiusa;

final class Radio109423TitleOnlyTrackInfo implements Runnable {
		    final Radio109423 this$0;
	        final AudioItem val$item;

	        Radio109423TitleOnlyTrackInfo(final Radio109423 this$0, final AudioItem val$item) {
	            this.this$0 = this$0;
	            this.val$item = val$item;
	        }

			/**
			 * Fallback used when no track info is available. Only the title and description come
			 * from the item, and the other fields are emptied.
			 */
			@Override
			public final void run() {
                this.this$0.removeDialog(3);
                this.this$0.pendingInfoTask = null; this.this$0.pendingItem = null;
                this.this$0.trackTitle = this.val$item.title;
                this.this$0.trackArtist = "";
                this.this$0.trackAlbum = "";
                this.this$0.trackYear = "";
                this.this$0.trackShoutcast = "";
                this.this$0.trackDescription = this.val$item.description;
                this.this$0.trackInfoScrollY = 0;
                this.this$0.showingTrackInfo = true;
                // Same dialog swap as the track-info callback: dialog 3 is removed and dialog 2 is
                // shown.
                this.this$0.showDialog(2);
			}
	    }
