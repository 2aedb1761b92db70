/*
 * Runnable that shows dialog 2 with only the captured item's title and description, after removing
 * dialog 3 and the progress indicator.
 */
package net.mivorio.dev260045.app790927;

final class Radio229826$17 implements Runnable {
    final Radio229826 radio;
    final AudioItem item;

    Radio229826$17(Radio229826 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.dismissProgress();
        radio.refreshTrackInfoView();
        // Artist, album, year and shoutcast fields are emptied so no earlier track's values
        // appear.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.clearTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
