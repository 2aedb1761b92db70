/*
 * Callback that fills the owner's track-info fields and opens dialog 2. The title and description
 * come from the item, while artist, album and year come from the lookup result, or are blank when
 * it is null. The Shoutcast field is always cleared.
 */
package net.mivorio.dev260045.app790927;

final class TrackInfoSuccessCallback implements TrackInfoCallback {

  final Radio230286 owner;
  final AudioItem item;

  TrackInfoSuccessCallback(Radio230286 theOwner, AudioItem itm) {
    owner = theOwner;
    item = itm;
  }
  
  @Override
  @SuppressWarnings("deprecation")
  public final void onTrackInfo(TrackInfo ti) {
    owner.removeDialog(3);
    owner.dismissProgressDialog();
    owner.trackInfoTitle = item.title;
    if(ti != null) {
      owner.trackInfoArtist = ti.artist;
      owner.trackInfoAlbum = ti.album;
      owner.trackInfoYear = ti.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.setDialogInfo();
    owner.showingTrackInfo = true;
    // Called after the fields and dialog info are set, just before the dialog is shown.
    owner.setTrackInfo();
    owner.showDialog(2);
  }
}
