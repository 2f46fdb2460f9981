package com.fenvanix.mississippiusa;

/**
 * Same steps as the track-info callback, for when no track info is available.
 */
final class Radio109425$17 implements Runnable {
    final /* synthetic */ Radio109425 radio;
    
    final /* synthetic */ AudioItem item;
    
    Radio109425$17(final Radio109425 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio109425.access$5200(this.radio);
        Radio109425.access$5400(this.radio);
        // Only title and description come from the item. Every other info field becomes an empty
        // string.
        this.radio.infoTitle = this.item.title;
        final String title = "";
        this.radio.infoArtist = title;
        this.radio.infoAlbum = title;
        this.radio.infoGenre = title;
        this.radio.infoComment = title;
        this.radio.infoDescription = this.item.description;
        Radio109425.access$5000(this.radio);
        this.radio.trackInfoLoaded = true;
        this.radio.showDialog(2);
    }
}
