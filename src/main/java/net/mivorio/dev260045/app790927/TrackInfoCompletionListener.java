/*
 * Receives the outcome of a track info lookup for one AudioItem on behalf of a Radio229875 and
 * passes a result to Radio229875.showTrackInfo.
 */
package net.mivorio.dev260045.app790927;

final class TrackInfoCompletionListener implements CompletionListener {
    final Radio229875 owner;
    final AudioItem item;

    TrackInfoCompletionListener(Radio229875 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only codes -3 and -1 record the failing URL in owner.lastBadUrl; every other code is
        // ignored.
        switch (statusCode) {
            case -3:
            case -1:
                owner.lastBadUrl = url;
                return;
            case -2:
            default:
                return;
        }
    }

    @Override
    public final void onResult(TrackInfo2 shoutCastInfo) {
        Radio229875.showTrackInfo(owner, item, shoutCastInfo);
    }
}
