package net.mivorio.dev260045.app790927;

final class Radio229784$17 implements Runnable {
	final Radio229784 radio;
	final AudioItem item;

	Radio229784$17(Radio229784 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as the callback path, but with no lookup data: only title and description
		// are filled.
		radio.removeDialog(3);
		Radio229784.stopRefreshAnimation(radio);
		Radio229784.clearTrackInfoFields(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio229784.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
