package net.mivorio.dev260045.app790927;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast v1 status page {@code http://host:port/7.html} of a live stream, whose body is
 * {@code current,status,peak,max,unique,bitrate,songtitle}. On failure the listener gets null, and a
 * {@link CompletionListener} first learns the stream URL and the error code.
 */
final class RemoteInfoTask extends TrackInfoTask<String> {
    /** The server answered, but not with a status line (an Icecast page, audio bytes, ...). */
    static final int ERROR_BAD_HTML = -1;
    /** Connecting or reading failed; may work another time. */
    static final int ERROR_NETWORK = -2;
    /** The server answered with an HTTP error, e.g. 404: it has no 7.html. */
    static final int ERROR_HTTP_STATUS = -3;

    /** A listener that also hears why a lookup failed. */
    interface CompletionListener extends TrackInfoListener {
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 5000;
    /** The page is one short line; this bounds the read should the server send its stream instead. */
    private static final int MAX_PAGE_CHARS = 8192;
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([-\\w.:]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    private String url;
    private int error;

    RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the audio stream instead of the page to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP_STATUS;
                return null;
            }
            TrackInfo2 info = parseStatusPage(readPage(connection));
            if (info == null) {
                error = ERROR_BAD_HTML;
            }
            return info;
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (error != 0 && listener instanceof CompletionListener) {
            ((CompletionListener) listener).onError(url, error);
        }
        super.onPostExecute(info);
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        String type = connection.getContentType();
        Matcher charset = CHARSET.matcher(type != null ? type : "");
        StringBuilder page = new StringBuilder();
        try (Reader in = new InputStreamReader(connection.getInputStream(),
                charset.find() ? charset.group(1) : "UTF-8")) {
            char[] buffer = new char[1024];
            int n;
            while (page.length() < MAX_PAGE_CHARS && (n = in.read(buffer)) != -1) {
                page.append(buffer, 0, n);
            }
        }
        return page.toString();
    }

    /** The status line of a 7.html page, or null when the page holds none. */
    private static TrackInfo2 parseStatusPage(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // the song title is the rest of the line and may hold commas itself
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                unescapeHtml(fields[6]), "", "", "");
    }

    /** Decodes the character references a status page uses (&amp;amp; &amp;lt; &amp;#39; ...). */
    private static String unescapeHtml(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String decoded;
            if (name.startsWith("#")) {
                boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
                try {
                    decoded = new String(Character.toChars(Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10)));
                } catch (IllegalArgumentException e) {
                    decoded = m.group();
                }
            } else {
                switch (name) {
                    case "amp": decoded = "&"; break;
                    case "lt": decoded = "<"; break;
                    case "gt": decoded = ">"; break;
                    case "quot": decoded = "\""; break;
                    case "apos": decoded = "'"; break;
                    case "nbsp": decoded = "\u00a0"; break;
                    default: decoded = m.group();
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(decoded));
        }
        m.appendTail(out);
        return out.toString();
    }
}
