/*
 * Receives results for one track: certain dialog button results record the returned HTML on the
 * activity, and track info is forwarded together with the captured track.
 */
package net.mivorio.dev260045.app790927;

final class Radio229861$15 implements DownloadListener.Listener
{
  final Radio229861 this$0;
  final AudioItem val$track;

  Radio229861$15(Radio229861 radio, AudioItem item)
  {
    this$0 = radio;
    val$track = item;
  }

  @Override
  public final void onDialogResult(String html, int button)
  {
    switch (button)
    {
    // Any button other than -3 or -1 returns without changing lastBadHtml.
    default:
      return;
    case -3:
    case -1:
    }
    this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onTrackInfoReceived(TrackDetails trackInfo)
  {
    Radio229861.access$3100(this.this$0, this.val$track, trackInfo);
  }
}
