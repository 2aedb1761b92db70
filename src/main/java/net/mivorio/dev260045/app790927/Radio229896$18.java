/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string in place of
 * track details.
 */
package net.mivorio.dev260045.app790927;

import android.widget.Toast;

final class Radio229896$18
    implements Runnable
{

    Radio229896$18(Radio229896 radio229896)
    {
        outer = radio229896;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio229896 outer;
}
