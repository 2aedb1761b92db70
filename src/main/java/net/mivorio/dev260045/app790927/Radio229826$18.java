/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app790927;

import android.widget.Toast;

final class Radio229826$18 implements Runnable {
    final Radio229826 radio;

    Radio229826$18(Radio229826 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
