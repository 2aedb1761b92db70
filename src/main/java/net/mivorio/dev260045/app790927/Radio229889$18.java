/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the owner.
 */
package net.mivorio.dev260045.app790927;

import android.widget.Toast;

final class Radio229889$18 implements Runnable {
	final Radio229889 owner;
	
	Radio229889$18(final Radio229889 outer) {
		owner = outer;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
