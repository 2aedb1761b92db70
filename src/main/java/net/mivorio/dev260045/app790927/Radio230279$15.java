/*
 * Handles the result of a remote info request for one AudioItem. On success it passes the radio,
 * item and info to Radio230279.access$3100. On failure only codes -3 and -1 keep the returned HTML
 * in radio.lastBadHtml, and any other code is ignored.
 */
package net.mivorio.dev260045.app790927;

final class Radio230279$15 implements RemoteInfoTask.CompletionListener {
    final Radio230279 radio;
    final AudioItem item;

    Radio230279$15(Radio230279 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onFailure(String badHtml, int result) {
        switch (result) {
            case -3:
            case -1:
                radio.lastBadHtml = badHtml;
                return;
            case -2:
            case 0:
            default:
                return;
        }
    }

    @Override
    public final void onSuccess(TrackInfo2 info) {
        Radio230279.access$3100(radio, item, info);
    }
}
