/*
 * Completion listener bound to a Radio229882 and an AudioItem: a finished lookup shows that item's
 * track info, and failure codes -1 and -3 store the given HTML in lastBadHtml.
 */
package net.mivorio.dev260045.app790927;

final class Radio229882$15	implements RemoteInfoTask.CompletionListener{

	Radio229882$15(	final Radio229882 radio,	final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onError(final String lastGoodHtml, final int failureCode) {
		// Any other failure code leaves lastBadHtml unchanged.
		switch (failureCode) {
			case -1:
			case -3:
				radio.lastBadHtml = lastGoodHtml;
				break;
		}
	}

	@Override
	public final void onComplete(final TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	final Radio229882 radio;

	final AudioItem item;
}
