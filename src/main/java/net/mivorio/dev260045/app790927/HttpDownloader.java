package net.mivorio.dev260045.app790927;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Plain HttpURLConnection downloads: open a connection (following redirects, also between http and
 * https), check its content type, and stream the body to a file with progress reports.
 */
public final class HttpDownloader {

    private static final int MAX_REDIRECTS = 5;

    /** Receives the progress of downloadToFile and may cancel it. */
    public interface ProgressListener {
        /** Number of bytes between two progress reports. */
        int getBufferSize();

        /** Reports the bytes written so far; returns true to cancel the transfer. */
        boolean reportProgress(long progressBytes);

        /** The expected size in bytes, or 0 when unknown; told before the first getBufferSize(). */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a GET connection and waits for its response status. Redirects are followed by hand, up
     * to five. A status outside 2xx is thrown as an IOException carrying the status line.
     *
     * @param acceptHeader value of the Accept header, or null for none
     * @param headers      further request headers, or null
     */
    public static HttpURLConnection openConnection(String spec, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL url = new URL(spec);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            if (acceptHeader != null) {
                conn.setRequestProperty("Accept", acceptHeader);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int status = conn.getResponseCode();
            if ((status >= 300) && (status < 400) && (conn.getHeaderField("Location") != null)) {
                if (redirects >= MAX_REDIRECTS) {
                    conn.disconnect();
                    throw new IOException("Too many redirects: " + spec);
                }
                url = new URL(url, conn.getHeaderField("Location"));
                conn.disconnect();
                continue;
            }
            if ((status < 200) || (status >= 300)) {
                String message = "HTTP " + status + " " + conn.getResponseMessage() + ": " + url;
                conn.disconnect();
                throw new IOException(message);
            }
            return conn;
        }
    }

    /** True when the response's media type (without parameters) is one of mimeTypes, ignoring case. */
    public static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> mimeTypes) {
        String contentType = conn.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        String mediaType = ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType)
                .trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            if ((mimeType != null) && mediaType.equals(mimeType.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /** The Content-Length of the response, or 0 when it is missing or invalid. */
    private static long contentLength(HttpURLConnection conn) {
        String length = conn.getHeaderField("Content-Length");
        try {
            return (length != null) ? Math.max(Long.parseLong(length.trim()), 0) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Streams the response body to dest through "dest.part", reporting progress every
     * getBufferSize() bytes and at the end. A cancel returns normally; then, as on an error, the
     * partial file is deleted and dest is left untouched.
     */
    public static void downloadToFile(HttpURLConnection conn, File dest, ProgressListener listener) throws IOException {
        File part = new File(dest.getPath() + ".part");
        boolean done = false;
        try {
            listener.setTotalBytes(contentLength(conn));
            long interval = Math.max(listener.getBufferSize(), 1);
            File dir = part.getAbsoluteFile().getParentFile();
            if ((dir != null) && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            long written = 0;
            long nextReport = interval;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    if (written >= nextReport) {
                        if (listener.reportProgress(written)) {
                            return;
                        }
                        nextReport = written + interval;
                    }
                }
            }
            if (listener.reportProgress(written)) {
                return;
            }
            if ((dest.exists() && !dest.delete()) || !part.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
            done = true;
        } finally {
            conn.disconnect();
            if (!done) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
            }
        }
    }
}
