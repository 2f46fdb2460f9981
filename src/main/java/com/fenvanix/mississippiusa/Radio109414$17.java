package com.fenvanix.mississippiusa;

final class Radio109414$17 implements java.lang.Runnable {
    Radio109414$17(Radio109414 activity, com.fenvanix.mississippiusa.AudioItem p_item) {
        radio = activity;
        item = p_item;
    }

    final Radio109414 radio;
    final com.fenvanix.mississippiusa.AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        com.fenvanix.mississippiusa.Radio109414.access$5200(radio);
        com.fenvanix.mississippiusa.Radio109414.access$5400(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        com.fenvanix.mississippiusa.Radio109414.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
