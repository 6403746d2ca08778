/*
 * Tests AudioCacheService against a local StationServer. send hands an action to the service and
 * captures the intent it passes on to a worker service. download runs that intent synchronously on
 * a FileDownloader, then idles the main looper so the broadcasts reach the cache. Replies are read
 * back from the application's recorded broadcasts with status changes left out, so lastAnswer is
 * the service's latest reply. Every test follows the same order: send, run the worker, idle the
 * looper.
 */
package com.mivorio.dev689882.app761068;

import static com.mivorio.dev689882.app761068.AudioCacheService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.dev689882.app761068.CacheItem.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String SERVER = "http://127.0.0.1:" + StationServer.PORT;
    private static final String SONG = SERVER + "/files/song.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static so that CancelledDownloader, which Robolectric creates without a reference to the
     * test, can reach the service.
     */
    private static AudioCacheService cache;

    /**
     * A downloader whose download of SONG is cancelled through the cache service at its first
     * progress step (the service still sees it QUEUED: the DOWNLOADING broadcast waits on the looper).
     */
    public static class CancelledDownloader extends FileDownloader {
        @Override
        public void sendBroadcast(Intent intent) {
            super.sendBroadcast(intent);
            // The status check limits the cancel to the first PROGRESS broadcast that arrives
            // while SONG is still QUEUED, so it happens once.
            if (intent.getAction().endsWith(".PROGRESS") && cache.getStatus(SONG) == Status.QUEUED) {
                cache.cancelDownload(SONG);
                // cancelDownload makes the service start a cancel intent for the downloader;
                // passing it to this downloader's onStartCommand delivers it while onHandleIntent
                // is still running, which is how a mid-download cancel arrives.
                onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        StationServer.start();
        // Each test gets a fresh started service, and the server is running before any download
        // job.
        cache = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION_START)).create().startCommand(0, 1).get();
    }

    /** Starts the cache service with the action and returns the service intent it started, if any. */
    private Intent send(String action, String uri) {
        cache.onStartCommand(new Intent(action).putExtra(EXTRA_FROM_URI, uri), 0, 1);
        // getNextStartedService pops the worker intent the service started, or returns null when
        // it started none, as happens for a file already cached.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs a download intent on the downloader and delivers the broadcasts. */
    private void download(Class<? extends FileDownloader> type, Intent job) {
        // onHandleIntent runs on the test thread, so the download has finished when it returns;
        // only its broadcasts still wait on the main looper.
        Robolectric.buildService(type).create().get().onHandleIntent(job);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cache service's own broadcasts other than status changes, oldest first. */
    private List<Intent> answers() {
        List<Intent> answers = new ArrayList<>();
        // Status-change broadcasts come with every state change and would hide the reply, so they
        // are dropped here.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().contains(".AudioCache.broadcast.") && !BROADCAST_STATUS_CHANGED.equals(intent.getAction()))
                answers.add(intent);
        return answers;
    }

    private Intent lastAnswer() {
        List<Intent> answers = answers();
        // Throws when the service has sent no reply yet.
        return answers.get(answers.size() - 1);
    }

    private int countOf(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if (action.equals(intent.getAction())) count++;
        return count;
    }

    @Test
    public void downloadStoresTheFileAndASecondDownloadIsAlreadyInCache() {
        Intent job = send(ACTION_DOWNLOAD, SONG);
        download(FileDownloader.class, job);
        File file = new File(cache.getPath(SONG));
        // Cached files are kept in an audio folder under the app's cache dir.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        // 16044 is the whole length the tests expect for song.wav; the cancel test compares
        // against it.
        assertEquals(16044, file.length());
        assertTrue(cache.isCached(SONG));
        assertEquals(Status.DOWNLOADED, cache.getStatus(SONG));
        // Only the first reply, DOWNLOADING, and the last, DOWNLOADED, are checked; any replies
        // between them are not.
        assertEquals(asList(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED), asList(answers().get(0).getAction(), lastAnswer().getAction()));

        // A second download of a cached file starts no worker, so send returns null and the reply
        // is ALREADY_IN_CACHE.
        assertNull(send(ACTION_DOWNLOAD, SONG));
        assertEquals(BROADCAST_ALREADY_IN_CACHE, lastAnswer().getAction());

        // a target that is a folder gets the file under the name in the source address
        File folder = new File(app.getCacheDir(), "folder");
        folder.mkdirs();
        // The same job is run again directly, this time with a target path, without going back
        // through the service.
        download(FileDownloader.class, job.putExtra(EXTRA_TO_PATH, folder.getPath()));
        assertEquals(16044, new File(folder, "song.wav").length());
    }

    @Test
    public void anHtmlAnswerOrANonHttpUriIsAnErrorWithItsMessage() {
        String page = SERVER + "/page.html";
        download(FileDownloader.class, send(ACTION_DOWNLOAD, page));
        Intent error = lastAnswer();
        // The error reply names the page and carries the content-type message, and no file is left
        // at its cache path.
        assertEquals(asList(BROADCAST_ERROR, page, "Unacceptable content-type."), asList(error.getAction(),
                error.getStringExtra(EXTRA_FILE), error.getStringExtra(EXTRA_ERROR_MESSAGE)));
        assertEquals(Status.ERROR, cache.getStatus(page));
        assertFalse(new File(cache.getPath(page)).exists());

        String local = "file:///sdcard/song.wav";
        // A URI that is not http is an error too; only the action and status are checked here, not
        // the message.
        download(FileDownloader.class, send(ACTION_DOWNLOAD, local));
        assertEquals(BROADCAST_ERROR, lastAnswer().getAction());
        assertEquals(Status.ERROR, cache.getStatus(local));
    }

    @Test
    public void cancelDuringADownloadAnswersCancelledAndTheNextDownloadIsWhole() {
        download(CancelledDownloader.class, send(ACTION_DOWNLOAD, SONG));
        assertEquals(Status.CANCELLED, cache.getStatus(SONG));
        // The file is shorter than a whole download and may be empty.
        assertTrue(new File(cache.getPath(SONG)).length() < 16044);
        // Exactly one CANCELLED broadcast came from the downloader.
        assertEquals(1, countOf("com.mivorio.dev689882.app761068.FileDownloader.broadcast.CANCELLED"));

        // the cancel request itself, when the downloader's queue reaches it, is no download
        Intent cancel = new Intent("com.mivorio.dev689882.app761068.FileDownloader.action.CANCEL").putExtra(EXTRA_FROM_URI, SONG);
        // Running the cancel intent later, as the downloader's queue would, leaves the status
        // CANCELLED and starts no download.
        download(FileDownloader.class, cancel);
        assertEquals(Status.CANCELLED, cache.getStatus(SONG));

        // A fresh download after the cancel writes the whole file, not onto a leftover partial
        // one.
        download(FileDownloader.class, send(ACTION_DOWNLOAD, SONG));
        assertEquals(16044, new File(cache.getPath(SONG)).length());
        assertEquals(Status.DOWNLOADED, cache.getStatus(SONG));
    }

    @Test
    public void aQueuedDownloadThatIsCancelledIsSkipped() {
        Intent job = send(ACTION_DOWNLOAD, SONG);
        // The cancel comes before the job runs: the downloader gets it through onStartCommand
        // first, so onHandleIntent finds the job cancelled and writes no file.
        cache.cancelDownload(SONG);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.onHandleIntent(job);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Status.CANCELLED, cache.getStatus(SONG));
        assertFalse(new File(cache.getPath(SONG)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndAnswersDeleted() {
        download(FileDownloader.class, send(ACTION_DOWNLOAD, SONG));
        File file = new File(cache.getPath(SONG));
        // The delete work goes through AsyncTask; running it inline and then idling the looper for
        // its result lets the deletion finish inside the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        send(ACTION_DELETE, SONG);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(SONG));
        assertEquals(BROADCAST_DELETED, lastAnswer().getAction());
    }

    @Test
    public void saveThenLoadBringsTheEntriesBack() {
        download(FileDownloader.class, send(ACTION_DOWNLOAD, SONG));
        // ACTION_SAVE_CACHE takes no URI; the returned intent is the job for AudioCacheSaver.
        Intent save = send(ACTION_SAVE_CACHE, null);
        // the intent crosses the system as a parcel on a device
        Parcel parcel = Parcel.obtain();
        // Writing the intent out and reading it back checks that its extras survive parceling,
        // which handing the object over directly would not show.
        save.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(Intent.CREATOR.createFromParcel(parcel));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BROADCAST_SAVED, lastAnswer().getAction());

        // A second service instance stands in for a restart; once the loader has run, it has to
        // report the same path as the first instance.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.onStartCommand(new Intent(ACTION_LOAD_CACHE), 0, 1);
        // The loader runs the intent the restarted service started for ACTION_LOAD_CACHE.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BROADCAST_LOADED, lastAnswer().getAction());
        assertTrue(restarted.isCached(SONG));
        assertEquals(cache.getPath(SONG), restarted.getPath(SONG));
    }
}
