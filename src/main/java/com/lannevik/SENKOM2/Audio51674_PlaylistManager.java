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

/**
 * The Audio51674 PlaylistManager takes care of loading saved playlists, saving
 * them and expanding them.
 * 
 * It moves work off the main thread in the app, which is helpful for performance,
 * particularly when a Playlist is being expanded.
 */
public class Audio51674_PlaylistManager extends IntentService {
    // Actions that PlaylistManager supports.
	/**
	 * This action is used to load a Playlist, which has the constituent
	 * list of tracks serialised and saved as the named file.
	 */
    public static final String ACTION_LOAD = 
		"com.lannevik.SENKOM2.Audio51674.PlaylistManager.action.LOAD";
    /**
     * This action is used to expand a basic Playlist with a list of track 
     * file names to a Playlist containing tracks.
     */
    public static final String ACTION_EXPAND = 
		"com.lannevik.SENKOM2.Audio51674.PlaylistManager.action.EXPAND";
    /**
     * This action is used to save a Playlist.
     */
    public static final String ACTION_SAVE = 
		"com.lannevik.SENKOM2.Audio51674.PlaylistManager.action.SAVE";
    /**
     * This action is used to cancel a load or expansion of a Playlist.
     */
    public static final String ACTION_CANCEL = 
		"com.lannevik.SENKOM2.Audio51674.PlaylistManager.action.CANCEL";
    
    // Broadcasts
    /**
     * This action is used to broadcast that a Playlist has been loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED = 
		"com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * This action is used to broadcast that a Playlist has been expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = 
		"com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * This action is used to broadcast that a Playlist has been saved.
     */
    public static final String ACTION_PLAYLIST_SAVED = 
		"com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * This action is used to broadcast that a Playlist could not be loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = 
		"com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * This action is used to broadcast an error loading, expanding or saving.
     */
    public static final String ACTION_ERROR = 
		"com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.ERROR";
    
    // Extras used when calling the PlaylistManager.
    /**
     * This extra is used in calls to the Playlist Manager, to specify the name of
     * the file to load a Playlist from or save a Playlist to.
     */
    public static final String EXTRA_FILENAME = 
		"com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME";
    /**
     * This extra is used in calls to the Playlist Manager, to provide the
     * resource ID of the files part of an Playlist.
     * The resource ID is an Integer.
     */
    public static final String EXTRA_FILES_RES_ID = 
		"com.lannevik.SENKOM2.PlaylistManager.extra.FILES_RES_ID";
    /**
     * This extra is used in calls to the Playlist Manager, to provide the
     * resource ID of the titles part of an Playlist.
     * The resource ID is an Integer.
     */
    public static final String EXTRA_TITLES_RES_ID = 
		"com.lannevik.SENKOM2.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * This extra is used in calls to the Playlist Manager, to provide the
     * resource ID of the descriptions part of an Playlist.
     * The resource ID is an Integer.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.lannevik.SENKOM2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * This extra is used in calls to the Playlist Manager, to provide the
     * resource ID of the track types part of an Playlist.
     * The resource ID is an Integer.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.lannevik.SENKOM2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This extra is used in calls to the Playlist Manager, to specify whether
     * after expanding a Playlist it should be saved, using the file named by
     * EXTRA_FILENAME.
     * The value is a Boolean.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.lannevik.SENKOM2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This extra is used in calls to the Playlist Manager, to specify the
     * maximum age (in milliseconds) of a Playlist file to accept.
     * If the Playlist file is too old then a status of STALE will be returned
     * and broadcast.
     * The default is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.lannevik.SENKOM2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This extra is used to return the status code from the Playlist Manager.
     */
    public static final String EXTRA_STATUS = 
		"com.lannevik.SENKOM2.PlaylistManager.extra.STATUS";
    /**
     * This extra is used to return the ID of the expanded Playlist, or of the
     * Playlist that was being expanded when an error occurred.
     */
    public static final String EXTRA_PLAYLIST_ID = 
		"com.lannevik.SENKOM2.PlaylistManager.extra.PLAYLIST_ID";
    
    
    // The current implementation wraps a PlaylistStore object, which can 
    // load and save itself, constructed as here each time
    // a load or save is required. The status of the Manager is stored in
    // a separate named SharedPreferences file.
    
