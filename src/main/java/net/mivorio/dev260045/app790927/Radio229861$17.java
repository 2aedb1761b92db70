package net.mivorio.dev260045.app790927;

/**
 * Fallback that shows dialog 2 for the captured track with only its title and description, after
 * dismissing dialog 3.
 */
final class Radio229861$17 implements Runnable
{
  final Radio229861 this$0;
  final AudioItem val$track;

  Radio229861$17(Radio229861 radio, AudioItem item)
  {
    this$0 = radio;
    val$track = item;
  }

  @Override
  public final void run()
  {
    Radio229861 activity = this.this$0;

    activity.removeDialog(3);

    Radio229861.access$5300(activity);

    // This variant calls access$5500 before the fields are filled, while the metadata callback
    // calls it after.
    Radio229861.access$5500(activity);

    activity.trackInfoTitle = this.val$track.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.val$track.description;
    Radio229861.access$5000(activity);

    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
