/*
 * Builds a GET connection with timeouts and optional headers, checks a response's media type
 * against a set, and streams a response body into a file while reporting progress. A caller opens
 * with openConnection, may check the type, and then passes the same connection to downloadToFile,
 * which consumes and disconnects it. The class holds no state and can't be instantiated.
 */
package com.mivorio.dev689882.app761068;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP GET helpers for the file downloader.
 */
public final class HttpUtils {

    public interface ProgressCallback {
        /**
         * Called after each block with the bytes written so far; true stops the transfer.
         */
        boolean onProgress(long progressBytes);

        /**
         * Called with the announced length of the body, when there is one.
         */
        void addTotalBytes(long bytes);
    }

    private HttpUtils() {
    }

    /**
     * A GET connection, not yet connected, or null when the URL is not http or https. The accept
     * header and user agent are sent when not null.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        // openConnection doesn't connect yet, so the timeouts and headers set below still take
        // effect.
        URLConnection connection = new URL(url).openConnection();
        // A scheme that opens no HTTP connection, such as file:, returns null; an unknown scheme
        // already throws MalformedURLException from new URL.
        if (!(connection instanceof HttpURLConnection)) return null;
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        return (HttpURLConnection) connection;
    }

    /**
     * True if the response's content type, without its parameters, is one of the types.
     */
    public static boolean matchesContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) return false;
        int end = type.indexOf(';');
        if (end >= 0) type = type.substring(0, end);
        // Example: "Audio/MPEG; charset=UTF-8" becomes "audio/mpeg", so the collection must hold
        // lower-case types to match.
        return types.contains(type.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Writes the response body to the file. An error status throws before the file is opened.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        // The resources close in reverse order, the output file first, and disconnect then runs in
        // finally.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            long length = connection.getContentLength();
            // getContentLength is -1 when the length is unknown or above Integer.MAX_VALUE, and
            // addTotalBytes is then not called.
            if (length > 0) callback.addTotalBytes(length);
            byte[] buffer = new byte[8192];
            long written = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                // Stopping early leaves the bytes written so far in the file; nothing deletes it.
                if (callback.onProgress(written)) break;
            }
        } finally {
            connection.disconnect();
        }
    }
}
