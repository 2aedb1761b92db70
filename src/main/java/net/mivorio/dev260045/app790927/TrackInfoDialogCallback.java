/*
 * Receives TrackInfo for one item and, after closing dialog 3, shows dialog 2 with the title and
 * description from the item and the artist, album and year from the info.
 */
package net.mivorio.dev260045.app790927;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Radio229791 radio;
    final AudioItem item;

    TrackInfoDialogCallback(Radio229791 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.stopTrackInfoTimer();
        radio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left empty.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoDialog();
        radio.showDialog(2);
    }
}
