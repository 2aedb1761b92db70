/*
 * Shows track info for an AudioItem using only its own title and description. It removes dialog 3,
 * resets and prepares the views, blanks the artist, album, year and shoutcast fields, refreshes
 * the views and shows dialog 2.
 */
package net.mivorio.dev260045.app790927;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio229875 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio229875 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        owner.removeDialog(3);
        Radio229875.clearTrackInfoViews(owner);
        Radio229875.prepareTrackInfoDialog(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Radio229875.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
