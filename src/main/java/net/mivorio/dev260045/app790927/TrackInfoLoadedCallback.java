/*
 * Fills the owning Radio229875's track info fields from a lookup result plus the AudioItem's title
 * and description, then refreshes the views, prepares the dialog and shows dialog 2 after removing
 * dialog 3.
 */
package net.mivorio.dev260045.app790927;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio229875 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio229875 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio229875.clearTrackInfoViews(owner);

        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The shoutcast field is always blanked on this path, whatever the lookup returned.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio229875.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;

        Radio229875.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
