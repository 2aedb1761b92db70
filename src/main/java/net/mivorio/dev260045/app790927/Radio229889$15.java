/*
 * Receives the result of a remote info lookup for one audio item on behalf of a Radio229889
 * instance.
 */
package net.mivorio.dev260045.app790927;

final class Radio229889$15 implements RemoteInfoTask.CompletionListener {
	final Radio229889 owner;
	final AudioItem item;
	
	Radio229889$15(final Radio229889 outer, final AudioItem innerAudioItem) {
		owner = outer;
		item = innerAudioItem;
	}
	
	@Override
	public final void onError(final String badHtml, final int error) {
		// Only codes -3 and -1 keep the returned HTML on the owner; other codes are ignored.
		if(error != -3 && error != -1)
			return;
		owner.lastBadHtml = badHtml;
	}
	
	@Override
	public final void onComplete(final TrackInfo2 trackInfo) {
		// Passes along the captured item, which the callback does not carry.
		Radio229889.access$3100(owner, item, trackInfo);
	}
}
