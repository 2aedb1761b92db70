/*
 * Runnable that removes dialog id 3 and shows a long toast with the unable_to_get_track_info
 * message, using the owner as its Context.
 */
package net.mivorio.dev260045.app790927;

import android.widget.Toast;

final class Radio229903$18
		implements Runnable {
	final Radio229903 owner;

	Radio229903$18(Radio229903 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
