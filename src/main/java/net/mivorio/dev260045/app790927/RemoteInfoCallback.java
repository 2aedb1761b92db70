/*
 * Hands the result of a remote track-info lookup to the radio's showTrackInfo together with the
 * requested item, and stores the error text for error codes -1 and -3.
 */
package net.mivorio.dev260045.app790927;

final class RemoteInfoCallback implements RemoteInfoTask.CompletionListener {
	final Radio229784 radio;
	final AudioItem item;

	RemoteInfoCallback(Radio229784 paramRadio, AudioItem item) {
		this.radio = paramRadio;
		this.item = item;
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -1 and -3 store the text in lastBadHtml; all other codes are ignored.
		switch (paramInt) {
		case -1:
		case -3:
			radio.lastBadHtml = paramString;
			break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

}
