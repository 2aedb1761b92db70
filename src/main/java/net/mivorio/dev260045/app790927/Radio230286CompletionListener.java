/*
 * Passes a track-info lookup's outcome to its owner: a completed lookup goes with the item to
 * handleTrackInfoResult, error codes -3 and -1 store the returned HTML in lastBadHtml, and other
 * errors are ignored.
 */
package net.mivorio.dev260045.app790927;

final class Radio230286CompletionListener implements TrackInfoLookup.CompletionListener {

  final Radio230286 owner;
  final AudioItem item;

  Radio230286CompletionListener(Radio230286 theOwner, AudioItem itm) {
    owner = theOwner;
    item = itm;
  }

  @Override
  public final void onError(String html, int err) {
    if (err == -3 || err == -1) {
      owner.lastBadHtml = html;
    }
  }

  @Override
  public final void onComplete(TrackInfo2 ti) {
    owner.handleTrackInfoResult(item, ti);
  }
}
