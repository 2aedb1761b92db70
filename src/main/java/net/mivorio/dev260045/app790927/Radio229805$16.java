/*
 * When track info is ready, closes dialog 3 and fills the radio's track-info fields, taking title
 * and description from the item and artist, album and year from the result, or blanks if it is
 * null, then sets showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev260045.app790927;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio229805 radio;
	final AudioItem item;

	TrackInfoReadyCallback(Radio229805 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio229805.access$5300(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both branches.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio229805.access$5000(radio);

		radio.showingTrackInfo = true;

		Radio229805.access$5500(radio);
		radio.showDialog(2);
	}
}
