/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, picking the work from the intent action and reporting each outcome as a broadcast. A
 * playlist read from a file by a PlaylistStore, or built by a PlaylistExpander from string-array
 * resources, is kept in a static field so that a later EXPAND or SAVE request can work on it. Each
 * status change is kept in a field and also written to the
 * "com.lannevik.SENKOM2.Audio47021.PlaylistManager" preferences under "STATUS", so other
 * components can poll progress through the static readStatus helpers. Cancel requests are caught
 * on the main thread in onStartCommand, which sets a volatile flag and cancels whichever store or
 * expander the worker is using.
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

public class Audio47021_PlaylistManager extends IntentService {

    // Set when a cancel action is received, so that running work is abandoned.
    private volatile boolean cancelled;

    // Reference to a PlaylistStore instance that is used to serialize the Playlist
    // to/from a file.
    private volatile PlaylistStore store;

    // Reference to a PlaylistExpander instance that is used to expand the base Playlist
    // into the final Playlist.
    private volatile PlaylistExpander expander;

    /**
     * Latest status passed to setStatus. The broadcasts copy its name into their STATUS extra, and
     * onDestroy and onStartCommand check it for SAVING so that a save in progress is not
     * cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance within the process. This service sets it
     * after a successful load or expansion, and EXPAND and SAVE read it, so one of those must
     * succeed first; otherwise they end in ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist(){ return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * The name passed to super names the worker thread. The cancelled flag belongs to this
     * instance, so once stopSelf ends it, a new instance starts again with false.
     */
    public Audio47021_PlaylistManager() {
        super("Audio47021_PlaylistManager");
        cancelled = false;
    }

