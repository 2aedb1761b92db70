package net.mivorio.dev260045.app790927;

import android.widget.Toast;

/**
 * Closes the fetching dialog and reports that the track info could not be fetched.
 */
final class Radio229868$18 implements Runnable
{
	final Radio229868 owner;
	
	Radio229868$18(Radio229868 owner)
	{
		this.owner = owner;
	}


	@Override
	public final void run() 
	{
		// Only dialog 3 is removed; the track info fields and trackInfoReady are left unchanged.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
