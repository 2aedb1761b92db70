/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package net.mivorio.dev260045.app790927;

import android.widget.Toast;

final class Radio229882$18 implements Runnable {

	Radio229882$18(final Radio229882 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio229882 radio;
}
