/*
 * Receives a RemoteInfoTask result for one item: on success it passes the info to
 * radio.showRemoteTrackInfo, and on error codes -3 and -1 it keeps the returned html in
 * radio.lastBadHtml.
 */
package net.mivorio.dev260045.app790927;

final class TrackDownloadCompletionListener implements RemoteInfoTask.CompletionListener {
    final Radio229791 radio;
    final AudioItem item;

    TrackDownloadCompletionListener(Radio229791 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorStatusCode) {
        switch (errorStatusCode) {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onComplete(RemoteInfo info) {
        radio.showRemoteTrackInfo(item, info);
    }
}
