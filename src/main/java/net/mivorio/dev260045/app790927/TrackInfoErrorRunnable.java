/*
 * When run, removes dialog 3 from the owning Radio229875 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app790927;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio229875 owner;

    TrackInfoErrorRunnable(Radio229875 activity) {
        owner = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
