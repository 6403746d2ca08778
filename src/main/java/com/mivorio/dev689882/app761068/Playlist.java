/*
 * Holds a station's tracks in play order with a cursor, where -1 means no current track; advance
 * and previous move the cursor under the shuffle and repeat modes. PlaylistExpander gathers tracks
 * on the caller's thread, fetching any feed entries, and build copies them into a new Playlist.
 * PlaylistLoader writes a Playlist to a private file and reads it back into a new one. The track
 * list is private, so only these nested classes add tracks, and no method removes any. No method
 * is synchronized; only the expander's flags and the loader's state are volatile.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current track), its shuffle and repeat modes and
 * the metadata of its source. Built by a PlaylistExpander from a station's four string arrays, and
 * kept across starts by a PlaylistLoader as a JSON file in app storage.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the cursor moves on: the user asked, or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The track type of an entry that names a remote list (an RSS feed) to fetch and expand. */
    static final String TYPE_FEED = "feed";

    /**
     * build copies these from the expander; PlaylistLoader keeps only id, title, description,
     * imageUrl, author, link and folder.
     */
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String category;
    public String trackType;
    public String shoutcast;
    public String flag;
    public String annotation;
    public String created;
    public String version;
    /** Asset folder of the bundled tracks: the part of the id before its first '/'. */
    public String folder;
    public String className;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped, and neither build nor load sets it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The same uri may appear more than once, and indexOf then finds the first.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Always -1 or a valid index, because setCurrentIndex rejects anything else and the list never
     * shrinks.
     */
    private int currentIndex = -1;
    /**
     * Used only by advance under SHUFFLE.
     */
    private final Random random = new Random();

    /** Whether the station's list holds an entry that must be fetched, so a manager expands it. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // Only indices present in both arrays are checked: types {asset, feed} with a single file
        // gives false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FEED.equals(types[i])) return true;
        }
        return false;
    }

    /** Called before lists are compared; lists need no preparation. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, including -1 for "no current track", gives null instead of
        // throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside 0..size-1 clears the cursor to -1 instead of being stored.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The >= 0 test means -1 never counts as current, even when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // Matches by uri rather than by identity, so an equal copy of an item finds the stored
        // one.
        return item == null ? -1 : indexOf(item.uri);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    public String uriAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** Whether both are the same list (the same id), though one may hold newer tracks. */
    public boolean matches(Playlist other) {
        // Two lists with null ids never match, and their tracks are not compared.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves the cursor on. A track that ends repeats under ONE_TRACK and, at the end of the list,
     * stops the list (-1) unless ALL_TRACKS wraps it round; the user's next always wraps.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            // the same track again
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Picks uniformly among all tracks and may pick the current one again; under shuffle
            // an ended track never stops the list, even with repeat OFF.
            currentIndex = random.nextInt(items.size());
        } else if (currentIndex + 1 < items.size()) {
            // From -1 this lands on 0, so advancing a list with no current track starts at its
            // first track.
            currentIndex++;
        } else {
            // Example with 3 tracks at index 2: an ended track gives -1 under OFF and 0 under
            // ALL_TRACKS; MANUAL gives 0 in every mode.
            currentIndex = reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF ? -1 : 0;
        }
    }

    /** Moves the cursor back one track; from the first track it stays, or wraps under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            // Also reached from -1: with 4 tracks, ALL_TRACKS lands on 3 and the other modes on 0.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    private static AudioItem.Type typeOf(String trackType) {
        if ("asset".equals(trackType)) return AudioItem.Type.ASSET;
        if ("stream".equals(trackType)) return AudioItem.Type.STREAM;
        // Any other type, including null and the feed type, becomes FILE.
        return AudioItem.Type.FILE;
    }

    /**
     * Builds a playlist: from a station's four arrays, where each feed entry is fetched and replaced
     * by the tracks it lists. expand runs on the caller's thread; cancel may come from any thread.
     */
    public static class PlaylistExpander {
        /**
         * build copies these as they stand; readFeed also fills description, link, author and
         * imageUrl from a feed's channel when they are still null.
         */
        public String id;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String category;
        public String trackType;
        public String shoutcast;
        public String flag;
        public String annotation;
        public String created;
        public String version;
        public String className;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Tracks gathered so far. A second expand on the same expander appends to this list rather
         * than replacing it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile so a thread polling isPending, isRunning or isCancelled sees
         * what the expanding thread wrote.
         */
        private volatile boolean started;
        private volatile boolean finished;
        /**
         * expand and readFeed check this before each entry and each parser event, so a blocking
         * network read still finishes before cancellation takes effect.
         */
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * The context is not kept; the fields start null and the modes at their defaults.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // Runs expand at once on this thread, so a feed entry means network I/O here and the
            // call belongs off the main thread.
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds one track per entry; a feed entry that can't be read fails the whole expansion. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Set before any work, so isRunning is true for the whole loop.
            started = true;
            try {
                // Only files sets the number of entries: with 3 files and 2 titles, the third
                // track gets a null title, and a missing type counts as FILE.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String type = i < trackTypes.length ? trackTypes[i] : null;
                    if (TYPE_FEED.equals(type)) {
                        // A feed entry adds no track of its own, only the tracks its items name;
                        // its title and description from the arrays are not used.
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                                i < descriptions.length ? descriptions[i] : null, typeOf(type)));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // Tracks added before the failure stay in items, but build then returns null.
                failed = true;
            }
            // Set after success, failure and cancellation alike, so isRunning turns false in every
            // case.
            finished = true;
            return this;
        }

        /** Reads an RSS feed: each item's enclosure becomes a track with the item's title and description. */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The same 30 s connect and 60 s read limits as LoadListener's status fetch.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // An error status of 400 or more makes getInputStream throw IOException, which fails
            // the whole expansion.
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the stream, for example from the
                // XML declaration.
                parser.setInput(in, null);
                AudioItem item = null;
                String text = null;
                // Stops early when cancelled, and the tracks found so far stay in items.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Cleared at each start tag, so an element with no text yields null
                        // instead of the previous element's text.
                        text = null;
                        if ("item".equals(tag)) {
                            // item stays null between RSS items, which routes channel-level tags
                            // to the expander's own fields.
                            item = new AudioItem(null, null, null, AudioItem.Type.FILE);
                        } else if ("enclosure".equals(tag) && item != null) {
                            // The url attribute becomes the track's uri; a second enclosure in the
                            // same item replaces the first.
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        // Whitespace between tags also arrives as text and trims to an empty
                        // string.
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(tag)) {
                            // An item without an enclosure url adds nothing.
                            if (item.uri != null) items.add(item);
                            item = null;
                        } else if (item != null) {
                            // The item's link and any other tags are ignored.
                            if ("title".equals(tag)) item.title = text;
                            else if ("description".equals(tag)) item.description = text;
                            else if ("author".equals(tag)) item.artist = text;
                        } else if ("description".equals(tag) && description == null) {
                            // Outside items, only the first description, link, author and url
                            // (such as the channel image's url) fill the expander's fields, and
                            // only fields that are still null; the channel title never replaces
                            // title.
                            description = text;
                        } else if ("link".equals(tag) && link == null) {
                            link = text;
                        } else if ("author".equals(tag) && author == null) {
                            author = text;
                        } else if ("url".equals(tag) && imageUrl == null) {
                            imageUrl = text;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // Null tells the caller nothing usable came out, and any tracks already gathered are
            // dropped.
            if (failed || cancelled) return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.category = category;
            playlist.trackType = trackType;
            playlist.shoutcast = shoutcast;
            playlist.flag = flag;
            playlist.annotation = annotation;
            playlist.created = created;
            playlist.version = version;
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Example: id "rock/one" gives folder "rock"; an id without '/', or a null id, gives
            // "".
            playlist.folder = id != null && id.contains("/") ? id.substring(0, id.indexOf('/')) : "";
            // Copies the references into the playlist's own list, so later additions to the
            // expander's list don't reach the playlist.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            // Only sets the flag; expand notices it at its next check, and build then returns
            // null.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // False as soon as expand begins, even if it later fails or is cancelled.
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /** Saves a playlist to, and reads it back from, a JSON file in app storage with the time of saving. */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can read it while load or save runs. Both move it
         * out of RUNNING only while it is still RUNNING, so a state set meanwhile by another
         * thread stays.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was saved (ms since the epoch). */
        public long lastModified;
        /**
         * The playlist passed to the constructor, replaced by the one read after each successful
         * load.
         */
        private Playlist playlist;

        /**
         * save reads playlist's fields, so with this constructor save works only after a
         * successful load.
         */
        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, unreadable content fails. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            // Read whole into memory and decoded as UTF-8, the charset save writes.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            try {
                JSONObject json = new JSONObject(text);
                // lastModified is set before the tracks are read, so it can change even when the
                // load then fails, for example on a missing "tracks" key; the playlist stays as it
                // was.
                lastModified = json.getLong("saved");
                Playlist read = new Playlist();
                // save drops keys whose value is null, and optString with a null fallback turns
                // them back into null.
                read.id = json.optString("id", null);
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.imageUrl = json.optString("imageUrl", null);
                read.author = json.optString("author", null);
                read.link = json.optString("link", null);
                // A missing folder reads as "", the same value build gives for an id without '/'.
                read.folder = json.optString("folder", "");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    read.items.add(item);
                }
                // Replaced only after every track has been read, so a failed load never leaves a
                // half-read playlist behind.
                playlist = read;
                if (state == LoaderState.RUNNING) state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                if (state == LoaderState.RUNNING) state = LoaderState.FAILED;
            }
        }

        /** The playlist read by load. */
        public Playlist getPlaylist(Context context) {
            // Ignores the context; it returns the constructor's playlist, or the last one loaded,
            // and null when there is neither.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The time of saving, which load reads back into lastModified.
                json.put("saved", System.currentTimeMillis());
                // Only these source fields and the tracks are written; category, the modes, the
                // cursor and the other fields come back from load at their defaults.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("author", playlist.author);
                json.put("link", playlist.link);
                json.put("folder", playlist.folder);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of this name, and the file is opened only
                // after the whole JSON has been built.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (state == LoaderState.RUNNING) state = LoaderState.DONE;
            } catch (JSONException e) {
                // Wrapped so that callers handle one exception type, the same as for a write
                // failure.
                throw new IOException(e);
            }
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
