/*
 * Derives the status page address from a stream url, fetches the page with a browser user agent,
 * and reduces it to one comma-separated line parsed into seven fields. doInBackground stores the
 * url and an error code in fields that onPostExecute reads back on the main thread. read, bodyText
 * and parse are applied to the response in that order. An instance serves one url, because an
 * AsyncTask runs only once. Cancelling drops the callback, so nothing is delivered afterwards.
 */
package com.mivorio.dev689882.app761068;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Loads a live stream's SHOUTcast v1 status off the main thread: fetches scheme://host:port/7.html
 * of the stream url and parses the line in the page's body into a LoadResult. Unless cancelled it
 * hands the callback the result, or on failure an error code and then LoadResult.empty().
 */
public final class LoadListener extends AsyncTask<String, Void, LoadResult> implements CancelableTask {

    /**
     * Receives the status of one stream on the main thread. Error codes -1 (the server has no
     * status page for the url) and -3 (its status page holds no status line) mean the page is
     * bad; -2 (the page could not be read) may pass.
     */
    public interface LoadCallback {
        void onLoaded(LoadResult result);

        void onError(String url, int code);
    }

    /**
     * Cleared on cancel, and checked again before every delivery.
     */
    private LoadCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background writes
     * visible there, so no volatile is needed.
     */
    private String url;
    /**
     * Stays 0 until a failure sets -1, -2 or -3, and is read only when the result is null.
     */
    private int errorCode;

    public LoadListener(final LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(final String... params) {
        url = params[0];
        try {
            final URL stream = new URL(url);
            // Keeps the scheme, host and port and replaces the path: a stream on port 8000 at
            // /live is queried on port 8000 at /7.html. A url with no port gives -1, which this
            // URL constructor takes as the scheme's default port.
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast v1 server sends the status page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try {
                // Any status other than 200 counts as "no status page", the same code a malformed
                // url gets.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -1;
                    return null;
                }
                // An IOException while reading reaches the catch below as -2, after disconnect has
                // run.
                final LoadResult result = parse(bodyText(read(connection.getInputStream())));
                if (result == null) {
                    errorCode = -3;
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            errorCode = -1;
        } catch (IOException e) {
            // Covers failing to connect, timing out and failing to read, including the status
            // request itself.
            errorCode = -2;
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        // Dropping the callback means a late onPostExecute delivers nothing.
        callback = null;
    }

    @Override
    protected void onPostExecute(final LoadResult result) {
        if (!isCancelled() && callback != null) {
            if (result == null) {
                callback.onError(url, errorCode);
            }
            // Runs after onError as well, with LoadResult.empty(), so a listener gets exactly one
            // onLoaded for each run that isn't cancelled.
            callback.onLoaded(result != null ? result : LoadResult.empty());
        }
    }

    private static String read(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** The text between &lt;body&gt; and &lt;/body&gt;, or the whole page when it has no body. */
    private static String bodyText(final String page) {
        final String lower = page.toLowerCase(Locale.US);
        final int start = lower.indexOf("<body>");
        final int end = lower.indexOf("</body>");
        // 6 is the length of "<body>". Example: "<html><body>5,1,9,50,7,128,Song</body></html>"
        // gives "5,1,9,50,7,128,Song"; a page whose </body> comes before <body> is used whole.
        return start != -1 && end > start ? page.substring(start + 6, end) : page;
    }

    /** The seven comma-separated fields; the song title, last, may hold commas. Null if it is no status line. */
    private static LoadResult parse(final String line) {
        // The limit of 7 keeps commas inside the title: "5,1,9,50,7,128,A, B" splits into six
        // numbers and "A, B". Fewer than seven fields means the text is not a status line.
        final String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            final int[] numbers = new int[6];
            for (int i = 0; i < 6; i++) {
                // Each of the first six fields must parse as a plain int after trimming. A field
                // such as "128k" makes the whole line null, which doInBackground reports as -3.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            // The title is never trimmed on its own, only as part of the line, and it is never
            // null.
            return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
