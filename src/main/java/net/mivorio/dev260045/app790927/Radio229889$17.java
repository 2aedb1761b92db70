/*
 * Shows dialog 2 for one audio item with only its title and description, replacing dialog 3, for
 * use when no lookup result is available.
 */
package net.mivorio.dev260045.app790927;

final class Radio229889$17 implements Runnable {
	final Radio229889 owner;
	final AudioItem item;
	
	Radio229889$17(final Radio229889 oouter, final AudioItem iinner) {
		owner = oouter;
		item = iinner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio229889.access$5300(owner);
		Radio229889.access$5500(owner);
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast fields are blanked so no earlier track's values
		// remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio229889.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
