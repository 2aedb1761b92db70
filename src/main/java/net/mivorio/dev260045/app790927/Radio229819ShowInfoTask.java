/*
 * Runnable that fills the radio screen's track-info fields from the audio item alone, leaving
 * artist, album, year and shoutcast empty, then marks track info as showing and opens another
 * dialog.
 */
package net.mivorio.dev260045.app790927;

final class Radio229819ShowInfoTask implements Runnable {
	final Radio229819 radio;
	final AudioItem item;
	
	Radio229819ShowInfoTask(Radio229819 inRadio, AudioItem inItem) {
		radio = inRadio;
		item = inItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.clearPartialTrackInfoTitle();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;
				radio.updateTrackInfoTitle();
				radio.showingTrackInfo = true;
				radio.showDialog(2);
	}
}
