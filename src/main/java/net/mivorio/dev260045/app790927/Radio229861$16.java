package net.mivorio.dev260045.app790927;

final class Radio229861$16 implements TrackInfoCallback
{
  final Radio229861 this$0;
  final AudioItem val$track;

  Radio229861$16(Radio229861 radio, AudioItem item)
  {
    this$0 = radio;
    val$track = item;
  }

  /**
   * Fills the activity's track-info fields from the captured track and any metadata received, then
   * opens dialog 2 after dismissing dialog 3.
   */
  @Override
  public final void onMetadataReceived(TrackInfo info)
  {
    Radio229861 activity = this.this$0;

    activity.removeDialog(3);

    Radio229861.access$5300(activity);

    activity.trackInfoTitle = this.val$track.title;
    // Without metadata, artist, album and year are cleared to empty strings, so values from an
    // earlier track do not linger.
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.val$track.description;
    Radio229861.access$5000(activity);

    activity.showingTrackInfo = true;
    Radio229861.access$5500(activity);

    activity.showDialog(2);
  }

}
