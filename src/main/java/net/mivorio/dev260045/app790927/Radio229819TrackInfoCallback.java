/*
 * Callback that fills the radio screen's track-info fields when a lookup finishes: title and
 * description come from the audio item, and artist, album and year come from the result, or are
 * empty strings when the result is null.
 */
package net.mivorio.dev260045.app790927;

final class Radio229819TrackInfoCallback implements TrackInfoCallback {
	final Radio229819 radio;
	final AudioItem item;
	
	Radio229819TrackInfoCallback(Radio229819 inRadio, AudioItem inItem) {
		radio = inRadio;
		item = inItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoTitle();
		// The showing flag is set before the dialog opens, and the shoutcast field is always empty
		// on this path.
		radio.showingTrackInfo = true;
		radio.clearPartialTrackInfoTitle();
		radio.showDialog(2);
		}
}
