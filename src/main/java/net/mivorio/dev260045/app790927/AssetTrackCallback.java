package net.mivorio.dev260045.app790927;

/**
 * Callback that fills the track info fields for one item and then shows dialog 2.
 */
final class Radio229854$16 implements TrackInfoCallback
{
    final Radio229854 radio;
    final AudioItem item;

    Radio229854$16(Radio229854 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        Radio229854.access$5300(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (trackInfo != null)
        {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // This field is always blank on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio229854.access$5000(this.radio);
        // The flag is set before access$5500 and showDialog run.
        this.radio.showingTrackInfo = true;
        Radio229854.access$5500(this.radio);
        this.radio.showDialog(2);
    }
}
