/*
 * Runnable that builds the track-info dialog from the audio item alone. It closes dialog 3 and the
 * progress dialog, takes the title and description from the item, blanks artist, album, year and
 * Shoutcast, and opens dialog 2.
 */
package net.mivorio.dev260045.app790927;

final class TrackInfoFallbackTask implements Runnable {

  final Radio230286 owner;
  final AudioItem item;

  TrackInfoFallbackTask(Radio230286 theOwner, AudioItem itm) {
    owner = theOwner;
    item = itm;
  }

  @Override
  @SuppressWarnings("deprecation")
  public final void run() {
    owner.removeDialog(3);
    owner.dismissProgressDialog();
    
    // Called before the fields are filled, whereas the success callback calls it after
    // setDialogInfo.
    owner.setTrackInfo();

    // no looked-up details: show only what the item itself provides
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.setDialogInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
