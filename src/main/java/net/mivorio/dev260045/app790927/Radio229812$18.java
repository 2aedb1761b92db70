/*
 * Closes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package net.mivorio.dev260045.app790927;

import android.widget.Toast;

final class Radio229812$18 implements Runnable
{
	final Radio229812 radio;
	
	Radio229812$18(final Radio229812 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
