/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched,
 * using the radio as the toast's Context.
 */
package net.mivorio.dev260045.app790927;

import android.widget.Toast;

final class UnableToGetTrackInfoToast implements Runnable {
    final Radio229791 radio;

    UnableToGetTrackInfoToast(Radio229791 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
