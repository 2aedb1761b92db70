/*
 * Track-info callback that closes dialog 3, reloads the playlist, fills the activity's track-info
 * fields from the result and the stored item, updates the editor and playlist mode, and then shows
 * dialog 2.
 */
package net.mivorio.dev260045.app790927;

final class Radio229812$16 implements TrackInfoCallback
{
	final Radio229812 radio;
	final AudioItem item;
	
	Radio229812$16(final Radio229812 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti)
	{
		radio.removeDialog(3);
		radio.loadPlaylist();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank and only the
		// item's own title and description filled in.
		if( ti != null )
		{
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updatePushEditor();
		radio.showingTrackInfo = true;
		radio.requestPlaylistModeUpdate()
		;
		radio.showDialog(2);
	}
}
