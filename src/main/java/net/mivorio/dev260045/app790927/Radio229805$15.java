/*
 * Receives the outcome of a track-info lookup for one audio item: on error types -3 or -1 it keeps
 * the returned HTML in the radio's lastBadHtml, and a result is passed on with the radio and item
 * to Radio229805.access$3100.
 */
package net.mivorio.dev260045.app790927;

final class RadioTrackInfoListener implements TrackInfoLookup.CompletionListener {
	final Radio229805 radio;
	final AudioItem item;

	RadioTrackInfoListener(Radio229805 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorType) {
		// Keep the response only for error types -3 and -1
		if (errorType == -3 ||
			errorType == -1) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		Radio229805.access$3100(radio, item, result);
	}
}
