/*
 * Callback that closes dialog id 3 and any open track info, fills the owner's track-info fields
 * from TrackInfo and the AudioItem, then shows dialog id 2.
 */
package net.mivorio.dev260045.app790927;

final class Radio229903$16 implements TrackInfoCallback {
	final Radio229903 owner;
	final AudioItem item;

	Radio229903$16(Radio229903 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.closeTrackInfo();
		owner.trackInfoTitle = item.title;
		// With a null TrackInfo, artist, album and year become empty strings, so only the item's
		// title and description carry data.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.normalizeTrackInfo();
		owner.showingTrackInfo = true;
		// The metadata listener is cancelled only after the fields are set, just before the dialog
		// is shown.
		owner.cancelMetadataListener();
		owner.showDialog(2);
	}
}
