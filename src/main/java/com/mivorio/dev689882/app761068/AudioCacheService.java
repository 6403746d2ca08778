/*
 * Keeps an in-memory map of audio entries keyed by source URI, saves and restores that map through
 * separate saver and loader services, and hands downloads to a downloader service. Requests arrive
 * as start intents in onStartCommand or as direct calls through the binder. Results come back as
 * broadcasts caught by three inner receivers registered in onCreate; these update entry state and
 * re-announce the outcome under this service's own broadcast actions. The receivers share the
 * cache, loadedFile and the pending save and load names, which match each reply to the request
 * that caused it. switchCache needs a strict order: it saves the current file first, and the saver
 * receiver then starts the deferred load.
 */
package com.mivorio.dev689882.app761068;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev689882.app761068.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the app's CacheManager by forwarding every CacheManager call to the map it currently
 * holds, so callers keep one reference while the map behind it is swapped by loads.
 */
public class AudioCacheService extends Service implements CacheManager {

    // Constants

    public static final String BROADCAST_ERROR = "com.mivorio.dev689882.app761068.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev689882.app761068.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev689882.app761068.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev689882.app761068.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev689882.app761068.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGED = "com.mivorio.dev689882.app761068.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev689882.app761068.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev689882.app761068.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev689882.app761068.AudioCache.broadcast.DELETED";

    public static final String ACTION_START = "com.mivorio.dev689882.app761068.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev689882.app761068.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev689882.app761068.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev689882.app761068.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev689882.app761068.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.mivorio.dev689882.app761068.AudioCache.action.DELETE";

    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev689882.app761068.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev689882.app761068.extra.FILENAME";
    public static final String EXTRA_FILE = "com.mivorio.dev689882.app761068.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev689882.app761068.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev689882.app761068.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev689882.app761068.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev689882.app761068.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev689882.app761068.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev689882.app761068.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_STATUS = "com.mivorio.dev689882.app761068.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev689882.app761068.extra.ERROR_MESSAGE";

    /**
     * Fallback file name used by the save and load actions when the intent carries no name or an
     * empty one.
     */
    static final String DATA_FILENAME = "com.mivorio.dev689882.app761068_cache.dat";

    // Fields

    private CacheListener listener;

    /**
     * Starts as a fresh map, is replaced whole when a load finishes, and becomes null in
     * onDestroy, which is why each CacheManager method below checks it for null.
     */
    private CacheManager cache = new AudioCacheMap();

    /**
     * True from the moment loadCache starts the loader until a LOADED, CANCELLED or ERROR reply
     * for pendingLoadFile arrives.
     */
    private boolean loading;

    /**
     * Name of the file the current map was loaded from; empty until the first load finishes, and
     * onDestroy and switchCache save the map back to this name.
     */
    private String loadedFile = "";

    private boolean saving;

    /**
     * Name of the save in flight; saver replies for any other name are ignored, and saveCache
     * skips a request for this same name while it is pending.
     */
    private String pendingSaveFile;

    /**
     * A load that switchCache has deferred until the save of the current file replies; empty when
     * nothing is deferred.
     */
    private String pendingLoad = "";

    /**
     * Name of the load in flight; null until onCreate sets it to empty, and loader replies for any
     * other name are ignored.
     */
    private String pendingLoadFile;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();

    // Service implementation

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each of the four downloader replies reads the source URI and ignores empty URIs and
            // URIs not in the map, so only downloads this map knows about change state.
            final String action = intent.getAction();

