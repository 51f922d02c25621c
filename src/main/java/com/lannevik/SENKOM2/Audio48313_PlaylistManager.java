/*
 * Runs playlist jobs on a background worker thread: it loads a saved playlist from a file if the
 * file is recent enough, expands the current playlist with tracks listed in string-array
 * resources, and writes it back to a file. onHandleIntent picks the job from the Intent action and
 * ends each job with a broadcast. Each status change is kept in the status field and committed to
 * private SharedPreferences under this service's own name, which the static query helpers read.
 * The static currentPlaylist links the jobs: LOAD and EXPAND fill it, while EXPAND and SAVE read
 * it. CANCEL is handled early in onStartCommand so it can interrupt a running job.
 */
package com.lannevik.SENKOM2;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio48313_PlaylistManager extends IntentService {

  //INTENT RELATED
  public static final String ACTION_LOAD = "com.lannevik.SENKOM2.Audio48313.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.lannevik.SENKOM2.Audio48313.PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL = "com.lannevik.SENKOM2.Audio48313.PlaylistManager.action.CANCEL";
  public static final String ACTION_SAVE = "com.lannevik.SENKOM2.Audio48313.PlaylistManager.action.SAVE";

  /**
   * Every broadcast action below is this prefix plus a suffix naming the outcome.
   */
  public static final String ACTION_BROADCAST_MASK = "com.lannevik.SENKOM2.Audio48313.PlaylistManager.broadcast.";
  public static final String ACTION_BROADCAST_LOADED = ACTION_BROADCAST_MASK + "PLAYLIST_LOADED";
  public static final String ACTION_BROADCAST_NOT_LOADED = ACTION_BROADCAST_MASK + "PLAYLIST_NOT_LOADED";
  public static final String ACTION_BROADCAST_EXPANDED = ACTION_BROADCAST_MASK + "PLAYLIST_EXPANDED";
  public static final String ACTION_BROADCAST_SAVED = ACTION_BROADCAST_MASK + "PLAYLIST_SAVED";
  public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_MASK + "ERROR";

  /**
   * These extra keys are the same strings used by the other playlist manager shown, unlike the
   * action strings, which differ per service.
   */
  public static final String EXTRA_FILENAME = "com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.lannevik.SENKOM2.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "com.lannevik.SENKOM2.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lannevik.SENKOM2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  //PLAYLIST RELATED
  private static Playlist currentPlaylist;
  /**
   * Kept in a field so that the main-thread handlers onStartCommand and onDestroy can mark the
   * current load or save cancelled; volatile makes their write visible to the worker.
   */
  private volatile PlaylistStore fileStore;
  private volatile PlaylistExpander expander;
  /**
   * Only onStartCommand sets this, and nothing here resets it, so any LOAD or EXPAND that this
   * instance handles afterwards reports a cancel.
   */
  private volatile boolean cancelRequested;
  /**
   * The last value given to saveStatus. Error and NOT_LOADED broadcasts copy it, so it must be
   * updated before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  //TODO consider concurrency calls to <status> fields are hardly atomic

  public Audio48313_PlaylistManager() {
    // The name labels the worker thread that IntentService starts.
    super("Audio48313_PlaylistManager");
  }

  /**
   * Returns the playlist that was last loaded, expanded or set
   *
   * @return current playlist, null if none is set
   */
  static Playlist getCurrentPlaylist() {
    //TODO check playlist status and fileStore
    return currentPlaylist;
  }

  /**
   * Read the file and return as a Playlist
   *
   * @return Playlist from file, null if not loaded
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    fileStore = new PlaylistStore();
    if (fileStore != null) {
      try {
        // The current time is taken before reading, so a slow read does not make the file look
        // older.
        long currentTimeMilliSecs = System.currentTimeMillis();
        fileStore.load(this, filename);
        // A failed read sets ERROR_LOADING; a cancelled one leaves the status to the caller.
        if (fileStore.isCancelled() || (fileStore.hasFailed())) {
          //Reading was cancelled or failed
          if (fileStore.hasFailed()) {
            saveStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // For example, with a timestamp of 2,000, a current time of 9,000 and a max age of 5,000,
        // the age is 7,000, so the file is STALE and no playlist is returned.
        long savedMillisecs = currentTimeMilliSecs - fileStore.timestamp;
        // With a max age of zero or less any readable file is used; otherwise a timestamp in the
        // future, which gives a negative age, is also STALE.
        if ((maxAgeMilliSecs > 0) && ((savedMillisecs < 0) || (savedMillisecs > maxAgeMilliSecs))) {
          //If file was saved in the future or too long ago don't use it
          saveStatus(PlaylistStatus.STALE);
        } else {
          playlist = fileStore.getPlaylist(this);
          saveStatus(PlaylistStatus.FRESH);
        }
      } catch (FileNotFoundException fileNotFoundException) {
        // A missing file is not broadcast as an error here; the caller sends NOT_LOADED with the
        // status NOT_FOUND.
        saveStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioException) {
        ioException.printStackTrace();
        saveStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    //TODO save errors and return them to caller
    return playlist;
  }

  /**
   * Reads from the same preferences name and key that saveStatus writes, and gives UNKNOWN while
   * nothing is stored. valueOf throws IllegalArgumentException if the stored text names no
   * PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences("com.lannevik.SENKOM2.Audio48313.PlaylistManager", MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains("STATUS")) {
        status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Overwrites the shared playlist that later EXPAND and SAVE requests will use.
   */
  static void setCurrentPlaylist (Playlist playlist){
    currentPlaylist = playlist;
  }

  /**
   * Save the Playlist to a file and broadcast the result.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Without a playlist, or with a null or empty filename, nothing is written and the method ends
    // with ERROR_SAVING plus an error broadcast.
    if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
      // Needed because a save after EXPAND arrives here with the status still EXPANDED.
      saveStatus(PlaylistStatus.SAVING);
      // Kept in the field; onStartCommand and onDestroy leave it alone while the status is
      // SAVING.
      fileStore = new PlaylistStore(playlist);
      if (fileStore != null) {
        try {
          fileStore.save(this, filename);
          saveStatus(PlaylistStatus.SAVED);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);
          // Return before the shared failure steps; an IOException skips this line and falls into
          // them.
          return;
        } catch (IOException ioException) {
          ioException.printStackTrace();
        }
      }
    }
    saveStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the stored status already matches before any broadcast the
   * caller sends next, and readStatus elsewhere sees it.
   */
  private void saveStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sp = getSharedPreferences("com.lannevik.SENKOM2.Audio48313.PlaylistManager", MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor spe = sp.edit();
      if (spe != null) {
        spe.putString("STATUS", status.name());
        spe.commit();
      }
    }
  }

  /**
   * Reports the status from the field, together with the filename and playlist ID when they are
   * given.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(ACTION_BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    sendBroadcast(errorIntent);
  }

  /**
   * These helpers judge by the committed status alone, so any component with a context can call
   * them without a service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save is never interrupted. Other stores that are pending or running get their state set to
    // CANCELLED directly.
    if ((status != PlaylistStatus.SAVING) && (fileStore != null) && (fileStore.isPending() || fileStore.isRunning())) {
      fileStore.state = TaskState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        saveStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86400000 ms is 24 hours, the age limit used when no max age is passed; zero or less
        // disables the limit.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        Playlist playlist = null;
        if ((filename != null) && (!("".equals(filename)))) {
          playlist = loadPlaylist(filename, maxAge);
        } else {
          saveStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A cancel during loading wins even over a successful read and gives CANCELLED_LOADING. It
        // also turns the silent null that loadPlaylist returns for a cancelled read into a
        // reported cancel.
        if (cancelRequested || (fileStore != null && fileStore.isCancelled()) || ((expander != null) && (expander.isCancelled()))) {
          saveStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            //Notify listeners that the playlist was loaded
            Intent messageIntent = new Intent();
            messageIntent.setAction(ACTION_BROADCAST_LOADED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only on success, so after a failed load the earlier playlist
            // stays available.
            currentPlaylist = playlist;
            messageIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(messageIntent);
          }
        } else {
          Intent messageIntent = new Intent();
          messageIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
          messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
          messageIntent.putExtra(EXTRA_STATUS, status.name());
          messageIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(messageIntent);
        }
        //TODO catch exception and send error to activity
      } else if (ACTION_EXPAND.equals(action)) {
        saveStatus(PlaylistStatus.EXPANDING);
        // Taken once from the shared slot so that the checks and the build below all work on the
        // same playlist.
        Playlist playlistToExpand = currentPlaylist;

        if (playlistToExpand != null) {
          String playlistID = playlistToExpand.getId();
          // Each missing resource-ID extra becomes 0 and is passed to getStringArray unchanged.
          int resIDfiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int resIDtitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int resIDdescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int resIDtracktypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Since "".equals(null) is false, a null filename with the flag set still gives
          // saveToFile true, and savePlaylist then reports ERROR_SAVING.
          boolean saveToFile = (!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist expandedPlaylist = null;
          if (cancelRequested) {
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.getId());
            return;
          } else if (playlistToExpand != null) {
            Resources res = getResources();
            if (res != null) {
              // The build uses the original id, title and description, with one resource array
              // each for files, titles, descriptions and track types.
              expander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getTitle());
              if (expander != null) {
                String[] resFiles = res.getStringArray(resIDfiles);
                String[] resTitles = res.getStringArray(resIDtitles);
                String[] resDescriptions = res.getStringArray(resIDdescriptions);
                String[] resTrackTypes = res.getStringArray(resIDtracktypes);
                expandedPlaylist = expander.withDescription(playlistToExpand.getDescription()).withTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
              }
            }
          }
          // Checked after the build as well, because a CANCEL that arrives during it sets the flag
          // and cancels the expander.
          if (cancelRequested || ((expander != null) && expander.isCancelled())) {
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else if (expandedPlaylist != null) {
            saveStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              //Notify listeners that the playlist was expanded
              Intent messageIntent = new Intent();
              messageIntent.setAction(ACTION_BROADCAST_EXPANDED);
              messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
              sendBroadcast(messageIntent);
            }
            // Runs after the EXPANDED broadcast, so a listener may receive EXPANDED followed by
            // SAVED or by an error, and the final status is SAVED or ERROR_SAVING.
            if (saveToFile) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            saveStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else {
          saveStatus(PlaylistStatus.ERROR_EXPANDING);
          // No playlist has been loaded or set, so the error broadcast carries no filename or ID.
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        saveStatus(PlaylistStatus.SAVING);
        Playlist playlistToSave = currentPlaylist;
        savePlaylist(playlistToSave, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        //Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
    // CANCEL takes effect during an earlier job. The queued CANCEL is then a no-op in
    // onHandleIntent.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelRequested = true;
      // A store that is saving is not cancelled, so a save finishes.
      if ((fileStore != null) && (status != PlaylistStatus.SAVING)) {
        fileStore.state = TaskState.CANCELLED;
      }
      if (expander != null)
        expander.cancel();
      // Stopping the service brings onDestroy, which cancels an expander that is still pending or
      // running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
