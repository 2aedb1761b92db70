/*
 * Callback that copies a track info result and the captured item's title and description into the
 * radio's track info fields, then shows dialog 2 after removing dialog 3 and the progress
 * indicator.
 */
package net.mivorio.dev260045.app790927;

final class Radio229826$16 implements TrackInfoCallback {
    final Radio229826 radio;
    final AudioItem item;

    Radio229826$16(Radio229826 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.dismissProgress();
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of leaving values from an earlier
        // track.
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
        radio.clearTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoView();
        radio.showDialog(2);
    }
}
