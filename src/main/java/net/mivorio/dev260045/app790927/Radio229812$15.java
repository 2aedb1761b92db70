/*
 * Completion listener that records the failed URL on the given Radio229812 for two error codes,
 * and hands successful track info to showTrackInfo() together with the stored item.
 */
package net.mivorio.dev260045.app790927;

final class Radio229812$15 implements net.mivorio.dev260045.app790927.RemoteInfoTask.CompletionListener
{
	final Radio229812 radio;
	final AudioItem item;
	
	Radio229812$15(final Radio229812 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(final String url, final int error)
	{
		// Only codes -3 and -1 record the URL; any other error code is ignored.
		if( error == -3 || error == -1 )
		{
			radio.lastFailedUrl = url;
		}
	}
	
	@Override
	public final void onComplete(final TrackInfo2 ti)
	{
		radio.showTrackInfo(item, ti);
	}
}
