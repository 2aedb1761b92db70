/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev260045.app790927;

import android.widget.Toast;

final class NoTrackHandler implements Runnable {
	final Radio229784 radio;

	NoTrackHandler(Radio229784 paramRadio) {
		this.radio = paramRadio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
