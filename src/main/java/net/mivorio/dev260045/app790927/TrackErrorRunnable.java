package net.mivorio.dev260045.app790927;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other fields blank.
 */
final class Radio229854$17 implements Runnable
{
    final Radio229854 radio;
    final AudioItem item;

    Radio229854$17(Radio229854 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Radio229854.access$5300(this.radio);
        // Unlike Radio229854$16, access$5500 runs here before the fields are filled and before
        // showingTrackInfo is set.
        Radio229854.access$5500(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio229854.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
