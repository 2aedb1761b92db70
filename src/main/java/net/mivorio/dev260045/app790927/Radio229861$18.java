/*
 * Dismisses dialog 3 and shows a long toast reporting that track info could not be fetched.
 */
package net.mivorio.dev260045.app790927;

import android.widget.Toast;

final class Radio229861$18 implements Runnable
{
  final Radio229861 this$0;

  Radio229861$18(Radio229861 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);

    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
