/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it, reporting each outcome by broadcast. LOAD, EXPAND and SAVE intents run
 * one at a time on the IntentService worker thread through onHandleIntent. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag work that is already running instead of
 * waiting in the queue. setStatus keeps progress both in a field and in SharedPreferences, so
 * other components can poll it through the static readStatus helpers. EXPAND and SAVE work on the
 * static currentPlaylist, which only a successful load or expansion, or setCurrentPlaylist,
 * replaces.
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

public class Audio48415_PlaylistManager extends IntentService {
    /**
     * These are the actions this service accepts. ACTION_CANCEL, declared further down, is acted
     * on in onStartCommand rather than onHandleIntent.
     */
    public final static String ACTION_LOAD = "com.lannevik.SENKOM2.Audio48415.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.lannevik.SENKOM2.Audio48415.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.lannevik.SENKOM2.Audio48415.PlaylistManager.action.SAVE";
    /**
     * Outcome broadcasts, each with CATEGORY_DEFAULT. ERROR covers every failure or cancel except
     * a load that finds nothing usable, which is sent as PLAYLIST_NOT_LOADED with the status
     * attached.
     */
    public final static String BCAST_PLAYLIST_LOADED = "com.lannevik.SENKOM2.Audio48415.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BCAST_PLAYLIST_NOT_LOADED = "com.lannevik.SENKOM2.Audio48415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BCAST_PLAYLIST_SAVED = "com.lannevik.SENKOM2.Audio48415.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BCAST_PLAYLIST_EXPANDED = "com.lannevik.SENKOM2.Audio48415.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BCAST_PLAYLIST_ERROR = "com.lannevik.SENKOM2.Audio48415.PlaylistManager.broadcast.ERROR";
    /**
     * FILENAME is used by LOAD, by SAVE, by EXPAND as the save-after-expanding target, and by
     * outcome broadcasts. The four *_RES_ID extras are string-array resource IDs that only EXPAND
     * reads.
     */
    public static final String EXTRA_PLAYLIST_FILE_NAME = "com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILE_NAMES_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TITLES_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_DESCRIPTIONS_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lannevik.SENKOM2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * It is read with getLongExtra, so it must be sent as a long. LOAD falls back to 86,400,000
     * when the extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lannevik.SENKOM2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String ACTION_CANCEL = "com.lannevik.SENKOM2.Audio48415.PlaylistManager.action.CANCEL";
    /**
     * The SharedPreferences file and key that hold the last status as its enum name; readStatus
     * and setStatus both use them.
     */
    private final static String PREFS_NAME = "com.lannevik.SENKOM2.Audio48415.PlaylistManager";
    private final static String PREFS_STATUS = "STATUS";
    public static final String EXTRA_STATUS = "com.lannevik.SENKOM2.PlaylistManager.extra.STATUS";
    /**
     * Mirrors the persisted status for this instance. It is volatile because onStartCommand reads
     * it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND; nothing in this class sets it back to
     * false.
     */
    private volatile boolean cancelled;
    /**
     * The store of the latest load or save, replaced at the start of each. It is kept afterwards
     * so that cancel and onDestroy can reach it.
     */
    private volatile PlaylistStore playlistFileHandler;
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The expander of the latest EXPAND, kept so the main thread can cancel it.
     */
    private volatile PlaylistExpander playlistExpander;

