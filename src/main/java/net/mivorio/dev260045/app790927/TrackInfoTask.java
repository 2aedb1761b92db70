package net.mivorio.dev260045.app790927;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups: the work runs in the background and its result (null on failure) goes to
 * the listener on the main thread. A cancelled task reports nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo2> {
    final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        listener.onTrackInfo(info);
    }

    /** Reads the tags of the retriever's data source; the year falls back to the first four digits of the date. */
    static TrackInfo2 readTags(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        if (year == null && date != null && date.matches("\\d{4}.*")) {
            year = date.substring(0, 4);
        }
        String bitsPerSecond = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        int kbps = 0;
        try {
            kbps = bitsPerSecond != null ? Integer.parseInt(bitsPerSecond.trim()) / 1000 : 0;
        } catch (NumberFormatException e) {
            // no usable bitrate tag: 0
        }
        return new TrackInfo2(0, 0, 0, 0, 0, kbps,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }
}
