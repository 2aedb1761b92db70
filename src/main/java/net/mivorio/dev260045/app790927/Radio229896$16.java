/*
 * Fills the outer activity's track-info fields from a TrackInfo result for an AudioItem, removes
 * dialog 3, and then shows dialog 2.
 */
package net.mivorio.dev260045.app790927;

final class Radio229896$16
    implements TrackInfoCallback
{

    Radio229896$16(Radio229896 radio229896, AudioItem audioitem)
    {
        outer = radio229896;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio229896.hideTrackInfoProgress(outer);
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank. The title
        // and description always come from the item.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio229896.updateTrackInfoLabels(outer);
        outer.showingTrackInfo = true;
        Radio229896.refreshTrackInfoView(outer);
        outer.showDialog(2);
    }

    final Radio229896 outer;
    final AudioItem item;
}
