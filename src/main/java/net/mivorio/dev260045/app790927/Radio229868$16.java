package net.mivorio.dev260045.app790927;

/**
 * A TrackInfoCallback that shows the track info dialog once track metadata has been fetched.
 */
final class Radio229868$16 implements TrackInfoCallback
{
	final Radio229868 owner;
	final AudioItem item;
	
	Radio229868$16(Radio229868 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) 
	{
		// Dialog 3 is removed and the fetch task cancelled before any field is touched.
		owner.removeDialog(3);

		owner.cancelFetchTrackInfoTask();

		owner.trackInfoTitle = item.title;

		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoArtworkUrl = info.artworkUrl;
		}
		else
		{
			// No track info was fetched, so clear the fields
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoArtworkUrl = "";
		}

		owner.trackInfoComment = "";

		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoArtwork();

		// trackInfoReady is set only after every field is filled, just before dialog 2 is shown.
		owner.trackInfoReady = true;
		owner.updateNowPlaying();

		owner.showDialog(2);
	}
}
