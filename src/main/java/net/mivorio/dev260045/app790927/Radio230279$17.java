/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description. Artist, album,
 * year and Shoutcast are all set to empty strings, and access$5500 is called before the fields are
 * filled rather than after.
 */
package net.mivorio.dev260045.app790927;

final class Radio230279$17 implements Runnable {
    final Radio230279 radio;
    final AudioItem item;

    Radio230279$17(Radio230279 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio230279.access$5300(radio);
        Radio230279.access$5500(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio230279.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
