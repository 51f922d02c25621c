package com.lannevik.SENKOM2;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio47347_PlaylistManager Service for managing the PlaylistStore activities onHandleIntent
 *
 */
public class Audio47347_PlaylistManager extends IntentService {

    // action for loading the Playlist using PlaylistStore.load()
    private static final String ACTION_LOAD = "com.lannevik.SENKOM2.Audio47347.PlaylistManager.action.LOAD";
    /**
     * Unlike the action and broadcast names, the extra keys carry no class-specific segment, so
     * every manager class reads and writes the same extra names.
     */
    private static final String EXTRA_MAX_AGE_MILLISEC = "com.lannevik.SENKOM2.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // action for expanding the Playlist using the PlaylistExpander
    private static final String ACTION_EXPAND = "com.lannevik.SENKOM2.Audio47347.PlaylistManager.action.EXPAND";
    /**
     * The four resource ID extras must each name a string-array resource; an absent extra reads as
     * 0 in onHandleIntent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // action for saving the Playlist using PlaylistStore.save()
    private static final String ACTION_SAVE = "com.lannevik.SENKOM2.Audio47347.PlaylistManager.action.SAVE";

    // action for cancelling an ongoing load/expand operation
    private static final String ACTION_CANCEL = "com.lannevik.SENKOM2.Audio47347.PlaylistManager.action.CANCEL";

    // specifies the filename when the Playlist is loaded, saved or when the broadcast fails
    private static final String EXTRA_FILENAME = "com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME";

    // specifies the ID of a Playlist when expanding fails
    private static final String EXTRA_PLAYLIST_ID = "com.lannevik.SENKOM2.PlaylistManager.extra.PLAYLIST_ID";

    // Status is checked when sending a broadcast, and serves to indicate what the error was
    private static final String EXTRA_STATUS = "com.lannevik.SENKOM2.PlaylistManager.extra.STATUS";

    // specifies if the playlist should be saved after being expanded
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lannevik.SENKOM2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // broadcast action of a loaded Playlist by the PlaylistStore.load()
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lannevik.SENKOM2.Audio47347.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lannevik.SENKOM2.Audio47347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // broadcast action of an expanded Playlist by the PlaylistExpander
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lannevik.SENKOM2.Audio47347.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // broadcast action of a saved Playlist by the PlaylistStore.save()
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lannevik.SENKOM2.Audio47347.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // broadcast action when an error occurs
    private static final String BROADCAST_ERROR = "com.lannevik.SENKOM2.Audio47347.PlaylistManager.broadcast.ERROR";

    // preferences to store the status
    private static final String PREFERENCES =
            "com.lannevik.SENKOM2.Audio47347.PlaylistManager";
    /**
     * Key of the single persisted status value inside the PREFERENCES file. Each manager class has
     * its own file and therefore its own status.
     */
    private static final String STATUS = "STATUS";

    // PlaylistStore is used for loading and saving the Playlist
    private volatile PlaylistStore fileStore;

    // PlaylistExpander is used for expanding the Playlist with local resource files
    private volatile PlaylistExpander expander;

    // status refers to the PlaylistStore.save(), PlaylistStore.load() and PlaylistExpander.build()
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // cancelled is set to true when the cancel action arrives
    private volatile boolean cancelled;

    // playlist that is loaded and also returned to the UI
    private static Playlist loadedPlaylist;

    /**
     * The platform creates services through this no-argument constructor. The string names the
     * worker thread that runs onHandleIntent.
     */
    public Audio47347_PlaylistManager() {
        // name of the worker thread
        super("Audio47347_PlaylistManager");
    }

