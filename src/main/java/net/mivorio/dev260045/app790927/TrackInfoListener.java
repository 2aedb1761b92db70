package net.mivorio.dev260045.app790927;

/** Receives the result of a {@link TrackInfoTask} on the main thread. */
interface TrackInfoListener {
    /** @param info what was found, or null when the lookup failed */
    void onTrackInfo(TrackInfo2 info);
}
