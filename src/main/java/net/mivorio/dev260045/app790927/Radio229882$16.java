/*
 * Fills the radio's track-info fields from a lookup result for one AudioItem, then rebuilds the
 * now-playing notification and shows dialog 2.
 */
package net.mivorio.dev260045.app790927;

final class Radio229882$16 implements TrackInfoCallback{

	Radio229882$16(	final Radio229882 radio,	final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.removeNowPlayingNotification();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, while title and description still come from
		// the item.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.buildNowPlayingNotification();
		radio.showDialog(2);
	}

	final Radio229882 radio;

	final AudioItem item;
}