    /**
     * Getter for static member
     * @return the playlist of the last load() or expand()
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so it outlives each service instance and is shared by all callers
        // in the process. It is null until a load succeeds or setCurrentPlaylist is called.
        return loadedPlaylist;
    }

    /**
     * Load the Playlist using the PlaylistStore.load()
     * @param filename String with the name of the file for load() and for pass-on, e.g. when an
     *                 error occurs
     * @param maxAgeMillisecond how long the file may already be stored before considered stale
     * @return Playlist with the loaded Playlist entries
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecond) {

        // Stays null on every path except a fresh load that was neither cancelled nor failed. The
        // caller uses that null to choose the not-loaded broadcast.
        Playlist playlist = null;

        // A new store per load replaces the field, so a cancel from onStartCommand or onDestroy
        // reaches the store doing the current work.
        fileStore = new PlaylistStore();

        if (fileStore != null) {

            try {
                // Get the current system time
                long systemTime = System.currentTimeMillis();

                // The time is taken before load(), so the load's own duration does not count
                // toward the playlist's age. A load that ends cancelled without throwing sets no
                // status here, leaving LOADING in place.
                fileStore.load(this, filename);

                // go on unless loading was cancelled or failed
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {

                    // time difference between now and the time stored with the playlist
                    long timeDiff = systemTime - (fileStore.timestamp);

                    // set status STALE when the time difference is negative or
                    // it is exceeding allowed stored time
                    if (maxAgeMillisecond > 0
                        && (timeDiff < 0 || timeDiff > maxAgeMillisecond)) {

                        // A maxAgeMillisecond of 0 or less disables the age check. A stored
                        // timestamp in the future gives a negative difference and is treated as
                        // stale. With the 86,400,000 ms default, a playlist stored 25 hours ago
                        // gives 90,000,000 ms and is STALE; one stored 23 hours ago gives
                        // 82,800,000 ms and is FRESH.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is built only on the fresh branch; a stale file is read but
                        // discarded.
                        playlist = fileStore.getPlaylist(this);

                        // set status FRESH
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                // a load that failed without throwing is a load error
                else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // set status NOT_FOUND
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // FileNotFoundException extends IOException, so its catch must stay first.
                // Otherwise a missing file would be reported as ERROR_LOADING instead of
                // NOT_FOUND.
                e.printStackTrace();
                // set status ERROR_LOADING
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null here means stale, not found, load error, or a cancelled or failed load.
        return playlist;
    }

    /**
     * Static function for reading status from SharedPreferences
     * @param ctx needed for activity context, e.g. this
     * @return the PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {

        // Returned when the key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the persisted value rather than an instance field, so it works from any component
        // even when the service is not running. A status written before the process ended stays
        // until the next setStatus.
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        if (preferences != null) {

            if (preferences.contains(STATUS)) {

                // valueOf throws IllegalArgumentException for a stored name that matches no
                // PlaylistStatus constant, so renaming a constant affects values already stored.
                status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * setter for Playlist that allows to set property before an expansion
     * @param playlist with data to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // ACTION_EXPAND and ACTION_SAVE both work on this field. While it is null they report
        // ERROR_EXPANDING or ERROR_SAVING.
        loadedPlaylist = playlist;
    }

    /**
     * Store a Playlist into a file using PlaylistStore.save().
     * This method broadcasts the result or errors.
     * @param playlist to be stored in the file
     * @param filename where Playlist is stored
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null
            || filename == null
            || "".equals(filename)) {

            // Status is set before broadcastError because that method copies the current status
            // into the error intent. A null filename leaves the filename extra out.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            // exit without performing save
            return;
        }

        // Only attempt to save a valid playlist
        // status shall be ERROR_SAVING in case of faulty saving below
        setStatus(PlaylistStatus.SAVING);

        // The field now holds the saving store; onDestroy skips cancelling it while status is
        // SAVING.
        fileStore = new PlaylistStore(playlist);

        if (fileStore == null) {
            return;
        }

        try {
            // save the playlist, throws IOException on error
            fileStore.save(this, filename);

            // set status SAVED
            setStatus(PlaylistStatus.SAVED);

            // Use Intent to broadcast the playlist save to file
            Intent playlistSavedIntent = new Intent();
            // The success broadcast carries only the filename, not the status.
            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            // This is DEFAULT category for Intent.
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // static String EXTRA_FILENAME must be added to the intent
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(playlistSavedIntent);
            // Returning here keeps the error path below for the IOException case only. Other
            // exceptions propagate to the caller.
            return; // PLAYLIST_SAVED
        }
        catch (IOException e) {
            e.printStackTrace();
            // do not fail or crash, instead broadcast the error below
        }
        // file could not be saved properly, e.g. when the disk was full

        // set status ERROR_SAVING
        setStatus(PlaylistStatus.ERROR_SAVING);

        // broadcast the error
        broadcastError(filename, null);
    }

    /**
     * Set the status of this PlaylistManager
     * @param status PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {

        // The field is updated first for onDestroy and broadcastError, then the same value is
        // persisted for readStatus.
        this.status = status;

        // persist the status in the preferences
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        if (preferences != null) {
            // edit the preferences
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString(STATUS, status.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows a setStatus call.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast intent with extra info for filename or playlist ID
     * @param filename pass on the filename that caused the error
     * @param playlistID pass on the ID of the playlist that cause the error
     */
    private void broadcastError(String filename, String playlistID) {

        // Callers must call setStatus first, because the status extra is taken from the current
        // field.
        Intent broadcastErrorIntent = new Intent();
        // broadcast the error
        broadcastErrorIntent.setAction(BROADCAST_ERROR);
        // This is DEFAULT category for Intent.
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An extra field is added to the Intent in Status
        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        // passed-on filename that caused error
        if (filename != null) {
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        // passed-on playlist ID that caused error
        if (playlistID != null) {
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        // The intent names no package or component, so it reaches any receiver registered for this
        // action and the default category.
        sendBroadcast(broadcastErrorIntent);
    }

    /**
     * Conveniance functions to check the status
     * @param ctx service context for accessing the shared preferences of the PlaylistManager
     * @return true if accessing service is expanding
     */
    static boolean isExpanding(ContextWrapper ctx) {

        // Reflects the last persisted status, not whether a worker thread is actually active.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Conveniance functions to check the status
     * @param ctx service context for accessing the shared preferences of the PlaylistManager
     * @return true if accessing service is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {

        PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Conveniance functions to check the status
     * @param ctx service context for accessing the shared preferences of the PlaylistManager
     * @return true if accessing service is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {

        PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is left alone while status is SAVING, because fileStore then holds the store that
     * is writing the file.
     */
    @Override
    public void onDestroy() {

        // set the cancellation state of the loader
        if (status != PlaylistStatus.SAVING
            && fileStore != null
            && (fileStore.isRunning() || fileStore.isPending()) ) {

            // cancel the loading task
            fileStore.state = TaskState.CANCELLED;
        }

        // set the cancellation state of the expander
        if (expander != null
            && (expander.isRunning() || expander.isPending()) ) {

            // cancel the expanding task
            expander.cancel();
        }

        // call the superclass destroy
        super.onDestroy();
    }

    /**
     * Service method to handle an intent in an asynchronous thread
     * @param intent to handle in this service if one was provided
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Nothing is done for a null intent.
        if (intent != null) {

            final String action = intent.getAction();

            // IntentService hands intents to this method one at a time on its worker thread, so
            // load, expand and save never overlap within one instance.
            if (ACTION_LOAD.equals(action)) {

                // set status LOADING
                setStatus(PlaylistStatus.LOADING);

                // The age default below is 86,400,000 ms, that is 24 × 60 × 60 × 1000. A value of
                // 0 or less accepts any age.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is 24 hours
                final long maxAgeMillisecond = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 86400000L);

                // A null or empty filename is reported as ERROR_LOADING without touching the
                // store.
                if (filename != null && !"".equals(filename)) {

                    // load the playlist with the PlaylistStore filestore
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecond);

                    // governer on cancellation
                    if (!cancelled
                        && (fileStore == null
                            || !fileStore.isCancelled())
                        && (expander == null
                            || !expander.isCancelled()) ) {

                        // broadcast the loaded Playlist when load was not cancelled and loaded successful
                        if (playlist != null) {

                            // The static field is replaced only here and on a successful expand,
                            // so a stale or failed load keeps the previous playlist.
                            if (playlist != null) {

                                // Use Intent to broadcast the loaded playlist
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                // This is DEFAULT category for Intent.
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // set the static playlist
                                loadedPlaylist = playlist;

                                // static String EXTRA_FILENAME must be added to the intent
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else {

                            // broadcast the load that was not completed
                            Intent playlistNotLoadedIntent = new Intent();
                            // The status extra tells receivers the reason. It is STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            // This is DEFAULT category for Intent.
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // An extra field is added to the Intent in Status
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            // broadcast that the file could not be loaded, e.g. stale or not found
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                    else {

                        // set status CANCELLED_LOADING
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // broadcast the error
                        broadcastError(filename, null);
                    }
                }
                else {

                    // set status ERROR_LOADING
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // broadcast the error
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                // set status EXPANDING
                setStatus(PlaylistStatus.EXPANDING);

                // static member includes the playlist that is loaded in load
                Playlist loadedPlaylist = Audio47347_PlaylistManager.loadedPlaylist;

                // The static field is copied once, so setCurrentPlaylist during expansion does not
                // change this run.
                if (loadedPlaylist != null) {

                    // playlistID for error broadcast
                    String loadedPlaylistID = loadedPlaylist.getId();

                    // gather trackData from ACTION_EXPAND extras
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // gather if the playlist shall be serialised after expanding
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // save stays false unless the extra asks for it.
                    boolean save = false;

                    // indicate save only in case when a filename is supplied
                    if ( !"".equals(filename)) {
                        // A null filename also passes the check above; savePlaylist then reports
                        // ERROR_SAVING.
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
                    }

                    Playlist expandedPlaylist = null;
                    Resources resource;

                    // service must know it is cancelled in intent handler (saving cannot be cancelled)
                    if (cancelled) {
                        // set the status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast the error
                        broadcastError(null, loadedPlaylist.getId());
                        // the cancel is reported once
                        return;
                    }
                    // use the loaded playlist
                    else if (loadedPlaylist != null) {

                        // reassign Resources
                        resource = getResources();

                        // the TrackData arrays are needed to expand the PlaylistTrack
                        if (resource != null) {

                            // create a playlist expander
                            expander = new PlaylistExpander(loadedPlaylist.getId(),
                                    loadedPlaylist.getTitle());

                            if (expander != null) {

                                // retrieve the TrackData arrays from the resources
                                String[] files = resource.getStringArray(filesResId);
                                // The four arrays go to withTracks in this order: files, titles,
                                // descriptions, track types.
                                String[] titles = resource.getStringArray(titlesResId);
                                String[] descriptions = resource.getStringArray(descriptionsResId);
                                String[] trackTypes = resource.getStringArray(trackTypesResId);

                                // copy the playlist data and add the trackData
                                expandedPlaylist = expander
                                    .withDescription(loadedPlaylist.getDescription())
                                    .withTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // ------------------------
                    // governer on cancellation
                    // ------------------------
                    if (cancelled
                        || (expander != null
                            && expander.isCancelled())) {

                        // set the status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast the error
                        broadcastError(null, loadedPlaylistID);
                    }
                    // ---------------------------------
                    // governer on null expanded playlist
                    // ---------------------------------
                    // set status ERROR_EXPANDING
                    else if (expandedPlaylist == null) {
                        // set the status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // broadcast the error
                        broadcastError(null, loadedPlaylistID);
                    }
                    // --------------------------
                    // playlist is loaded and expanded, hence
                    // broadcast the expanded playlist
                    // --------------------------
                    else {
                        // set the status
                        setStatus(PlaylistStatus.EXPANDED);

                        // broadcast the expanded playlist
                        if (expandedPlaylist != null) {

                            // set up a new intent
                            Intent playlistExpandedIntent = new Intent();
                            // Only a successful expansion replaces the static playlist, so a later
                            // ACTION_SAVE writes the expanded version.
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            // This is DEFAULT category for Intent.
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // set the static playlist
                            Audio47347_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            // pass-on Playlist ID extra field
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());

                            // The broadcast precedes the save, so receivers see EXPANDED first and
                            // then SAVED or an error. The persisted status moves from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            sendBroadcast(playlistExpandedIntent);
                        }

                        // serialise the playlist after the broadcast
                        if (save) {
                            // save the playlist with the PlaylistStore filestore
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else {
                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither filename nor ID is known here, so the error carries only the status.
                    broadcastError(null, null);
                }
            }

            // save the playlist to a file
            else if (ACTION_SAVE.equals(action)) {

                // set status SAVING
                setStatus(PlaylistStatus.SAVING);

                // static member includes the playlist that is loaded in load
                Playlist loadedPlaylist = Audio47347_PlaylistManager.loadedPlaylist;

                // Saves whatever the static field holds, whether it came from a load, an expansion
                // or setCurrentPlaylist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // save the playlist to a file
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // here no action to take upon handling the ACTION_CANCEL becasue
                // the cancellation is programmed in onStartCommand
            }
        }
    }

    /**
     * Service method to start PlaylistManager service
     * @param intent when starting the service
     * @param flags intent flags when starting the service
     * @param startId service ID when starting the service
     * @return the result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // evaluate if the cancel action was called
        if (intent != null) {

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy with an earlier request. The queued
            // cancel intent itself does nothing in onHandleIntent.
            String action = intent.getAction();

            // The cancelled field set below is never reset, so every later load or expand handled
            // by this instance takes its cancelled branch. As in onDestroy, a store that is saving
            // is left to finish.
            if (Audio47347_PlaylistManager.ACTION_CANCEL.equals(action)) {

                // set the cancelled field that governs the onHandleIntent processes
                cancelled = true;

                // set the cancellation state of the loader
                if (fileStore != null
                    && status != PlaylistStatus.SAVING) {

                    // cancel the loading task
                    fileStore.state = TaskState.CANCELLED;
                }

                // set the cancellation state of the expander
                if (expander != null) {

                    // cancel the expanding task
                    expander.cancel();
                }

                // stop the service
                stopSelf();
            }
        }

        // call the superclass before exiting
        return super.onStartCommand(intent, flags, startId);
    }

};
