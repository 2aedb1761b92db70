/*
 * Shows dialog 2 for an AudioItem with only its title and description, leaving artist, album, year
 * and shoutcast blank.
 */
package net.mivorio.dev260045.app790927;

final class Radio229896$17
    implements Runnable
{

    Radio229896$17(Radio229896 radio229896, AudioItem audioitem)
    {
        outer = radio229896;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio229896.hideTrackInfoProgress(outer);
        // Here the view is refreshed before the fields and showingTrackInfo are set, the reverse
        // of the TrackInfo callback's order.
        Radio229896.refreshTrackInfoView(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio229896.updateTrackInfoLabels(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio229896 outer;
    final AudioItem item;
}
