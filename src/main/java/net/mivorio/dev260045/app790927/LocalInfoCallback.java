/*
 * Receives track metadata for an item and shows it: it removes dialog 3, clears the running task,
 * and copies artist, album and year from the result into the radio's track-info fields. The title
 * and description always come from the item itself, and the fields are filled before dialog 2 is
 * shown.
 */
package net.mivorio.dev260045.app790927;

final class LocalInfoCallback implements TrackInfoListener {
	final Radio229784 radio;
	final AudioItem item;

	LocalInfoCallback(Radio229784 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 paramTrackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the three metadata fields blank instead of
		// failing.
		if (paramTrackInfo != null) {
			radio.trackInfoArtist = paramTrackInfo.artist;
			radio.trackInfoAlbum = paramTrackInfo.album;
			radio.trackInfoYear = paramTrackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}

}
