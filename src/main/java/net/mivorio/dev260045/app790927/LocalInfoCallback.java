package net.mivorio.dev260045.app790927;

final class Radio229784$16 implements TrackInfoCallback {
	final Radio229784 radio;
	final AudioItem item;

	Radio229784$16(Radio229784 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Removes dialog 3 first, so it is gone before dialog 2 is shown.
		radio.removeDialog(3);
		Radio229784.stopRefreshAnimation(radio);
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, not null.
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
		Radio229784.updateTrackInfoViews(radio);
		// The title and description always come from the item, whether or not lookup data arrived.
		radio.showingTrackInfo = true;
		Radio229784.clearTrackInfoFields(radio);
		radio.showDialog(2);
	}

}
