/*
 * Runs on request to show the track-info dialog with only the item's own title and description: it
 * removes dialog 3, clears the pending task and item, blanks artist, album, year and shoutcast
 * fields, resets the scroll and shows dialog 2.
 */
package net.mivorio.dev260045.app790927;

final class AssetErrorHandler implements Runnable {
	final Radio229784 radio;
	final AudioItem item;

	AssetErrorHandler(Radio229784 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
