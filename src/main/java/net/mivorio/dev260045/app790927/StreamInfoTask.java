package net.mivorio.dev260045.app790927;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file by its URL; null when they can't be read. */
final class StreamInfoTask extends TrackInfoTask<String> {

    StreamInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // unreachable or not a file the retriever can read
            return null;
        } finally {
            release(retriever);
        }
    }
}
