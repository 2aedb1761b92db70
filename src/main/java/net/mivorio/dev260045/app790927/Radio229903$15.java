/*
 * Completion listener that passes fetched Shoutcast metadata for one AudioItem to its Radio229903
 * owner, and keeps the HTML from some results.
 */
package net.mivorio.dev260045.app790927;

final class Radio229903$15 implements RemoteInfoTask.CompletionListener {
	final Radio229903 owner;
	final AudioItem item;

	Radio229903$15(Radio229903 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastMetadata metadata) {
		owner.displayMetadata(item, metadata);
	}

	@Override
	public final void onResult(String html, int code) {
		// Code -1 falls through to -3, and both store the HTML; any other code leaves
		// lastFetchedHtml unchanged.
		switch (code) {
			case -1:
			case -3:
				owner.lastFetchedHtml = html;
		}
	}
}
