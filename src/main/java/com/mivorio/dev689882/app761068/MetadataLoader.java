/*
 * Reads an asset's tags on a background thread with MediaMetadataRetriever and hands the resulting
 * TrackInfo to a callback on the main thread, unless the task was cancelled. doInBackground
 * returns TrackInfo.empty() when the descriptor is null or reading throws. Cancelling drops the
 * callback so no later result reaches it.
 */
package com.mivorio.dev689882.app761068;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements CancelableTask {

	private TrackInfoCallback callback;
	
	public MetadataLoader(final TrackInfoCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... params) {
		final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // At least one descriptor must be passed. Only the first is read and any others are
        // ignored.
        final AssetFileDescriptor descriptor = params[0];
        if (descriptor != null) {
	        try {
	        	// The offset and length limit reading to the asset's own slice of a possibly
	        	// shared file.
	        	mmr.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
	        	
	        	return readTags(mmr);
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        } catch (RuntimeException e) {
	        	e.printStackTrace();
	        } finally {
	            // Runs on the success path too, after readTags has produced the return value, so
	            // the retriever is released in every case.
	            release(mmr);
	        }
        }
        return TrackInfo.empty(); // empty info when no metadata could be read
	}

	/** The tags of the retriever's data source; HttpTrackInfoTask reads a remote file's with it too. */
	static TrackInfo readTags(final MediaMetadataRetriever mmr) {
		final String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		// Falls back to the album-artist tag when the artist tag is missing. For example, a file
		// with only an album artist of "X" gets "X" as its artist.
		final String artist = (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)!=null) ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
			: mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		final String album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		final String year = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		final String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		final String genre = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);

		// Tags that are absent are passed to the builder as null.
		return new TrackInfo.MediaMetadataBuilder().setTitle(title).setArtist(artist)
			.setAlbum(album).setYear(year).setDuration(duration).setGenre(genre).build();
	}

	/** Since API 29 release() may throw IOException; a retriever that fails to release is left as it is. */
	static void release(final MediaMetadataRetriever mmr) {
		try {
			mmr.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCancelled() {
		this.callback = null;
	}

	@Override
	protected void onPostExecute(final TrackInfo trackInfo) {
		// Both checks are needed: cancellation may come after the work finishes, and onCancelled
		// may already have cleared the callback.
		if (!this.isCancelled() && callback != null) {
			this.callback.onTrackInfo(trackInfo);
		}
	}

}
