/*
 * Listens for a remote track-info lookup on an AudioItem. On completion it passes the result to
 * Radio229896.showTrackInfo; on error code -3 or -1 it keeps the returned HTML in lastBadHtml.
 */
package net.mivorio.dev260045.app790927;

final class Radio229896$15
    implements RemoteInfoTask.CompletionListener
{

    Radio229896$15(Radio229896 radio229896, AudioItem audioitem)
    {
        outer = radio229896;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int code)
    {
        if (code == -3 || code == -1)
        {
            outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onComplete(TrackInfo2 trackinfo2)
    {
        Radio229896.showTrackInfo(outer, item, trackinfo2);
    }

    final Radio229896 outer;
    final AudioItem item;
}
