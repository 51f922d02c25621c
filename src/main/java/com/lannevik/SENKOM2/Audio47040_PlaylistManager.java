/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A load reads a PlaylistStore from a named file and
 * keeps the playlist only if its timestamp is within the requested age. An expand rebuilds the
 * held playlist with tracks taken from string-array resources named in the intent, and a save
 * writes the held playlist back through a new PlaylistStore. The playlist passes between these
 * steps through a static field, so expand and save act on whatever the last successful load or
 * expand left there. Each step records its status in a field and in private SharedPreferences,
 * where static helpers let other components query it. Cancel intents are caught in onStartCommand
 * on the main thread, which flags the running store or expander and stops the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio47040_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile; broadcastError and the NOT_LOADED broadcast copy its name, so it must be set
     * before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance in the process and outlives a destroyed service;
     * only a successful load or expand replaces it, and the static setter can overwrite it.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and save; kept here so that a cancel arriving on the main thread can
     * mark the task in progress as cancelled.
     */
    private volatile PlaylistStore store;
    /**
     * Survives after an expansion ends, so later load and expand requests also see whether it was
     * cancelled.
     */
    private volatile PlaylistExpander expander;
    // Set when a cancel action is received
    private volatile boolean cancelled;

    /**
     * Action names carry this class's own prefix, so requests sent to this service match none of
     * the other playlist managers' actions.
     */
    private static final String ACTION_LOAD = "com.lannevik.SENKOM2.Audio47040.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lannevik.SENKOM2.Audio47040.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lannevik.SENKOM2.Audio47040.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lannevik.SENKOM2.Audio47040.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts also use the class-specific prefix, while the extra keys below have no
     * such prefix and have the same names across managers.
     */
    private static final String BROADCAST_EXPANDED = "com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED = "com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.ERROR";

    /**
     * Extras read from request intents; the four resource-id extras default to 0 when absent.
     */
    private static final String EXTRA_FILENAME = "com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lannevik.SENKOM2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lannevik.SENKOM2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras written into result broadcasts.
     */
    private static final String EXTRA_STATUS = "com.lannevik.SENKOM2.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFERENCES_KEY_STATUS = "STATUS";
    /**
     * Private preferences file that holds the last status under the single STATUS key.
     */
    private static final String MANAGER_PREFERENCES = "com.lannevik.SENKOM2.Audio47040.PlaylistManager";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the default maximum age for a load; it fits in an int
     * before widening to long.
     */
    private static final long MSEC_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * The name is passed to IntentService and used for its worker thread.
     */
    public Audio47040_PlaylistManager() {
        super("Audio47040_PlaylistManager");
    }

    /**
     * Returns the stored playlist only when it is fresh. Otherwise it returns null with status
     * STALE, NOT_FOUND or ERROR_LOADING, which it also sets if the store ends failed without
     * throwing. If the store ends cancelled, it returns null and leaves the status as the caller
     * set it.
     */
    private Playlist loadPlaylist(String filenameIn, long maxAgeMillisecIn) {
        Playlist playlist = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long startTime = System.currentTimeMillis();
                store.load(this, filenameIn);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Positive when the stored timestamp is older than the start time; a timestamp
                    // in the future gives a negative value.
                    long diffTimeMillisec = startTime - store.timestamp;
                    // A non-positive maximum accepts any age. Example: a limit of 86,400,000 and a
                    // timestamp 7,200,000 ms before the start give FRESH, 90,000,000 ms gives
                    // STALE, and a negative difference also gives STALE.
                    if (maxAgeMillisecIn <= 0
                            || (diffTimeMillisec >= 0 && diffTimeMillisec <= maxAgeMillisecIn)) {
                        // Up-to-date playlist
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlistIn, String filenameIn) {
        // A null playlist, a null filename or an empty filename fails at once with ERROR_SAVING
        // and an error broadcast that carries no playlist id.
        if (playlistIn == null || filenameIn == null || "".equals(filenameIn)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameIn, null);
            return;
        }

        // SAVING is set before the store is created, so neither onStartCommand nor onDestroy
        // cancels a store that is writing.
        setStatus(PlaylistStatus.SAVING);
        store = new PlaylistStore(playlistIn);
        if (store == null) {
            return;
        }

        try {
            // When save throws, SAVED is never set and no saved broadcast goes out; the catch
            // below reports the failure instead.
            store.save(this, filenameIn);
            setStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filenameIn);
            sendBroadcast(savedIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameIn, null);
        }
    }

    private void setStatus(PlaylistStatus statusIn) {
        // The field is updated before the preferences, so a broadcast sent right after this call
        // reads the new status even if the preferences write is skipped.
        status = statusIn;

        SharedPreferences prefs = getSharedPreferences(MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putString(PREFERENCES_KEY_STATUS, statusIn.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns already
        // sees the new value.
        editor.commit();
    }

    private void broadcastError(String filenameIn, String playlistIdIn) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, so callers set the status that explains the error before
        // calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filenameIn != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filenameIn);
        }
        if (playlistIdIn != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdIn);
        }
        sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is not flagged while SAVING, so a save in progress can finish; a running store
        // or expander is otherwise marked cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING && store != null
                && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread with one intent at a time, so load, expand and save never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Load state
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a limit of one day; a value of 0 or less accepts a stored
                // playlist of any age.
                long maxAgeMillisec = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        MSEC_PER_DAY);

                // Load playlist from store if it is fresh
                Playlist playlist = null;
                // A null or empty filename skips the store entirely and is reported as
                // ERROR_LOADING with no filename in the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisec);
                    // A cancel flag, a store cancelled during this load, or an expander left
                    // cancelled by an earlier expansion all turn the result into
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Broadcast loaded or not loaded status
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only on a successful load and is not
                                // cleared when a load fails.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast
                                    .setAction(BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The rebuild starts from the playlist held in the static field; with none held,
                // the request ends as ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);

                // Load state
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.getId();
                    // Resource ids default to 0 when the sender omits them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which is not equal to "", so saving can still be
                    // requested; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Expand playlist resources
                    if (cancelled) {
                        // A cancel that came before the expansion started ends the request here,
                        // before any resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        // Each of the four ids names a string array in the app's resources, and
                        // the arrays go to the expander in files, titles, descriptions, track
                        // types order.
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.getId(),
                                    playlist.getTitle());
                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);

                                String[] titles = resources
                                        .getStringArray(titlesResId);

                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);

                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // The new playlist keeps the original id, title and description
                                // and gains the tracks from the four arrays.
                                playlist = expander
                                        .withDescription(playlist.getDescription())
                                        .withTracks(files, titles, descriptions,
                                                trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Broadcast results; a cancel that arrived during the expansion wins
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        // Checked again after building, so a cancel during the expansion discards
                        // a finished playlist and leaves the shared one unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast
                                    .setAction(BROADCAST_EXPANDED);
                            expandedBroadcast
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only here, after a successful and
                            // uncancelled expansion.
                            currentPlaylist = playlist;
                            expandedBroadcast.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(expandedBroadcast);
                        }

                        // Save if requested
                        if (saveAfterExpanding) {
                            // The save runs only after the EXPANDED broadcast, so receivers get
                            // that broadcast first and then SAVED or ERROR.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // A missing Resources object or expander leaves the playlist null and ends
                        // up here.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or switches to ERROR_SAVING; a missing shared
                // playlist or filename fails there.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, status handled by onStartCommand
            }
        }
    }

    /**
     * Static accessors let other components read or replace the shared playlist without going
     * through an intent.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylistIn) {
        currentPlaylist = currentPlaylistIn;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; because the status is in preferences, it
     * can be read while the service is stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapperIn) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapperIn.getSharedPreferences(
                MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that matches no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * This and the two helpers below compare against the last status stored in preferences, not
     * the running instance's field.
     */
    static boolean isExpanding(ContextWrapper contextWrapperIn) {
        return readStatus(contextWrapperIn) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapperIn) {
        PlaylistStatus status = readStatus(contextWrapperIn);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapperIn) {
        PlaylistStatus status = readStatus(contextWrapperIn);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
     * load or expand that is already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, before they are queued
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // A store that is saving is not flagged, matching onDestroy, so an interrupted save
            // cannot leave a partly written file.
            if (store != null && status != PlaylistStatus.SAVING) {
                // Signal cancellation to PlaylistStore
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                // Signal cancellation to PlaylistExpander
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which checks the store and expander again.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
