/*
 * Runnable for Radio109423 with no tag data. It closes dialog 3, drops pendingInfoTask and
 * pendingItem, and keeps only the item's title and description. Artist, album, year and shoutcast
 * are blanked, scroll resets to 0, and dialog 2 opens.
 */
package com.fenvanix.mississippiusa;

final class Radio109423TitleOnlyTrackInfo implements Runnable {
		    final Radio109423 activity;
	        final AudioItem item;

	        Radio109423TitleOnlyTrackInfo(final Radio109423 activity, final AudioItem item) {
	            this.activity = activity;
	            this.item = item;
	        }

			/**
			 * Fallback used when no track info is available. Only the title and description come
			 * from the item, and the other fields are emptied.
			 */
			@Override
			public final void run() {
                this.activity.removeDialog(3);
                // Released as on the tag path, before the display fields change.
                this.activity.pendingInfoTask = null; this.activity.pendingItem = null;
                this.activity.trackTitle = this.item.title;
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackYear = "";
                this.activity.trackShoutcast = "";
                this.activity.trackDescription = this.item.description;
                this.activity.trackInfoScrollY = 0;
                // Set before showDialog(2), like the tag callback.
                this.activity.showingTrackInfo = true;
                // Same dialog swap as the track-info callback: dialog 3 is removed and dialog 2 is
                // shown.
                this.activity.showDialog(2);
			}
	    }
