/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app790927;

import android.widget.Toast;

final class Radio230279$18 implements Runnable {
    final Radio230279 radio;

    Radio230279$18(Radio230279 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
