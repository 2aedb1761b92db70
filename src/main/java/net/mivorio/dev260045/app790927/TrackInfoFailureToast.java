/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying track info could not
 * be obtained.
 */
package net.mivorio.dev260045.app790927;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {

  final Radio230286 owner;

  TrackInfoFailureToast(Radio230286 theOwner) {
    owner = theOwner;
  }

  @Override
  @SuppressWarnings("deprecation")
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
