package net.mivorio.dev260045.app790927;

/**
 * What a track-info lookup found: the SHOUTcast status of a live stream (listeners, status, bitrate, song
 * title) or the tags of an audio file (title, artist, album, year, bitrate). Fields a lookup does not fill
 * are 0 or "".
 */
final class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "", "", "", "");

    final int currentListeners;
    /** SHOUTcast STREAMSTATUS: non-zero when the stream is on the air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    final String artist;
    final String album;
    final String year;
    private final String songTitle;

    /** A null text is stored as "". */
    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle, String artist, String album, String year) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /** The shared "nothing known" instance; callers compare with it by reference. */
    static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song title the stream reports, or the title tag of a file; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
