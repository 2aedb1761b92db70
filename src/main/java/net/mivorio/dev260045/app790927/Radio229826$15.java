/*
 * Completion listener for a track info request: success shows the info for the captured item,
 * while errors with code -3 or -1 keep the returned HTML on the radio.
 */
package net.mivorio.dev260045.app790927;

final class Radio229826$15 implements TrackInfoRequest.CompletionListener {
    final Radio229826 radio;
    final AudioItem item;

    Radio229826$15(Radio229826 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Any other status code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onSuccess(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }
}
