/*
 * Shows track info for an AudioItem without any lookup result: only title and description come
 * from the item, the other fields are blanked, then dialog 2 is shown.
 */
package net.mivorio.dev260045.app790927;

final class Radio229882$17 implements Runnable {

	Radio229882$17(	final Radio229882 radio,		final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.removeNowPlayingNotification();
		// The notification is rebuilt here, before showingTrackInfo is set below.
		radio.buildNowPlayingNotification();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio229882 radio;
	final AudioItem item;
}
