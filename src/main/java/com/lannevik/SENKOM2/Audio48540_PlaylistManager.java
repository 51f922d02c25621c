/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a broadcast. A caller starts the service with ACTION_LOAD, ACTION_EXPAND
 * or ACTION_SAVE and the extras below. Load reads a stored playlist through PlaylistStore and
 * checks its age, expand builds a new playlist from four string-array resources through
 * PlaylistExpander, and save writes the current playlist out. The static currentPlaylist links
 * these steps: load and expand replace it, while expand and save read it, so they need an earlier
 * load or setCurrentPlaylist. Each step records its progress with setStatus in shared preferences,
 * where getStatus can read it from any component.
 */
package com.lannevik.SENKOM2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio48540_PlaylistManager extends IntentService {

    /**
     * This preference file is written by setStatus and read by getStatus, so both must keep using
     * this name and key.
     */
    private static final String SHARED_PREFS_PLAYLISTMANAGER =
            "com.lannevik.SENKOM2.Audio48540.PlaylistManager";
    private static final String SHARED_PREFS_PLAYLISTMANAGER_STATUS = "STATUS";

    /**
     * The action and broadcast strings carry this class's prefix, so they only match this manager,
     * while the extra keys further down have no such prefix.
     */
    public static final String ACTION_SAVE =
            "com.lannevik.SENKOM2.Audio48540.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD =
            "com.lannevik.SENKOM2.Audio48540.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.lannevik.SENKOM2.Audio48540.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.lannevik.SENKOM2.Audio48540.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast carries CATEGORY_DEFAULT. SAVED and LOADED carry the filename, EXPANDED
     * carries the playlist id, and NOT_LOADED carries the status and filename. ERROR carries the
     * status, plus the filename or id when it is known.
     */
    public static final String PLAYLIST_WAS_SAVED_ACTION =
            "com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_WAS_LOADED_ACTION =
            "com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_WAS_EXPANDED_ACTION =
            "com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_WAS_NOT_LOADED_ACTION =
            "com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_MANAGER_ERROR_ACTION =
            "com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.lannevik.SENKOM2.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.lannevik.SENKOM2.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID =
            "com.lannevik.SENKOM2.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.lannevik.SENKOM2.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lannevik.SENKOM2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lannevik.SENKOM2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only for ACTION_EXPAND, and it takes effect only together with a non-empty
     * EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lannevik.SENKOM2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lannevik.SENKOM2.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker. The worker creates expander and fileStore, and the main
     * thread cancels them through these references.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistStore fileStore;
    /**
     * In-memory copy of the persisted status. onStartCommand and onDestroy test it for SAVING, and
     * broadcastError copies its name into each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class resets this flag, so once ACTION_CANCEL sets it, it stays set for the
     * life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a service instance that stops once its queue is empty. It
     * is not persisted, so a new process starts with null.
     */
    private static Playlist currentPlaylist;

    public Audio48540_PlaylistManager() {
        super("Audio48540_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that a later ACTION_EXPAND or ACTION_SAVE works on,
     * without a load first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads preferences rather than the field, so any ContextWrapper can call it. Returns UNKNOWN
     * if no status was ever stored. A stored string that is not a PlaylistStatus constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs;
        prefs = context.getSharedPreferences(
                SHARED_PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_PLAYLISTMANAGER_STATUS)) {
                String status = prefs.getString(SHARED_PREFS_PLAYLISTMANAGER_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);

            }
        }

        return result;
    }

    /**
     * The status is the last one committed, and onDestroy does not reset it. So a service stopped
     * mid-load can leave LOADING behind.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Marks a pending or running read as cancelled and cancels a live expander. A store in use
     * while the status is SAVING is left alone, so a write is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
            fileStore.state = TaskState.CANCELLED;
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread for each start, before IntentService queues the intent.
     * Handling cancel here lets it reach a job already running on the worker instead of waiting
     * behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // handleActionLoad and handleActionExpand test this flag after their work returns,
                // to choose the cancelled outcome.
                cancelled = true;
                if (fileStore != null && status != PlaylistStatus.SAVING)
                    fileStore.state = TaskState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent still goes to super and gets queued, and onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. Each branch sets the
     * in-progress status first, so getStatus callers see it before any work starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The
                // product fits in an int before it widens to long.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                handleActionLoad(filename, maxAgeMillisecs);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // All four ids are needed, because a missing extra comes back as 0, which names no
                // resource.
                final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);

		        // Saving needs the flag and a filename other than "". For example, FILENAME ""
		        // with the flag true gives false. An absent FILENAME with the flag true gives
		        // true, and savePlaylist then rejects the null name as ERROR_SAVING after the
		        // expanded broadcast.
		        final boolean saveAfterExpanding = !("").equals(filenameToSaveAs)
                        && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                handleActionExpand(resIdFiles, resIdTitles, resIdDescriptions, resIdTrackTypes,
                        filenameToSaveAs, saveAfterExpanding);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                handleActionSave(filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistStore held in fileStore. A null playlist, or a
     * null or empty filename, skips the store and goes straight to ERROR_SAVING. An IOException
     * from save also ends as ERROR_SAVING, and the error broadcast names the file.
     */
    private void savePlaylist(Playlist newPlaylistToSave, String filename) {
        boolean error = false;
        if (newPlaylistToSave == null || filename == null || ("").equals(filename)) {
            error = true;
        } else {
            // Set again here because handleActionExpand calls this method after setting EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            fileStore = new PlaylistStore(newPlaylistToSave);
            if (fileStore == null)
                return;
            try {
                fileStore.save(this, filename);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(PLAYLIST_WAS_SAVED_ACTION);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                setStatus(PlaylistStatus.SAVED);
                sendBroadcast(playlistSavedIntent);
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * A null or empty filename fails at once with ERROR_LOADING. Otherwise the outcome is chosen
     * in order: a cancellation first, then a loaded playlist, and finally NOT_LOADED. After a load
     * that succeeds, the status stays FRESH as loadPlaylist left it.
     */
    private void handleActionLoad(String filename, long maxAgeMillisecs) {
        if (filename == null || ("").equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
        // Checked after the read returns, so a read that finished just before a cancel still
        // reports CANCELLED_LOADING and keeps the old currentPlaylist. The test also catches an
        // expander left cancelled by an earlier expand on this instance.
        if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else if (newPlaylist != null) {
            if (newPlaylist != null) {
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(PLAYLIST_WAS_LOADED_ACTION);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced only on success, so a failed load keeps the previous playlist.
                currentPlaylist = newPlaylist;
                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(playlistLoadedIntent);
            }
        } else {
            Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction(PLAYLIST_WAS_NOT_LOADED_ACTION);
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This carries the status left by loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING.
            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(playlistNotLoadedIntent);
        }
    }

    private void handleActionSave(String filename) {
        // Saves whatever currentPlaylist holds, and null gives ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
    }

    /**
     * Builds a new playlist from the current one. A PlaylistExpander is seeded with its id, title
     * and description and given the four parallel string arrays. The outcome is checked in order:
     * cancelled, then built, then error. On success the result becomes currentPlaylist and is
     * announced by id, and only then does the optional save run.
     */
    private void handleActionExpand(int resIdFiles, int resIdTitles, int resIdDescriptions, int resIdTrackTypes, String filenameToSaveAs, boolean saveAfterExpanding) {

        Playlist newPlaylist = null;
        // Copied to a local so that a setCurrentPlaylist call during the build does not change
        // which playlist is expanded or whose id is reported.
        final Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // There is no playlist yet, so the error broadcast carries neither a filename nor an
            // id.
            broadcastError(null, null);
            return;
        }
        final String playlistId = (playlistToExpand != null ? playlistToExpand.getId() : null);

        // A cancel that arrived earlier skips reading resources altogether.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand != null ? playlistToExpand.getId() : null);
            return;
        } else if (playlistToExpand != null) {
            final Resources resources = getResources();
            if (resources != null) {
                // Stored in the field before build runs, so onStartCommand and onDestroy can
                // cancel it mid-build.
                expander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getTitle());
                if (expander != null) {
                    final String[] files = resources.getStringArray(resIdFiles);
                    final String[] titles = resources.getStringArray(resIdTitles);
                    final String[] descriptions = resources.getStringArray(resIdDescriptions);
                    final String[] trackTypesStrings = resources.getStringArray(resIdTrackTypes);
                    newPlaylist =
                            expander.withDescription(playlistToExpand.getDescription())
                                    .withTracks(files, titles, descriptions, trackTypesStrings)
                                    .build();
                }
            }

        }

        // The expander's own state is tested as well, because onDestroy cancels it without setting
        // the flag.
        if (cancelled || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (newPlaylist != null) {
                Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent.setAction(PLAYLIST_WAS_EXPANDED_ACTION);
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                // Receivers get only the id and fetch the playlist through getCurrentPlaylist,
                // which is assigned just above this line.
                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
                sendBroadcast(playlistExpandedIntent);
            }
            // Runs after the expanded broadcast, so the status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(newPlaylist, filenameToSaveAs);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * Reads the file through a new PlaylistStore kept in fileStore, then applies the age limit. A
     * fresh file returns the playlist with FRESH. STALE, ERROR_LOADING (a failed store or an
     * IOException) and NOT_FOUND all return null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        PlaylistStatus status = null;
        fileStore = new PlaylistStore();
        if (fileStore != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long age = now - fileStore.timestamp;
                    // && binds tighter than ||, so a limit of 0 or less accepts any age, and
                    // otherwise the age must lie between 0 and the limit. With a limit of
                    // 86,400,000, an age of 3,600,000 gives FRESH, 90,000,000 gives STALE, and -5
                    // (a timestamp ahead of now) gives STALE.
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        result = fileStore.getPlaylist(this);
                        status = PlaylistStatus.FRESH;
                    } else {
                        status = PlaylistStatus.STALE;
                    }
                } else if (fileStore.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
        }

        // A cancelled read leaves the current status unchanged
        if (status != null)
            setStatus(status);
        return result;
    }

    /**
     * Updates the field, then writes the name with commit(), which finishes writing before it
     * returns. Any broadcast sent after this call therefore finds the same status in preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs;
        prefs =
                getSharedPreferences(SHARED_PREFS_PLAYLISTMANAGER,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREFS_PLAYLISTMANAGER_STATUS,
                        status.name());
                prefsEditor.commit();
            }
        }
    }

	/**
	 * Copies the current status field into the broadcast, so every caller sets the failure status
	 * first. The filename and id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(PLAYLIST_MANAGER_ERROR_ACTION);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(playlistErrorIntent);
	}

}
