/*
 * Loads, expands and saves one shared Playlist in response to LOAD, EXPAND and SAVE action
 * intents, which IntentService handles one at a time on its worker thread. Each step writes a
 * PlaylistStatus both to a volatile field and to a private SharedPreferences file, so the static
 * queries can report progress from any Context. Outcomes go out as broadcasts carrying the
 * filename, the playlist ID or the status name. A successful load or expansion is kept in a static
 * field that later EXPAND and SAVE intents take as input. A CANCEL intent is acted on in
 * onStartCommand on the main thread: it sets a flag, cancels the running store or expander and
 * stops the service.
 */
package com.lannevik.SENKOM2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio49252_PlaylistManager extends IntentService {

    /**
     * Static, so every instance of this service in the process shares it and it outlives a stopped
     * instance; a successful LOAD or EXPAND or a setCurrentPlaylist call replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Starts at UNKNOWN and mirrors the last writeStatus call; it is written on the worker thread
     * and read on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save; a cancel marks it CANCELLED unless the status is
     * SAVING.
     */
    private volatile PlaylistStore loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared, so any later LOAD or EXPAND handled by this same instance
     * also ends as cancelled.
     */
    private volatile boolean cancelled;


    public Audio49252_PlaylistManager() {
        super("Audio49252_PlaylistManager");
    }


    /**
     * Returns null whenever the playlist is not used, and the status tells why: STALE, NOT_FOUND
     * or ERROR_LOADING, which is also set if the store failed without throwing. It stays unchanged
     * if the store was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stays null unless the file is fresh, so every other outcome reaches the caller as null
        // with its reason in status.
        Playlist result = null;

        loader = new PlaylistStore();
        if (loader != null) {
            try {

                // Taken before load runs, so the age is measured to the moment loading began, not
                // to when it finished.
                long now = System.currentTimeMillis();
                this.loader.load(Audio49252_PlaylistManager.this, filename);
                // check again if loading was cancelled after reading from the file is finished
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // load playlist unless max age > 0 and time elapsed is negative or greater than max age
                    long timeElapsed = now - this.loader.timestamp;
                    // With the default max age of 86,400,000 ms, a timestamp 3,600,000 ms old
                    // gives FRESH; one 90,000,000 ms old gives STALE, as does a future timestamp,
                    // whose elapsed time is negative; a max age of 0 or less accepts any age.
                    if (maxAgeMillis <= 0 || (timeElapsed >= 0 && timeElapsed <= maxAgeMillis)) {
                        result = this.loader.getPlaylist(Audio49252_PlaylistManager.this);
                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    // A store that was cancelled without failing writes nothing here, leaving
                    // LOADING for onHandleIntent to replace with CANCELLED_LOADING.
                    this.writeStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for a missing file to report NOT_FOUND.
                this.writeStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                this.writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reports SAVED plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an ERROR broadcast when
     * an argument is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            this.writeStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onStartCommand and onDestroy leave the loader alone, so the
        // save below runs to the end even if CANCEL arrives.
        this.writeStatus(PlaylistStatus.SAVING);
        this.loader = new PlaylistStore(playlist);
        if (this.loader == null)
            return;

        try {

            this.loader.save(this, filename);
            // Written before the broadcast, so a receiver that calls readStatus already sees
            // SAVED.
            this.writeStatus(PlaylistStatus.SAVED);

            // broadcast intent to notify listeners that playlist was saved
            Intent notifyIntent = new Intent();
            notifyIntent.setAction("com.lannevik.SENKOM2.Audio49252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(notifyIntent);

        } catch (IOException e) {
            e.printStackTrace();
            this.writeStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the value is persisted; commit writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void writeStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // A private preferences file, one per manager class, so each manager keeps its
        // own status.
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "com.lannevik.SENKOM2.Audio49252.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // readStatus maps this name back with PlaylistStatus.valueOf, so both methods must
                // keep using the same file name and key.
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status of the last playlist operation from shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returned when nothing has been stored yet, as before the first operation.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.lannevik.SENKOM2.Audio49252.PlaylistManager", Context.MODE_PRIVATE);
        // The getString default is never used, because contains has already confirmed the key.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Reads the status field, so callers write the failing status first; FILENAME and PLAYLIST_ID
     * are optional extras, added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.lannevik.SENKOM2.Audio49252.PlaylistManager.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            notifyIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            notifyIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(notifyIntent);
    }


    /**
     * Returns the Playlist object that resulted from the last load or expand operation
     *
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        // Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called in this process.
        return currentPlaylist;
    }

    /**
     * Sets the Playlist object that is returned as current playlist by getCurrentPlaylist()
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The playlist set here becomes the input of the next EXPAND and SAVE.
        currentPlaylist = playlist;
    }

    /**
     * Returns whether a playlist is currently being loaded; returns true in any of the status LOADING or
     * EXPANDING
     *
     * @return true, if a playlist load operation is in progress or otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Uses the shared preferences rather than the field, so no reference to a running service
        // instance is needed.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether a playlist is currently being expanded
     *
     * @return true, if an expand operation is in progress or otherwise false
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // True only between the EXPANDING write and the write of the outcome of that same EXPAND
        // intent.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether a playlist is currently being saved
     *
     * @return true, if a save or expand operation is in progress or otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // SAVING is written at the start of SAVE and again in savePlaylist, then replaced by SAVED
        // or ERROR_SAVING.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is cancelled only when it is running or pending and the status is not SAVING, so
     * an ongoing save completes; a running or pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {

        // cancel running loader and expander tasks
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
            this.loader.state = TaskState.CANCELLED;
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lannevik.SENKOM2.Audio49252.PlaylistManager.action.LOAD".equals(action)) {
                // Written first, so isLoadingOrExpanding reports true for the whole load.
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86,400,000 ms) when the extra is absent; a value of 0 or
                // less accepts a file of any age.
                final long maxAgeMilliSecs = intent
                        .getLongExtra("com.lannevik.SENKOM2.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // Fails before any store is created; a null filename leaves the ERROR broadcast
                // without a FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    // load playlist from file
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation takes precedence over a loaded result: the playlist is dropped
                    // and currentPlaylist keeps its old value.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            // broadcast intent to notify listeners that playlist was loaded
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction("com.lannevik.SENKOM2.Audio49252.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Audio49252_PlaylistManager.currentPlaylist = playlist;
                            notifyIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notifyIntent);
                        }
                    } else {
                        // broadcast intent to notify listeners that playlist was not loaded
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction("com.lannevik.SENKOM2.Audio49252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell an outdated file from a missing one.
                        notifyIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.STATUS", status.name());
                        notifyIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notifyIntent);
                    }
                }

            } else if ("com.lannevik.SENKOM2.Audio49252.PlaylistManager.action.EXPAND".equals(action)) {
                // Written first, so isExpanding, isLoadingOrExpanding and isSavingOrExpanding
                // report true for the whole expansion.
                writeStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = Audio49252_PlaylistManager.currentPlaylist;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.getId();
                    int resIdFiles = intent.getIntExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIdTitles = intent.getIntExtra("com.lannevik.SENKOM2.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIdDescriptions = intent.getIntExtra("com.lannevik.SENKOM2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIdTrackTypes = intent.getIntExtra("com.lannevik.SENKOM2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving; a null one passes this test and is then
                    // rejected by savePlaylist with ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(filename)
                            && intent.getBooleanExtra("com.lannevik.SENKOM2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // expand tracks
                    if (this.cancelled) {
                        // Returning here skips the second cancellation check and leaves
                        // currentPlaylist untouched.
                        this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.getId());
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The result keeps the source's ID, title and description; only the
                            // tracks come from resources.
                            this.expander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getTitle());
                            if (this.expander != null) {
                                // The arrays go to withTracks in this order: files, titles,
                                // descriptions, track types.
                                String[] files = resources.getStringArray(resIdFiles);
                                String[] titles = resources.getStringArray(resIdTitles);
                                String[] descriptions = resources.getStringArray(resIdDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                playlist = this.expander.withDescription(sourcePlaylist.getDescription())
                                        .withTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked again because CANCEL can arrive on the main thread while the tracks
                    // are being built; a built playlist is then discarded.
                    if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        // Written before the broadcast; the optional save then moves the status on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // broadcast intent to notify listeners that playlist was expanded
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction("com.lannevik.SENKOM2.Audio49252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio49252_PlaylistManager.currentPlaylist = playlist;
                            notifyIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(notifyIntent);
                        }
                        // Saves the expanded playlist under the filename taken from the EXPAND
                        // intent.
                        if (saveExpandedPlaylist)
                            this.savePlaylist(playlist, filename);

                    } else {
                        // Reached when getResources returned null or build produced no playlist.
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the ERROR broadcast carries neither FILENAME nor
                    // PLAYLIST_ID.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

            } else if ("com.lannevik.SENKOM2.Audio49252.PlaylistManager.action.SAVE".equals(action)) {
                // When currentPlaylist is null or the filename is missing, savePlaylist replaces
                // this SAVING with ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio49252_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME"));

            } else if ("com.lannevik.SENKOM2.Audio49252.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
        // effect while an earlier intent is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lannevik.SENKOM2.Audio49252.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                // A loader that is saving is skipped, so a save that is already running still
                // completes.
                if (this.loader != null && this.status != PlaylistStatus.SAVING)
                    this.loader.state = TaskState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // Stopping leads to onDestroy, which cancels again any task that is still running
                // or pending.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
