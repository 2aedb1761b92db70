/*
 * Fills the owner's track info fields from the item alone, blanking artist, album and artwork,
 * then removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app790927;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Radio229868$17 implements Runnable
{
	final Radio229868 owner;
	final AudioItem item;
	
	Radio229868$17(Radio229868 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void run() 
	{
		owner.removeDialog(3);

		owner.cancelFetchTrackInfoTask();

	    owner.updateNowPlaying();
	    
	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoArtworkUrl = "";

	    owner.trackInfoComment = "";
	    owner.trackInfoDescription = item.description;
	    
	    owner.updateTrackInfoArtwork();

		// Set after every field is filled and before showDialog(2), the same order Radio229868$16
		// uses.
		owner.trackInfoReady = true;
	    
		owner.showDialog(2);
	}	
}
