/*
 * Fallback that closes dialog 3, reloads the playlist, and shows dialog 2 using only the item's
 * title and description, with every looked-up field set to blank.
 */
package net.mivorio.dev260045.app790927;

final class Radio229812$17 implements Runnable
{
	final Radio229812 radio;
	final AudioItem item;
	
	Radio229812$17(final Radio229812 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.loadPlaylist();
		radio.requestPlaylistModeUpdate()
		;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updatePushEditor();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
