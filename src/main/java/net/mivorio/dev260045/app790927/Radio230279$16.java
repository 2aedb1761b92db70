/*
 * Fills the radio's track info fields for one item after removing dialog 3, then shows dialog 2.
 * Title and description always come from the item. Artist, album and year come from info, or
 * become empty strings when info is null, and the Shoutcast field is always cleared.
 */
package net.mivorio.dev260045.app790927;

final class Radio230279$16 implements TrackInfoCallback {
    final Radio230279 radio;
    final AudioItem item;

    Radio230279$16(Radio230279 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio230279.access$5300(radio);
        radio.trackInfoTitle = item.title;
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
        Radio230279.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio230279.access$5500(radio);
        radio.showDialog(2);
    }
}
