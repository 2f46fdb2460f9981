package com.fenvanix.mississippiusa;

/**
 * Fills the info fields from the track info, then shows dialog 2.
 */
final class Radio109425$16 implements TrackInfoCallback {
    final /* synthetic */ Radio109425 radio;
    
    final /* synthetic */ AudioItem item;
    
    Radio109425$16(final Radio109425 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio109425.access$5200(this.radio);
        this.radio.infoTitle = this.item.title;
        // Without track info, artist, album and genre become empty strings, while title and
        // description still come from the item.
        if (trackInfo != null) {
            this.radio.infoArtist = trackInfo.artist;
            this.radio.infoAlbum = trackInfo.album;
            this.radio.infoGenre = trackInfo.genre;
        }
        else {
            final Radio109425 radio = this.radio;
            final Radio109425 radio2 = this.radio;
            final String s = "";
            radio2.infoGenre = s;
            radio.infoAlbum = s;
            this.radio.infoArtist = s;
        }
        this.radio.infoComment = "";
        this.radio.infoDescription = this.item.description;
        Radio109425.access$5000(this.radio);
        // Every info field is set before dialog 2 is requested.
        this.radio.trackInfoLoaded = true;
        Radio109425.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
