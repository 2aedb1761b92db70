/*
 * Removes dialog 3 on the Radio229854 and shows a long toast saying track info could not be
 * obtained.
 */
package net.mivorio.dev260045.app790927;

import android.widget.Toast;

final class TrackMissingRunnable implements Runnable
{
    final Radio229854 radio;

    TrackMissingRunnable(Radio229854 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