            if ("com.mivorio.dev689882.app761068.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0) {
                    if (cache.contains(fromURI)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromURI, Status.DOWNLOADING);
                        broadcastDownloading(fromURI, path);
                    }
                }
            }

            if ("com.mivorio.dev689882.app761068.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0) {
                    if (cache.contains(fromURI)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The entry is marked as holding a file before its status moves to
                        // DOWNLOADED, and the autoplay flag from the request is passed on to
                        // listeners.
                        cache.setDownloaded(fromURI, true);
                        cache.setStatus(fromURI, Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        broadcastDownloaded(fromURI, path, autoPlay);
                    }
                }
            }

            if ("com.mivorio.dev689882.app761068.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0) {
                    if (cache.contains(fromURI)) {
                        // Unlike the other three replies, a cancel sends no broadcast of its own
                        // here; only the status is changed.
                        cache.setStatus(fromURI, Status.CANCELLED);
                    }
                }
            }

            if ("com.mivorio.dev689882.app761068.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0) {
                    if (cache.contains(fromURI)) {
                        cache.setStatus(fromURI, Status.ERROR);
                        final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // An empty message is sent as null, so receivers get either real text or
                        // no message at all.
                        if (message != null && message.length() > 0) {
                            broadcastError(fromURI, message);
                        } else {
                            broadcastError(fromURI, null);
                        }
                    }
                }
            }

        }

    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // All three saver replies end the same way: clear the save state, then start any load
            // that switchCache deferred behind this save.
            final String action = intent.getAction();

            if ("com.mivorio.dev689882.app761068.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    // Example: with loadedFile "a.dat", switchCache("b.dat") sets pendingLoad to
                    // "b.dat" and saves "a.dat"; the SAVED reply for "a.dat" matches here, so
                    // loadCache("b.dat") runs and the deferred name is cleared.
                    if (filename.equals(pendingSaveFile)) {
                        broadcastSaved(filename);
                        saving = false;
                        pendingSaveFile = "";
                        if (pendingLoad != null && pendingLoad.length() > 0) {
                            loadCache(pendingLoad);
                            pendingLoad = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev689882.app761068.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(pendingSaveFile)) {
                        broadcastCancelled(filename);
                        saving = false;
                        pendingSaveFile = "";
                        if (pendingLoad != null && pendingLoad.length() > 0) {
                            loadCache(pendingLoad);
                            pendingLoad = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev689882.app761068.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(pendingSaveFile)) {
                        // A failed save has no single entry to name, so the error goes out with an
                        // empty key and no message.
                        broadcastError();
                        saving = false;
                        pendingSaveFile = "";
                        if (pendingLoad != null && pendingLoad.length() > 0) {
                            loadCache(pendingLoad);
                            pendingLoad = "";
                        }
                    }
                }
            }

        }

    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the reply naming pendingLoadFile is acted on, so a reply from an earlier,
            // replaced load request is dropped.
            final String action = intent.getAction();

            if ("com.mivorio.dev689882.app761068.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(pendingLoadFile)) {
                        loadedFile = filename;
                        // The loaded map replaces the current one whole; the old map's listener
                        // does not come with it, so the same forwarding listener as in onCreate is
                        // attached again below.
                        cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                        // The deferred load has now finished, so it must not be started again by a
                        // later save reply.
                        if (filename.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                        cache.setListener(new CacheListener() {
                            @Override
                            public void onStatusChanged(String key, Status status) {
                                broadcastStatus(key, status);
                                if (listener != null) {
                                    listener.onStatusChanged(key, status);
                                }
                            }
                        });
                        // LOADED goes out only after the new map has its listener, so status
                        // changes made in response already reach broadcasts and the external
                        // listener.
                        broadcastLoaded(filename);
                        loading = false;
                        pendingLoadFile = "";
                    }
                }
            }

            if ("com.mivorio.dev689882.app761068.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(pendingLoadFile)) {
                        // On a cancelled or failed load, the previous map and loadedFile stay as
                        // they were.
                        broadcastCancelled(filename);
                        loading = false;
                        pendingLoadFile = "";
                    }
                }
            }

            if ("com.mivorio.dev689882.app761068.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(pendingLoadFile)) {
                        broadcastError();
                        loading = false;
                        pendingLoadFile = "";
                    }
                }
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Picks the work by action; START and SET_ITEM do nothing beyond creating the service, and
        // START_NOT_STICKY tells the system not to restart it on its own after it is killed.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save or load request with no file name uses DATA_FILENAME.
            if (filename == null || filename.length() == 0) filename = DATA_FILENAME;
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) filename = DATA_FILENAME;
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(fromURI, overwrite, autoPlay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFromCache(fromURI);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands this instance to ServiceBinder, so bound clients can call the CacheManager methods
        // and the public operations directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {

        // Preferences are set up first, because download and deleteFromCache read
        // CachePreferences.isEnabled.
        CachePreferences.init(this);

        // Setup new cache

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // The field initializer already made a map, so this only replaces a null or EMPTY one.
            cache = new AudioCacheMap();
        }

        // Each status change in the map is sent as a STATUS_CHANGED broadcast and then passed to
        // the external listener set through setListener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String key, Status status) {
                broadcastStatus(key, status);

                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        });

        // Listen to file downloader

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app761068.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev689882.app761068.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev689882.app761068.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev689882.app761068.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only when the filter has every category the intent
            // carries; adding CATEGORY_DEFAULT lets broadcasts tagged with it, like the ones this
            // class sends, through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        // Listen to cache saves

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app761068.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev689882.app761068.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev689882.app761068.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registering the saver receiver starts with no save in flight, so no old pending
                // name can swallow a reply.
                saving = false;
                pendingSaveFile = "";
            }
        }

        // Listen to cache loads

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app761068.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev689882.app761068.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev689882.app761068.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                pendingLoadFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            // Receivers are unregistered before the final save, so the reply to that save is never
            // seen by this instance.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing the pending name keeps saveCache from skipping the final save of loadedFile
            // when a save of the same name was still in flight.
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadFile = "";
        }

        // Must run before cache is nulled, since saveCache puts the map in the intent and does
        // nothing when the map is null; it also does nothing if no file was ever loaded.
        saveCache(loadedFile);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    // CacheManager implementation

    @Override
    public final boolean contains(String key) {
            // These getters forward to the current map and fall back to false, CacheItem.empty(),
            // Status.NONE or an empty string when the map is null; the setters below do nothing in
            // that case.
            return cache != null ? cache.contains(key) : false;
    }

    @Override
    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    @Override
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final Status getStatus(String key) {
        return cache != null ? cache.getStatus(key) : Status.NONE;
    }

    @Override
    public final String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    @Override
    public final String getName(String key) {
        return cache != null ? cache.getName(key) : "";
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final String generatePath(String fromURI) {
        return cache != null ? cache.generatePath(fromURI) : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        // The external listener is stored here and not set on the map, because the map's listener
        // is the internal one that broadcasts first and then forwards to this one.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    @Override
    public final void setProgressStatus(String key, int progress, Status status) {
        if (cache != null) cache.setProgressStatus(key, progress, status);
    }

    @Override
    public final void setStatus(String key, Status status) {
        if (cache != null) cache.setStatus(key, status);
    }

    @Override
    public final void setPath(String key, String path) {
        if (cache != null) cache.setPath(key, path);
    }

    @Override
    public final void setDownloaded(String key, boolean value) {
        if (cache != null) cache.setDownloaded(key, value);
    }

    // Cache operations

    private void saveCache(String filename) {
        // Skips empty names, a null map, and a save of a name already pending; a different name
        // replaces pendingSaveFile, so only the reply for the newest save is handled.
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(pendingSaveFile)) {
                Intent service = new Intent(this, AudioCacheSaver.class);
                // The whole map travels to the saver inside the intent as an AudioCacheMap extra.
                service.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
                service.putExtra(EXTRA_FILENAME, filename);
                saving = true;
                pendingSaveFile = filename;
                startService(service);
            }
        }
    }

    final void loadCache(String filename) {
        // Works like saveCache but sends only the name, since the loader returns the map in its
        // LOADED reply; a null map still blocks the request.
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(pendingLoadFile)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra(EXTRA_FILENAME, filename);
                loading = true;
                pendingLoadFile = filename;
                startService(service);
                // Starting a load that switchCache deferred counts as having run it, so the saver
                // receiver will not start it a second time.
                if (filename.equals(pendingLoad)) pendingLoad = "";
            }
        }
    }

    public final void switchCache(String filename) {
        // Three cases: nothing loaded yet, so load now; the same file is loaded, so drop any
        // deferred load; a different file is loaded, so save that file first and defer the new one
        // until the save replies.
        if (filename.length() > 0) {
            if (loadedFile != null && loadedFile.length() != 0) {
                if (!filename.equals(loadedFile)) {
                    pendingLoad = filename;
                    saveCache(loadedFile);
                } else {
                    pendingLoad = "";
                }
            } else {
                loadCache(filename);
            }
        }
    }

    public final boolean download(String fromURI, boolean overwrite, boolean autoPlay) {

        // Returns true when the file is already cached or a download was queued, and false when
        // there is no map, no URI, or caching is turned off.
        if (cache == null) return false;
        if (fromURI == null || fromURI.length() == 0) return false;

        // If not forcing downloads and already in cache
        // then report success and return now.

        if (!overwrite && cache.isCached(fromURI)) {
            String path = cache.getPath(fromURI);
            // An entry marked cached whose file is gone falls through and is downloaded again; the
            // cached check comes before the preferences check, so files already on disk are still
            // served when caching is turned off.
            if (new File(path).exists()) {
                cache.setStatus(fromURI, Status.READY);
                broadcastAlreadyInCache(fromURI, path, autoPlay);
                return true;
            }
        }

        // We can cache ?

        if (!CachePreferences.isEnabled()) return false;

        // Add to cache and queue for download

        cache.setStatus(fromURI, Status.QUEUED);

        final File dir = new File(cache.getCachePath());
        // The return value of mkdirs is ignored, so a folder that already exists does not stop the
        // download.
        dir.mkdirs();

        // The target path is made from the URI and stored on the entry before the intent reads it
        // back from the map.
        String path = cache.generatePath(fromURI);
        cache.setPath(fromURI, path);

        Intent service = new Intent(this, FileDownloader.class);
        service.putExtra(EXTRA_FROM_URI, fromURI);
        service.putExtra(EXTRA_TO_PATH, cache.getPath(fromURI));
        service.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        service.putExtra(EXTRA_AUTOPLAY, autoPlay);
        // The check above found no whole cached file, so a file left at the path (a partial one
        // from a cancelled or failed download) is replaced.
        service.putExtra(EXTRA_OVERWRITE, true);
        final ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        service.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        startService(service);
        return true;

    }

    public final void cancelDownload(String fromURI) {
        if (cache == null) return;
        if (fromURI == null || fromURI.length() == 0) return;

        // The entry's status is read, and only an entry still QUEUED or DOWNLOADING is sent a
        // cancel; the downloader's CANCELLED reply later updates the status through the receiver
        // above.
        Status status = cache.getStatus(fromURI);
        // Only a queued download or one in progress is sent a cancel request; entries in any other
        // state are left as they are.
        if (status == Status.QUEUED || status == Status.DOWNLOADING) {
            // The cancel goes to the downloader as a start intent with its own action and an
            // explicit component.
            Intent fileDownloader = new Intent("com.mivorio.dev689882.app761068.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            fileDownloader.putExtra(EXTRA_FROM_URI, fromURI);
            startService(fileDownloader);
        }
    }

    public final boolean deleteFromCache(final String uri) {

        // Returns false when there is no map, no URI, caching is turned off, or the entry is not
        // cached; otherwise it returns true at once, before any deletion has finished.
        if (cache == null) return false;
        if (uri == null || uri.length() == 0) return false;
        if (!CachePreferences.isEnabled()) return false;
        if (!cache.isCached(uri)) return false;
        final String path = cache.getPath(uri);
        // A cached entry with no stored path counts as done, and nothing about it is changed.
        if (path == null || path.length() <= 0) return true;

        if (new File(path).exists()) {
            // The file is deleted by DeleteFileTask, and the entry is updated in its result
            // callback.
            new DeleteFileTask(new DeleteFileTask.Listener() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        // The entry stays in the map but is marked as holding no file, with status
                        // READY.
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, Status.READY);
                        broadcastDeleted(uri, path);
                    } else {
                        // Like downloader errors, this error carries both the message and the URI.
                        final String message = getString(R.string.unable_to_delete_file, path);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
                        broadcast.putExtra(EXTRA_FILE, uri);
                        sendBroadcast(broadcast);
                    }
                }
            }).execute(path);
        } else {
            // When the file is already gone, the entry is reset the same way but no DELETED
            // broadcast is sent.
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, Status.READY);
        }

        return true;
    }

    // Helpers

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 (TIRAMISU) the receivers are registered with RECEIVER_NOT_EXPORTED, so they
        // do not receive broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    void broadcastAlreadyInCache(String fromURI, String toPath, boolean autoPlay) {
        // Every broadcast below is implicit, with no target package, and carries CATEGORY_DEFAULT
        // to match the filters registered in onCreate.
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromURI);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(broadcast);
    }

    void broadcastDownloading(String fromURI, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromURI);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcast);
    }

    void broadcastDownloaded(String fromURI, String toPath, boolean autoPlay) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromURI);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(broadcast);
    }

    void broadcastLoaded(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    final void broadcastStatus(String key, Status status) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_STATUS_CHANGED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string, so receivers turn it back with
        // Status.valueOf.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, key);
        sendBroadcast(broadcast);
    }

    void broadcastError(final String key, final String message) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Errors name their entry under EXTRA_FILE, while download broadcasts put the URI under
        // EXTRA_FROM_URI.
        broadcast.putExtra(EXTRA_FILE, key);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(broadcast);
    }

    final void broadcastError() {
        broadcastError("", null);
    }

    void broadcastDeleted(final String key, final String path) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The deleted broadcast uses the same URI and path extras as the download broadcasts, so a
        // receiver can read them the same way.
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(broadcast);
    }
}
