/*
 * Calls the two track info loaders directly, outside any screen: LoadListener with a stream URL
 * whose host does not answer, and MetadataLoader with an asset that has only album artist and year
 * tags. The callback keeps the last result and records each error as url and code, and finish()
 * makes each task complete before the assertions read them.
 */
package com.mivorio.dev689882.app761068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** What the station tests do not reach: a stream server that does not answer, and the album artist of an asset. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {

    private final List<String> errors = new ArrayList<>();
    private LoadResult result;
    private TrackInfo trackInfo;

    private final LoadListener.LoadCallback loadCallback = new LoadListener.LoadCallback() {
        @Override
        public void onLoaded(LoadResult loaded) {
            result = loaded;
        }

        @Override
        public void onError(String url, int code) {
            // Url and code go into one string, so a single comparison checks both.
            errors.add(url + " " + code);
        }
    };

    /** Waits for the background work, then runs onPostExecute on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUnreachableServerIsAnErrorThatDoesNotMarkThePageBad() throws Exception {
        finish(new LoadListener(loadCallback).execute("http://127.0.0.1:9/stream"));
        // assertSame requires the shared empty instance, not just an equal one.
        assertSame(LoadResult.empty(), result);
        // -3 marks a status page bad for good; -2, a failed read, does not
        assertEquals("[http://127.0.0.1:9/stream -2]", errors.toString());
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Radio218232/ident.wav");
        // The loader is handed this same descriptor, so the data source built here matches the one
        // it reads.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Station");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        finish(new MetadataLoader(info -> trackInfo = info).execute(asset));
        // no artist tag: the album artist stands in
        assertEquals("Station 2019", trackInfo.artist + " " + trackInfo.year);
    }
}