    // Only one Playlist can be loaded at a time, so it's kept in a static field.
    private static Playlist currentPlaylist;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread. volatile makes those writes visible there.
     */
    private volatile PlaylistStore playlistFile;
    
    private volatile PlaylistExpander playlistExpander;
    
    // Can be volatile because even though it's read by multiple threads, it's
    // only modified on one thread. 
    private volatile boolean cancelled;


	/**
	 * Creates the IntentService, naming its worker thread.
	 */
	public Audio51674_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio51674_PlaylistManager");
	}

	/**
	 * Get the current Playlist.
	 * 
	 * @return The current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the current Playlist.
	 * 
	 * @param aPlaylist The current Playlist.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	
    /**
     * This is a helper method that actually loads from disk a playlist persisted as
     * the named file.
     * Returns a Playlist copied from that previously saved.
     * @param filename The file containing a serialised previously saved Playlist.
     * @param maxAge The maximum permissible age of the persisted Playlist, in
     * milliseconds.
     * @return A Playlist loaded from the named file or null.
     */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// The static currentPlaylist is set only by onHandleIntent, after a successful load.
		Playlist loadedPlaylist = null;
		
		this.playlistFile = new PlaylistStore();
		if (playlistFile != null) {
			try {
				// Check the maximum age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// When the load is cancelled, the status is left as it was (LOADING, set by
				// onHandleIntent) and null is returned; one that fails without throwing is
				// ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// The age is measured from the time taken before load, so time spent loading
					// does not count toward it.
					long playlistAge = now - playlistFile.timestamp;
					// A maxAge of zero or less turns the age check off. A negative age, from a
					// timestamp in the future, counts as stale. With the default of 86,400,000 ms,
					// a file created 90,000,000 ms ago is STALE and no Playlist is returned.
					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
						// Finally, get the playlist itself.
						loadedPlaylist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A playlist that isn't available is ignored without raising an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
    /**
     * This is a method that can be called from any thread to see what the
     * current status of the play list being used is.
     * Returns a status code representing the status of loading a play list.
     * (static to facilitate external code calling when in an un-opened activity).
     * @param context The Context making the call.
     * @return The status of loading the play list.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// The file name and the "STATUS" key must match those written in setStatus. A missing key
    	// gives UNKNOWN.
    	SharedPreferences sharedPrefs = context.getSharedPreferences("com.lannevik.SENKOM2.Audio51674.PlaylistManager",
    															Context.MODE_PRIVATE);
    	if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
    		String valueString = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		// valueOf throws IllegalArgumentException for a name that matches no constant, so
    		// renaming a PlaylistStatus constant breaks reading a status stored before the rename.
    		status = PlaylistStatus.valueOf(valueString);
    	}

    	return (status);
    }
	
    /**
     * Saves the named play list.
     * @param playlist The list which is being saved.
     * @param filename The identifier of the play list.
     */
	private void savePlaylist(Playlist playlist, String filename) {
		// With nothing to save or no file to save to, the status becomes ERROR_SAVING and an error
		// is broadcast. EXTRA_FILENAME is left out when filename is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new PlaylistStore(playlist);
			
			try {
				if (playlistFile != null) {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast a message to indicate it's been saved so 
					// activities interested can update their state.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Report an error.
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
    /**
     * Sets the status.
     * (Uses a separate Shared Preferences file).
     * 
     * @param aStatus The status of the playlist manager,
     */
	private void setStatus(PlaylistStatus aStatus) {
		// broadcastError and the not-loaded broadcast read this field, so setStatus must be called
		// before them.
		status = aStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.lannevik.SENKOM2.Audio51674.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor spEditor = sharedPrefs.edit();
			if (spEditor != null) {
				spEditor.putString("STATUS", aStatus.name());
				// commit writes synchronously, so a readStatus call from another thread right
				// after this sees the new value.
				spEditor.commit();
			}
		}
	}
	
    /**
     * Broadcasts a message that an error has occurred.
     * 
     * @param filename The file that was being loaded or saved, only when
     * load is attempted from disk or save is attempted.
     * @param playlistIdentifier The identifier of the playlist that
     * was being expanded, only supplied when expand is attempted.
     */
	private void broadcastError(String filename, String playlistIdentifier) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename is only supplied when load is attempted from disk.
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        // Playlist identifier is only supplied when expand is attempted.
        if (playlistIdentifier != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);
        }
        
        sendBroadcast(broadcastIntent);
	}
	
    /**
     * This method returns whether a playlist is expanding.
     * (static to facilitate external code calling when in an un-opened activity).
     * @param context The Context making the call.
     * @return A boolean indicating whether a playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
	
    /**
     * This method returns whether a playlist is loading (or expanding).
     * (static to facilitate external code calling when in an un-opened activity).
     * @param context The Context making the call.
     * @return A boolean indicating whether a playlist is loading.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// isLoading and isSaving both count EXPANDING, so while a Playlist is expanding all three
    	// checks return true.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
	
    /**
     * This method returns whether a playlist is saving (or expanding).
     * (static to facilitate external code calling when in an un-opened activity).
     * @param context The Context making the call.
     * @return A boolean indicating whether a playlist is saving.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Get the action in the Intent.
		if (intent != null) {
			
			final String action = intent.getAction();
			
		    if (ACTION_LOAD.equals(action)) {
		    	// Read the playlist from disk.
		    	setStatus(PlaylistStatus.LOADING);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// The default is 1 day.
		    	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
		    				DateUtils.DAY_IN_MILLIS);
		    	// A null or empty filename fails before any file is touched. When it is null the
		    	// error broadcast carries no EXTRA_FILENAME.
		    	if (filename == null || "".equals(filename)) {
					// Broadcast that it wasn't loaded because an
					// invalid file name was passed.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
		    	} else {
		    		// Load the playlist from disk.
					Playlist result = loadPlaylist(filename, maxAge);
					// If it completes without being cancelled, then broadcast that it has
					// been loaded.
					if (cancelled || 
							(this.playlistFile != null && this.playlistFile.isCancelled()) || 
							(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						// Broadcast that it wasn't loaded because loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Cancellation is tested before the result, so a cancelled load reports
						// CANCELLED_LOADING even when loadPlaylist returned a Playlist.
						broadcastError(filename, null);
					} else if (result == null) {
						// Broadcast that it wasn't loaded, with the status saying why.
						Intent broadcastNotLoaded = new Intent();
				        broadcastNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
				        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status gives the reason set by loadPlaylist: STALE, NOT_FOUND or
				        // ERROR_LOADING.
				        broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
						broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
				        
						sendBroadcast(broadcastNotLoaded);
					} else if (result != null) {
						// On success the status stays FRESH, as set by loadPlaylist.
						Intent broadcastLoaded = new Intent();
				        broadcastLoaded.setAction(ACTION_PLAYLIST_LOADED);
				        broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				        // Set the static property.
				        currentPlaylist = result;
						broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
				        
						sendBroadcast(broadcastLoaded);
					}
				}
		    } else if (ACTION_EXPAND.equals(action)) {
		    	// Change the status.
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Expand the playlist.
		    	final Playlist basePlaylist = currentPlaylist;

				// Expanding needs a Playlist that is already current, set by a load or by
				// setCurrentPlaylist. Without one, the error broadcast carries no identifier.
				if (basePlaylist != null) {
					// Get the data from Extras and the static property 
					// currentPlaylist.
					String identifier = basePlaylist.getId();
					// Each of the four resource IDs defaults to 0, and Resources.getStringArray
					// throws Resources.NotFoundException for an ID that does not exist, so callers
					// must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Persist the playlist under this file if required.
					String newFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false; 
					// A null filename passes this test. If saving is then requested, savePlaylist
					// reports ERROR_SAVING.
					if (!"".equals(newFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;

					// A cancel that arrives before expansion starts skips reading the resources
					// altogether.
					if (cancelled) {
						// Broadcast that it wasn't expanded because expanding was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.getId());
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(basePlaylist.getId(), basePlaylist.getTitle());
							if (playlistExpander != null) {
								String[] filePaths = 
										resources.getStringArray(filesResId);
								String[] titles = 
										resources.getStringArray(titlesResId);
								String[] descriptions = 
										resources.getStringArray(descriptionsResId);
								String[] trackTypes = 
										resources.getStringArray(trackTypesResId);

								// Copy the base Playlist's settings, then add the tracks.
								expandedPlaylist = playlistExpander.withDescription(basePlaylist.getDescription())
										.setRepeatMode(basePlaylist.getRepeatMode())
										.setPlayOrder(basePlaylist.getPlayOrder())
										.withTracks(filePaths, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// If it completes without being cancelled then broadcast that it has
					// been expanded.
					if (cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						// Broadcast that it wasn't expanded because expanding was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, identifier);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						Intent broadcastExpanded = new Intent();
						broadcastExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
				        // Set the static property.
				        currentPlaylist = expandedPlaylist;
						broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
				        
						sendBroadcast(broadcastExpanded);
						// Save the expanded playlist as a playlist file if 
						// necessary.
						if (saveAfterExpanding) {
							// The expanded broadcast has already been sent, so receivers may see
							// EXPANDED before the status moves to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, newFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, identifier);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		    } else if (ACTION_SAVE.equals(action)) {
		    	// Change the status.
		    	setStatus(PlaylistStatus.SAVING);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// This saves whatever Playlist is currently set. With none set, savePlaylist
		    	// reports ERROR_SAVING.
		    	savePlaylist(currentPlaylist, filename);
		    }
		    else if (ACTION_CANCEL.equals(action)) {
		    	// Cancellation is handled in onStartCommand.
		    }
		}
	}    

	/**
	 * Called every time a client starts the service by using startService(Intent).
	 * This sets the cancelled flag if this is the Intent's ACTION_CANCEL and then
	 * stops itself, allowing onDestroy to handle the cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check to see if it's just been sent a message to stop processing.
    	// If so, flag it as having been cancelled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the Intent joins the worker queue, so a load
				// or expand that is already running sees the flag. Left in the queue for
				// onHandleIntent, a cancel would only be handled after that work had ended.
				cancelled = true;
				// Cancel the PlaylistStore and PlaylistExpander instances.
		    	if (playlistFile != null && status != PlaylistStatus.SAVING) {
					// The LOAD branch tests playlistFile.isCancelled() after load returns, so
					// marking the state here makes that load report CANCELLED_LOADING.
					playlistFile.state = TaskState.CANCELLED;
				}
		    	if (playlistExpander != null) {
		    		playlistExpander.cancel();
		    	}
				this.stopSelf();
			}
		}
		
		// The super call still queues the cancel Intent, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * The system invokes this method to perform one-time setup procedures when
	 * it creates the service. This call occurs before {@link #onStartCommand}
	 * or {@link #onHandleIntent}, so the method should not rely on any state
	 * initialized by those methods.
	 *
	 * <p>If you override this method, be sure to call {@code
	 * super.onCreate()}.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * This is called by the system to notify a Service that it is no longer used and is being removed.
	 */
	@Override
	public void onDestroy() {
		// Cancel any ongoing activities the Manager may have been doing,
		// except a save.
		if (status != PlaylistStatus.SAVING) {
			// While the status is SAVING the store is left to finish. The expander below is
			// cancelled either way.
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = TaskState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
        super.onDestroy();
	}
	
	
}