    /**
     * Reads the status that setStatus persisted, and returns UNKNOWN when the key was never
     * written. The preferences name must match the one in setStatus. If the stored text is not a
     * PlaylistStatus constant name, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus =  PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.lannevik.SENKOM2.Audio47021.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPrefs!=null) && sharedPrefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Each helper does a fresh read of the persisted status, so it reflects the worker's latest
     * setStatus call, not this instance's field.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus ps = readStatus(contextWrapper);
        return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        PlaylistStatus ps = readStatus(contextWrapper);
        return ps == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus ps = readStatus(contextWrapper);
        return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the worker thread, and intents are handled one at a time in the order they arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.lannevik.SENKOM2.Audio47021.PlaylistManager.action.LOAD".equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours, so without the extra a file older than a
                // day counts as stale.
                final long maxAge = intent.getLongExtra("com.lannevik.SENKOM2.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty name fails before any store is created. With a null name the
                // error broadcast carries no FILENAME extra.
                if ((filename==null)||(filename.equals(""))){
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns null for
                // every case except FRESH.
                Playlist playlist = this.loadPlaylist(filename, maxAge);
                // Any of three cancel signals counts here. The expander field still holds the one
                // from an earlier EXPAND in this instance, so its cancelled state is also checked.
                if (!cancelled && ((store == null) || !store.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction("com.lannevik.SENKOM2.Audio47021.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast goes out, so a
                            // receiver can read it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            responseIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(responseIntent);
                        }
                    } else {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction("com.lannevik.SENKOM2.Audio47021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra tells receivers why nothing was loaded. For example, it
                        // is STALE for a file that is too old and NOT_FOUND for a missing file.
                        responseIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.STATUS", status.name());
                        responseIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(responseIntent);
                    }
                } else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.lannevik.SENKOM2.Audio47021.PlaylistManager.action.EXPAND".equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();

                String playlistId = null;
                // No playlist has been loaded or expanded yet. playlistId is still null, so the
                // error broadcast carries no PLAYLIST_ID extra.
                if (playlist == null) {

                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);

                } else {
                    playlistId = playlist.getId();

                    // A missing extra gives 0, which is never a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lannevik.SENKOM2.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.lannevik.SENKOM2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.lannevik.SENKOM2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. With SAVE_AFTER_EXPANDING true
                    // it still reaches savePlaylist, which rejects it with ERROR_SAVING after
                    // PLAYLIST_EXPANDED has already been sent.
                    final boolean savePlaylist = (!"".equals(filename)) && intent.getBooleanExtra("com.lannevik.SENKOM2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expansion started ends the request here,
                    // without reading any resources.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before build runs, so
                                // onStartCommand and onDestroy can cancel it from the main thread
                                // while it is building.
                                expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                                if (expander != null) {
                                    // The four arrays are passed to withTracks in this order:
                                    // files, titles, descriptions, track types. The base
                                    // playlist's id, title and description carry over.
                                    final String[] filesArray = resources.getStringArray(filesResId);
                                    final String[] titlesArray = resources.getStringArray(titlesResId);
                                    final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                    playlist = expander.withDescription(playlist.getDescription())
                                            .withTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                            .build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel that arrived during the expansion takes precedence even when build
                    // returned a playlist.
                    if (cancelled || ((expander != null) && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // PLAYLIST_EXPANDED is sent before any save starts. An optional save
                            // then moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING, each with its own broadcast.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction("com.lannevik.SENKOM2.Audio47021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the base one, so a later SAVE
                                // request writes the expanded form.
                                setCurrentPlaylist(playlist);
                                responseIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                sendBroadcast(responseIntent);
                            }
                            if (savePlaylist) {
                                this.savePlaylist(playlist, filename);
                            }

                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                }
            } else if ("com.lannevik.SENKOM2.Audio47021.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the checks so that isSavingOrExpanding reports true at
                // once. savePlaylist overwrites it with ERROR_SAVING if the playlist or filename
                // is missing.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
            } else if ("com.lannevik.SENKOM2.Audio47021.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand, which sets the cancelled flag
                // and stops the service with stopSelf().
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The store is cancelled only when the status is not SAVING, so a file write already under way
     * is left to finish. Its state field is set directly.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.store != null) && (this.store.isPending() || this.store.isRunning())) {
                this.store.state = TaskState.CANCELLED;
            }
        }
        if ((this.expander != null) && (expander.isPending() || expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running work
     * instead of waiting behind it. The CANCEL intent is still passed to super and queued, and
     * onHandleIntent ignores it later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lannevik.SENKOM2.Audio47021.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                // A store that is saving is left alone, which matches the SAVING check in
                // onDestroy.
                if ((this.store != null) && (this.status != PlaylistStatus.SAVING)){
                    this.store.state = TaskState.CANCELLED;
                }
                if (this.expander != null){
                    this.expander.cancel();
                }
                // stopSelf asks the system to stop this service, which leads to onDestroy and the
                // same cancellation checks there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the Playlist from the given file, unless it is older than maxAge
     * (a maxAge of zero or less accepts any age).
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Age is now minus the file's stored timestamp. For example, with maxAge 86400000 a file
        // written 2 hours earlier has age 7200000 and is FRESH, while one written 30 hours earlier
        // is STALE and gives null. A timestamp later than now gives a negative age, which is STALE
        // unless maxAge is zero or less.
        Playlist playlist = null;
        // The store is put in the field before load runs, so a cancel on the main thread can reach
        // it.
        store = new PlaylistStore();
        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // A store that was cancelled without failing leaves the status at LOADING and
                // returns null, and the caller then takes its cancelled branch.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException x) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the provided Playlist instance in a file using the given filename.
     * If successful, it broadcasts an intent indicating that the Playlist has been saved.
     * Otherwise, it broadcasts an intent indicating that the Playlist hasn't been saved.
     *
     * @param playlist the instance of the Playlist to save.
     * @param filename the name of the file to save the Playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // The error broadcast passes the filename through, and omits it when it is null.
        if ((playlist==null)||(filename==null)||(filename.equals(""))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        // The new store replaces any store left from loading. Because the status is already
        // SAVING, a cancel will not touch it.
        store = new PlaylistStore(playlist);

        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent responseIntent = new Intent();
            responseIntent.setAction("com.lannevik.SENKOM2.Audio47021.PlaylistManager.broadcast.PLAYLIST_SAVED");
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            responseIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(responseIntent);
        } catch (IOException x) {
            x.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the value as soon as
     * this returns. The blocking write happens on the worker thread for every intent action. The
     * preferences name must match readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.lannevik.SENKOM2.Audio47021.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra copies the current status, so setStatus must run first. Receivers can then
     * tell ERROR_LOADING, CANCELLED_LOADING, ERROR_EXPANDING, CANCELLED_EXPANDING and ERROR_SAVING
     * apart on one action.
     */
    private void broadcastError(String filename, String playlistId){
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.lannevik.SENKOM2.Audio47021.PlaylistManager.broadcast.ERROR");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            responseIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(responseIntent);
    }

}
