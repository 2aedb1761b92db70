/*
 * Fills the owner's track info fields from a lookup result for one audio item, then shows dialog 2
 * in place of dialog 3.
 */
package net.mivorio.dev260045.app790927;

final class Radio229889$16 implements TrackInfoCallback {
	final Radio229889 owner;
	final AudioItem item;
	
	Radio229889$16(final Radio229889 outer, final AudioItem innerAudioItem) {
		owner = outer;
		item = innerAudioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		Radio229889.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// Artist, album and year come from the result, or are blanked when it is null; title and
		// description always come from the item.
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio229889.access$5000(owner);
		// The flag is set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		Radio229889.access$5500(owner);
		owner.showDialog(2);
	}
}
