package net.mivorio.dev260045.app790927;

/**
 * Listener for a remote info task, tied to one radio and one audio item.
 */
final class Radio229854$15 implements RemoteInfoTask.CompletionListener
{
    final Radio229854 radio;
    final AudioItem item;

    Radio229854$15(Radio229854 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -1 and -3 fall through to record the message as remoteInfoError. Codes -2, 0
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
        this.radio.remoteInfoError = message;
    }

    @Override
    public final void onComplete(TrackInfo2 info)
    {
        // Passes the completed info on with the item it was requested for.
        Radio229854.access$3100(this.radio, this.item, info);
    }
}
