/*
 * Serves generated WAV data, RSS feeds and status pages from two in-process HTTP servers on daemon
 * threads, picking each reply by request path.
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stations' remote servers (the podcast host and the SHOUTcast stream server),
 * on 127.0.0.1 only. The track arrays point at it. Port PORT serves:
 * <ul>
 * <li>/files/NAME.wav: a one-second generated tone (audio/wav);</li>
 * <li>/feed/NAME.xml: an RSS feed whose items (two, or as many as the system property
 * stationserver.episodes says) are enclosures /files/NAME-1.wav, -2.wav, ...;</li>
 * <li>/stream: a live stream (tone data for a few seconds), /7.html: its SHOUTcast v1 status line;</li>
 * <li>/page.html: an HTML page (a download that is not audio).</li>
 * </ul>
 * Port PORT + 1 serves the same, but its /7.html holds no status line (a stream whose status page
 * is bad). Run it alone with its main method, or call start() in-process.
 */
public final class StationServer {

    public static final int PORT = 18232;
    public static final String STATUS_LINE = "3,1,12,100,7,128,Station Artist - Live Song";

    private static HttpServer[] servers;

    /** Serves both ports, unless they are served already (by another copy of this class). */
    public static synchronized void start() throws IOException {
        if (servers != null) return;
        try {
            servers = new HttpServer[] {serve(PORT, true), serve(PORT + 1, false)};
        } catch (BindException e) {
            // An empty array, not null, keeps later calls from trying to bind again.
            servers = new HttpServer[0];
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        start();
        System.out.println("station server on http://127.0.0.1:" + PORT + " and :" + (PORT + 1));
        Thread.sleep(Long.MAX_VALUE);
    }

    private static HttpServer serve(int port, boolean goodStatus) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, port, goodStatus);
            } catch (IOException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, int port, boolean goodStatus) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://127.0.0.1:" + port;
        if (path.startsWith("/files/") && path.endsWith(".wav")) {
            send(exchange, "audio/wav", wav(path.hashCode(), 8000));
        } else if (path.startsWith("/feed/") && path.endsWith(".xml")) {
            String name = path.substring(6, path.length() - 4);
            send(exchange, "application/rss+xml", feed(base, name).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/7.html")) {
            String body = goodStatus ? STATUS_LINE : "no status here";
            send(exchange, "text/html", ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/stream")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Station Live");
            // A length of 0 sends the stream chunked, with no declared end.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] second = wav(1, 8000);
                for (int i = 0; i < 5; i++) out.write(second);
            }
        } else if (path.equals("/page.html")) {
            send(exchange, "text/html", "<html><body>not audio</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String feed(String base, String name) {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= Integer.getInteger("stationserver.episodes", 2); i++) {
            items.append("<item><title>").append(name).append(" episode ").append(i).append("</title>")
                    .append("<description>Episode ").append(i).append(" of ").append(name).append("</description>")
                    .append("<enclosure url=\"").append(base).append("/files/").append(name).append('-').append(i)
                    .append(".wav\" type=\"audio/wav\" length=\"16044\"/></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>" + name + " feed</title><description>Episodes of " + name + "</description>"
                + "<link>" + base + "/feed/" + name + ".xml</link><author>Station</author>"
                + "<image><url>" + base + "/files/" + name + ".png</url></image>"
                + items + "</channel></rss>";
    }

    /** A mono 16-bit PCM WAV file holding a tone, samples long at 8 kHz. */
    static byte[] wav(int seed, int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int dataSize = samples * 2;
        writeAscii(out, "RIFF");
        // The RIFF size is the 44-byte header less its first 8 bytes, plus the data; 8000 samples
        // give 16036.
        writeInt(out, 36 + dataSize, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, 8000, 4);
        // A byte rate of 16000 is 8000 samples a second times 2 bytes.
        writeInt(out, 16000, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        writeAscii(out, "data");
        writeInt(out, dataSize, 4);
        // Tones range from 300 to 799 Hz; floorMod keeps a negative hashCode seed in that range.
        double frequency = 300 + Math.floorMod(seed, 500);
        for (int i = 0; i < samples; i++)
            writeInt(out, (int) (8000 * Math.sin(2 * Math.PI * frequency * i / 8000)), 2);
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        // Little-endian, as WAV needs; a negative sample's low two bytes are its two's complement.
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }
}
