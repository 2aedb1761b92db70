/*
 * Runnable that removes one of the radio screen's dialogs and shows a long toast saying track info
 * could not be fetched.
 */
package net.mivorio.dev260045.app790927;

import android.widget.Toast;

final class Radio229819ErrorTask implements Runnable {
	final Radio229819 radio;
	
	Radio229819ErrorTask(Radio229819 inRadio) {
		radio = inRadio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