    public Audio48415_PlaylistManager() { super("Audio48415_PlaylistManager"); }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored text must be the name of a
     * PlaylistStatus constant, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted value, so they work from any ContextWrapper without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops a pending or running read or expansion when the service is destroyed, but lets a
        // save finish, the same rule onStartCommand follows.
        if (status != PlaylistStatus.SAVING
                && playlistFileHandler != null
                && (playlistFileHandler.isPending() || playlistFileHandler.isRunning())) {
            playlistFileHandler.state = TaskState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null on stale, missing, failed or cancelled reads, and the reason is left in status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // A fresh store for each load, placed in the volatile field so that onStartCommand can
        // mark it CANCELLED during the read.
        playlistFileHandler = new PlaylistStore();
        if (playlistFileHandler != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the
                // file's age.
                long nowMillisecs = System.currentTimeMillis();
                playlistFileHandler.load(this, fileName);
                // If the read failed, status becomes ERROR_LOADING; if it was cancelled,
                // status stays LOADING. Either way null is returned.
                if (!playlistFileHandler.isCancelled() && !playlistFileHandler.hasFailed()) {
                    long fileAge = nowMillisecs - playlistFileHandler.timestamp;
                    // A max age of zero or less turns the age check off. A negative age means
                    // the save time is in the future, and that is also treated as stale. With the
                    // default of 86,400,000 ms, a file saved 25 hours ago (90,000,000 ms) is
                    // STALE.
                    if (maxAgeMillisecs > 0
                            && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFileHandler.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Starts as true, so every path that does not finish a save reaches the ERROR_SAVING
        // branch below.
        boolean error = true;
        // A null playlist, or a null or empty file name, goes straight to the error path;
        // broadcastError then leaves a null file name out of the intent.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            if (playlist != null) {
                // SAVING is set before the store exists, so a CANCEL arriving now, which skips the
                // store while SAVING, leaves this write alone.
                setStatus(PlaylistStatus.SAVING);
                playlistFileHandler = new PlaylistStore(playlist);
                if (playlistFileHandler != null) {
                    try {
                        playlistFileHandler.save(this, fileName);
                        // Cleared only once save has returned without throwing.
                        error = false;
                        setStatus(PlaylistStatus.SAVED);
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BCAST_PLAYLIST_SAVED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, fileName);
                        sendBroadcast(bcIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field first, then stores the name with commit, which writes synchronously.
     * Callers broadcast right after, so a receiver that polls readStatus already sees the new
     * value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus with the reason first. Null arguments
     * leave their extras out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BCAST_PLAYLIST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bcIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // returns true for the whole handling.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Any of three cancel signals overrides the load result: the flag set in
                    // onStartCommand, the store marked CANCELLED, or an expander cancelled earlier
                    // in this instance.
                    if (cancelled
                            || (playlistFileHandler != null && playlistFileHandler.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent bcIntent = new Intent();
                                bcIntent.setAction(BCAST_PLAYLIST_LOADED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a loaded playlist replaces the shared one; a stale or
                                // missing file leaves the previous currentPlaylist in place.
                                currentPlaylist = loadedPlaylist;
                                bcIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, fileName);
                                sendBroadcast(bcIntent);
                            }
                        } else {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left, such as STALE for an old
                            // file or NOT_FOUND for a missing one.
                            bcIntent.putExtra(EXTRA_STATUS, status.name());
                            bcIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, fileName);
                            sendBroadcast(bcIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set first. Without a current playlist, the outer else reports
                // ERROR_EXPANDING with neither a file name nor an ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Captured before the expansion, so error broadcasts name the playlist that
                    // was being expanded.
                    String errorPlaylistId = playlist.getId();
                    // handle expanding
                    Playlist expandedPlaylist = null;
                    // Each ID must name a string-array resource. The default 0 names none, and
                    // getStringArray throws Resources.NotFoundException for such an ID.
                    int filesResId = intent.getIntExtra(EXTRA_FILE_NAMES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TRACK_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_TRACK_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterExpandingFileName =
                            intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
                    // A missing file name is null, not "", so when the flag is set saveExpanded is
                    // still true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveExpanded = !"".equals(saveAfterExpandingFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the branch without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before build runs, so onStartCommand can cancel
                            // it from the main thread.
                            playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (playlistExpander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] types = res.getStringArray(typesResId);
                                expandedPlaylist = playlistExpander
                                        .withDescription(playlist.getDescription())
                                        .withTracks(fileNames, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrived during the expansion overrides any result that build
                    // returned.
                    if (cancelled || (playlistExpander != null
                                    && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is broadcast before the optional save, so a receiver gets
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR. The persisted
                        // status then ends as SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(bcIntent);
                        }
                        if (saveExpanded) {
                            savePlaylist(expandedPlaylist, saveAfterExpandingFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared currentPlaylist, which stays null in a fresh process until a
                // LOAD, an EXPAND or setCurrentPlaylist sets it. A SAVE before that ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. Handling CANCEL here lets it reach
        // work that onHandleIntent is already doing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // nothing happens if there is no operation on file
                if (playlistFileHandler != null && status != PlaylistStatus.SAVING) {
                    playlistFileHandler.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf requests a stop, which leads to onDestroy. The CANCEL intent still goes
                // on to super, which queues it for onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
