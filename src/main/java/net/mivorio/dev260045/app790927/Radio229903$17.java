/*
 * Runnable that shows dialog id 2 with only the AudioItem's title and description, after clearing
 * the artist, album, year and Shoutcast fields. It matches the null-TrackInfo path of
 * Radio229903$16, except that the metadata listener is cancelled before any field is set.
 */
package net.mivorio.dev260045.app790927;

final class Radio229903$17
		implements Runnable {
	final Radio229903 owner;
	final AudioItem item;

	Radio229903$17(Radio229903 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.closeTrackInfo();
		owner.cancelMetadataListener();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.normalizeTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
