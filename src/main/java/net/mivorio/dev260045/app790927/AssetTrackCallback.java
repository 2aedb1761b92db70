/*
 * Fills the track-info fields of a Radio229854 once the lookup for an AudioItem completes, then
 * removes dialog 3 and shows dialog 2. The item supplies the title and description. The TrackInfo2
 * supplies artist, album and year, and all three become empty strings when it is null.
 */
package net.mivorio.dev260045.app790927;

final class AssetTrackCallback implements TrackInfoListener
{
    final Radio229854 radio;
    final AudioItem item;

    AssetTrackCallback(Radio229854 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        this.radio.removeDialog(3);
        // Dropping the task reference means the radio no longer holds the finished lookup when the
        // dialog opens.
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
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
        // The Shoutcast field is always blanked here, with or without track info.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // The flag is set before the pending item is cleared and showDialog runs.
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
