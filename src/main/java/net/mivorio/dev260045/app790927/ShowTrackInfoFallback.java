/*
 * Runnable that closes dialog 3 and shows dialog 2 filled only with the item's title and
 * description, with the other track fields blanked.
 */
package net.mivorio.dev260045.app790927;

final class ShowTrackInfoFallback implements Runnable {
    final Radio229791 radio;
    final AudioItem item;

    ShowTrackInfoFallback(Radio229791 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoTimer();
        radio.resetTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // These are cleared so that values from an earlier track do not show.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
