/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome as a broadcast intent. The loaded or expanded playlist is kept in the static
 * currentPlaylist, so it outlives service instances and is read through getCurrentPlaylist. EXPAND
 * and SAVE work on that playlist, so a LOAD or a call to setCurrentPlaylist must come first. Each
 * status change goes through setStatus, which writes it to shared preferences as well as the
 * field, so the static status helpers work without a live instance. CANCEL is handled in
 * onStartCommand on the main thread, which flags the service and cancels the active loader or
 * expander; the worker checks those flags once a job has run.
 */
package com.mivorio.dev689882.app761068;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio218240_PlaylistManager extends IntentService {
  /**
   * Name of the private preferences file that holds only the status entry.
   */
  private static final String PREFS_NAME = "com.mivorio.dev689882.app761068.Radio218240.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  // loader to handle loading the playlist (and occasionally, saving it)
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
   * Nothing here resets it, so once set it stays true for this service instance.
   */
  private volatile boolean cancelled;
  // expander to handle expanding the playlist
  private volatile Playlist.PlaylistExpander expander;
  // The current playlist
  private static Playlist currentPlaylist;
  // Initialise status to UNKNOWN
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Returns the current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Gets the playlist status from shared preferences - it's saved there so we can tell what it is,
   * even if the service instance has been garbage collected.
   */
  static PlaylistStatus getStatus(ContextWrapper caller) {
    // Falls back to UNKNOWN when the preferences are unavailable or no status has been stored yet.
    // valueOf throws IllegalArgumentException for a string that names no constant; setStatus
    // stores name(), so its values round-trip.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(STATUS_KEY)) {
      String statusStr = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusStr);
    }
    return result;
  }

  /**
   * Utility method for whether the playlist is being expanded.
   */
  static boolean isExpanding(ContextWrapper caller) {
    return (Radio218240_PlaylistManager.getStatus(caller) == PlaylistStatus.EXPANDING);
  }

  /**
   * Utility method for whether the playlist is being loaded (or expanded).
   */
  static boolean isLoadingOrExpanding(ContextWrapper caller) {
    PlaylistStatus status = Radio218240_PlaylistManager.getStatus(caller);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Utility method for whether the playlist is being saved (or expanded).
   */
  static boolean isSavingOrExpanding(ContextWrapper caller) {
    PlaylistStatus status = Radio218240_PlaylistManager.getStatus(caller);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Sets the current playlist.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Radio218240_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * IntentService uses this string to name its single worker thread.
   */
  public Radio218240_PlaylistManager() {
    super("Radio218240_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread, one intent at a time in arrival order, so a LOAD, EXPAND and SAVE
    // never overlap within one instance.
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.action.LOAD".equals(action)) {
        // Set before the filename is checked, so isLoadingOrExpanding reports true as soon as the
        // job starts.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME");
        // Defaults to one day. A value of zero or less turns off the age check in loadPlaylist.
        final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING, or it
          // leaves LOADING when the loader was cancelled.
          Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
          // Don't broadcast success if the service, the loader or the expander has been cancelled
          if (cancelled || (loader != null && loader.isCancelled())
                  || (expander != null && expander.isCancelled())) {
            // Cancellation is checked after loading, so it wins over a result: even a non-null
            // loaded playlist is dropped and reported as CANCELLED_LOADING.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          // Only broadcast "loaded" if null hasn't be returned
          else if (loaded != null) {
            if (loaded != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before sending, so receivers that call
              // getCurrentPlaylist see the new one. The status stays FRESH from loadPlaylist.
              currentPlaylist = loaded;
              broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcastIntent);
            }
          }
          // Broadcast that the playlist was NOT loaded
          else {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
          }
        }
        // No filename to load from
        else {
          // Reached for a null or empty filename; the error broadcast then carries no filename
          // extra when it is null.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }

      else if ("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes a snapshot of the static playlist so the job works on one object even if
        // setCurrentPlaylist is called meanwhile.
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null) {
          Playlist expanded = null;
          String playlistId = playlistToExpand.id;
          // Callers must pass all four array resource ids. The default 0 is not a valid resource
          // id, so getStringArray would throw Resources.NotFoundException.
          int expandedFilesResId = intent.getIntExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILES_RES_ID", 0);
          int expandedTitlesResId = intent.getIntExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TITLES_RES_ID", 0);
          int expandedDescriptionsResId = intent.getIntExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int expandedTrackTypesResId = intent.getIntExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFilename = intent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME");
          // Requires both the flag and a non-empty filename. A null filename passes this test, and
          // savePlaylist then answers with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(saveFilename) &&
                  intent.getBooleanExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // If cancelled, don't attempt to expand
          if (cancelled) {
            // Cancel arrived before expansion began, so no expander is created and nothing is
            // expanded.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlistToExpand != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before expanding so onStartCommand and onDestroy can cancel it
              // while expand runs.
              expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
              if (expander != null) {
                String[] expandedFiles = resources.getStringArray(expandedFilesResId);
                String[] expandedTitles = resources.getStringArray(expandedTitlesResId);
                String[] expandedDescriptions = resources.getStringArray(expandedDescriptionsResId);
                String[] expandedTrackTypes = resources.getStringArray(expandedTrackTypesResId);
                // Copy the playlist's details to the expander
                expander.description = playlistToExpand.description;
                expander.author = playlistToExpand.author;
                expander.imageUrl = playlistToExpand.imageUrl;
                expander.link = playlistToExpand.link;
                // The four arrays are passed in the order they were read, and the chained build()
                // yields the expanded playlist.
                expanded = expander.expand(
                        expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
              }
            }
          }
          // If the thread has been cancelled, set the UI status to CANCELLED
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          // Only broadcast if successful
          else if (expanded != null) {
            // Set before the broadcast so receivers that query getStatus see EXPANDED.
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
              // NB, only broadcast if expanding has taken place.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before sending, as in LOAD, so receivers read the expanded playlist.
              currentPlaylist = expanded;
              broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(broadcastIntent);
            }
            // If the playlist needs to be saved after expansion, save it.
            if (saveAfterExpanding) {
              // Runs after the expanded broadcast. savePlaylist then moves the status from
              // EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
              savePlaylist(expanded, saveFilename);
            }
          }
          // Set "expand failed" status
          else if (!cancelled) {
            // Only reached without cancellation; a cancelled service has already reported
            // CANCELLED_EXPANDING above.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        // No playlist to expand
        else {
          // Reached when no LOAD or setCurrentPlaylist has provided a playlist yet.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }

      else if ("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist checks the playlist and filename and reports ERROR_SAVING if either is
        // missing.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      }

      else if ("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.action.CANCEL".equals(action)) {
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued for the worker. Handling
   * CANCEL here lets it take effect at once instead of waiting behind queued jobs. The loader is
   * cancelled by setting its state, and the expander by calling cancel().
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The superclass still queues the intent, CANCEL included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A loader is left alone while SAVING, so a save in progress is not cancelled when the service
    // is destroyed.
    if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Returns a playlist only when its status becomes FRESH, and null otherwise. For example, with
   * maxAgeMillisecs of one day (86,400,000) and a file last modified two days ago, the age of
   * 172,800,000 exceeds the limit, so the status is STALE and the result is null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist result = null;
    // Initialise loader class variable
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      // Load the playlist, perhaps.
      try {
        // The time is read before load(), so the time spent reading does not add to the computed
        // age.
        long currentMillisecs = System.currentTimeMillis();
        loader.load(this, filename);
        // Only continue if reading wasn't cancelled and didn't fail
        if (!loader.isCancelled() && !loader.isFailed()) {
          // lastModified is filled in by load(). A negative age means the timestamp lies after the
          // current time.
          long ageMillisecs = currentMillisecs - loader.lastModified;
          // If maxAgeMillisecs > 0
          if (maxAgeMillisecs > 0) {
            // Too old (or saved in the future): STALE
            if (((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
              setStatus(PlaylistStatus.STALE);
            }
            // Is FRESH
            else {
              result = loader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
            }
          }
          // No maximum age, so always FRESH
          else {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
      }
      // If can't find file, never mind.
      catch (FileNotFoundException fnfEx) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      // If can't load for any other reason....
      catch (IOException ioEx) {
        ioEx.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Writes through a loader built around the playlist. On success it sets SAVED, broadcasts
   * PLAYLIST_SAVED and returns early. A null playlist, a null or empty filename, or an IOException
   * all fall through to ERROR_SAVING and an error broadcast. The new loader replaces the field,
   * and the SAVING status stops onDestroy from cancelling it.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      try {
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcastIntent);
          // Skips the shared error path below.
          return;
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }


  /**
   * The field serves this instance; the preferences entry serves the static helpers, which may run
   * without an instance. commit() writes synchronously, so the stored value is in place before any
   * broadcast sent next.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is taken from the current field, so callers must call setStatus first. The
   * filename and playlist id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcastIntent);
  }
}
