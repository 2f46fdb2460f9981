/*
 * Runnable that shows dialog 2 for an AudioItem with no lookup data on Radio109399, following the
 * same sequence as Radio109399TagsCallback given a null result.
 */
package com.fenvanix.mississippiusa;

final class Radio109399TitleOnlyTrackInfo implements Runnable {
    final Radio109399 radio;
    final AudioItem item;

    Radio109399TitleOnlyTrackInfo(final Radio109399 radio2, final AudioItem audioItem) {
        super();
        radio = radio2;
        item = audioItem;
    }

    /**
     * Fills the dialog from the item's own title and description only, with every other field
     * blank. Here the dialog is prepared before the fields are set.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        // Cleared before the fields are written, as on the result path.
        radio.pendingTask = null; radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Called only after every field is assigned.
        radio.showDialog(2);
    }
}
