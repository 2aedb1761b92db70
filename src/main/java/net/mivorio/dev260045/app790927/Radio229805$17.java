/*
 * Shows the item's own title and description as track info with artist, album, year and shoutcast
 * cleared, closing dialog 3 first and then setting showingTrackInfo and showing dialog 2.
 */
package net.mivorio.dev260045.app790927;

final class ShowTrackInfoTask implements Runnable {
	final Radio229805 radio;
	final AudioItem item;

	ShowTrackInfoTask(Radio229805 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio229805.access$5300(radio);
		Radio229805.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio229805.access$5000(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
