/*
 * Receives the result of a RemoteInfoTask for one audio item: a completed lookup is handed to the
 * radio screen for display, and a response is kept on the radio only for two error codes.
 */
package net.mivorio.dev260045.app790927;

final class Radio229819CompletionListener implements RemoteInfoTask.CompletionListener{
	final Radio229819 radio;
	final AudioItem item;
	
	Radio229819CompletionListener(Radio229819 inRadio, AudioItem inItem) {
		radio = inRadio;
		item = inItem;
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only these two codes keep the received response
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		radio.lastBadHtml = badHtml;
	}

	@Override
	public final void onComplete(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}
}
