/*
 * Immutable holder of six tag strings, filled only through MediaMetadataBuilder. The setters chain
 * on the builder, and build copies the builder's current fields into a new TrackInfo. A tag whose
 * setter was never called stays null. A builder can be built more than once, because each build
 * takes a snapshot.
 */
package com.mivorio.dev689882.app761068;

/**
 * The tags of one audio file as MediaMetadataRetriever reads them; a tag the file lacks is null.
 */
public final class TrackInfo {

    /**
     * Built once when the class loads, with every tag null; empty() returns this same object on
     * every call.
     */
    private static final TrackInfo EMPTY = new MediaMetadataBuilder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    /** In milliseconds, as the retriever gives it. */
    public final String duration;
    public final String genre;

    /**
     * Private, so the builder is the only way to make one; it copies the field values, so later
     * setter calls on the builder leave an existing TrackInfo unchanged.
     */
    private TrackInfo(MediaMetadataBuilder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** The info of a file whose tags could not be read. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Each setter stores its argument as given, null included, and returns the same builder for
     * chaining.
     */
    public static final class MediaMetadataBuilder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public MediaMetadataBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MediaMetadataBuilder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public MediaMetadataBuilder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public MediaMetadataBuilder setYear(String year) {
            this.year = year;
            return this;
        }

        public MediaMetadataBuilder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public MediaMetadataBuilder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
