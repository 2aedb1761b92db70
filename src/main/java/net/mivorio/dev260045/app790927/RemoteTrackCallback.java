package net.mivorio.dev260045.app790927;

/**
 * Listener for a remote info task, tied to one radio and one audio item.
 */
final class RemoteTrackCallback implements RemoteInfoTask.CompletionListener
{
    final Radio229854 radio;
    final AudioItem item;

    RemoteTrackCallback(Radio229854 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -1 and -3 fall through to record the message as lastBadHtml. Codes -2, 0
        // and any other value are ignored.
        switch (code)
        {
            case -2:
            case 0:
            default:
                return;
            case -1:
            case -3:
        }
        this.radio.lastBadHtml = message;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        // Passes the completed info on with the item it was requested for.
        this.radio.showTrackInfo(this.item, info);
    }
}
