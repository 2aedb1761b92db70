package net.mivorio.dev260045.app790927;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other fields blank.
 */
final class TrackErrorRunnable implements Runnable
{
    final Radio229854 radio;
    final AudioItem item;

    TrackErrorRunnable(Radio229854 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        // Unlike AssetTrackCallback, the pending item is cleared here before the fields are filled and before
        // showingTrackInfo is set.
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
