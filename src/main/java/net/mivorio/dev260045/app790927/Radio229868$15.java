package net.mivorio.dev260045.app790927;

/**
 * A CompletionListener to execute after performing an async update of track metadata.
 */
final class Radio229868$15 implements RemoteInfoTask.CompletionListener
{
	final AudioItem item;
	final Radio229868 owner;
	
	Radio229868$15(Radio229868 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onComplete(RemoteTrackInfo track) 
	{
		owner.handleRemoteTrackInfo(item, track);
	}
	
	@Override
	public final void onMessage(String msg, int result) 
	{
		// Only results -3 and -1 keep the message
		if (result != -3 && result != -1)
		{
			return;
		}

		owner.metadataMessage = msg;
	}
}
