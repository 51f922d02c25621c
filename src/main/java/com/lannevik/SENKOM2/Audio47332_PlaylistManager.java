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
 * Helper service for loading, expanding, persisting 
 * and cancelling work on playlists.
 */
public class Audio47332_PlaylistManager extends IntentService {

	/**
	 * Name of the Broadcast event which is fired off when the playlist is loaded. 
	 * The information can then be picked up and used by a Broadcast Listener.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
			"com.lannevik.SENKOM2.Audio47332.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Name of the Broadcast event which is fired off when the playlist is NOT 
	 * loaded. The information can then be picked up and used by a 
	 * Broadcast Listener.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.lannevik.SENKOM2.Audio47332.PlaylistManager."
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Name of the Broadcast event which is fired off when the Playlist is 
	 * expanded. The information can then be picked up and used by a 
	 * Broadcast Listener.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
			"com.lannevik.SENKOM2.Audio47332.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Name of the Broadcast event which is fired off when the Playlist is saved. 
	 * The information can then be picked up and used by a Broadcast Listener.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
			"com.lannevik.SENKOM2.Audio47332.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Name of the Launch Intent action which is used to start the service and load the playlist.
	 */
	public static final String ACTION_LOAD = 
			"com.lannevik.SENKOM2.Audio47332.PlaylistManager.action.LOAD";

	/**
	 * Name of the Launch Intent action which is used to expand the Playlist's Tracks.
	 */
	public static final String ACTION_EXPAND = 
			"com.lannevik.SENKOM2.Audio47332.PlaylistManager.action.EXPAND";

	/**
	 * Name of the Launch Intent action which is used to save the playlist.
	 */
	private static final String ACTION_SAVE = 
			"com.lannevik.SENKOM2.Audio47332.PlaylistManager.action.SAVE";

	/**
	 * Name of the Launch Intent action which is used to cancel the playlist 
	 * from loading, expanding or being saved.
	 */
	public static final String ACTION_CANCEL = 
			"com.lannevik.SENKOM2.Audio47332.PlaylistManager.action.CANCEL";

	/**
	 * Name of the Broadcast event which is fired off when a Playlist operation 
	 * fails or is cancelled. The information can then be picked up and used 
	 * by a Broadcast Listener.
	 */
	public static final String ACTION_BROADCAST_ERROR = 
			"com.lannevik.SENKOM2.Audio47332.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the Intent Extra which is used to store the Playlist File Name.
	 */
	public static final String EXTRA_FILENAME = 
			"com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME";

	/**
	 * Name of the Intent Extra which is used to store the Max Age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.lannevik.SENKOM2.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Name of the Intent Extra which is used to store the info file ID. 
	 * This is a String Array Resource ID.
	 */
	public static final String EXTRA_FILES_RES_ID = 
			"com.lannevik.SENKOM2.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Name of the Intent Extra which is used to store the info titles ID. 
	 * This is a String Array Resource ID.
	 */
	public static final String EXTRA_TITLES_RES_ID = 
			"com.lannevik.SENKOM2.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Name of the Intent Extra which is used to store the info descriptions ID. 
	 * This is a String Array Resource ID.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.lannevik.SENKOM2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Name of the Intent Extra which is used to store the info track types ID. 
	 * This is a String Array Resource ID.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.lannevik.SENKOM2.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Name of the Intent Extra which is used to store the flag which defines 
	 * whether the playlist is saved after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.lannevik.SENKOM2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the Intent Extra which is used to store the Status of the PlaylistManager.
	 */
	public static final String EXTRA_STATUS = 
			"com.lannevik.SENKOM2.PlaylistManager.extra.STATUS";

	/**
	 * Name of the Intent Extra which is used to store the Unique ID of the Playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = 
			"com.lannevik.SENKOM2.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PLAYLIST_MANAGER_INTENT_SERVICE_NAME = 
			"Audio47332_PlaylistManager";

	/**
	 * The preference file name is per manager class, so each manager keeps its own persisted
	 * status.
	 */
	private static final String PLAYLIST_MANAGER_SHARED_PREFS_KEY = 
			"com.lannevik.SENKOM2.Audio47332.PlaylistManager";
	
	private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY_FOR_STATUS = 
			"STATUS";

	/**
	 * Static, so the playlist outlives each service instance, because IntentService stops itself
	 * once its queue is empty. It is set only after a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request and never reset, so every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStore cache;

	private volatile PlaylistExpander expander;

	/**
	 * Loads the Playlist.
	 * 
	 * @param filename : Name of the file from which to load the Playlist.
	 * @param maxAge : Max age that the Playlist may be in milliseconds; 
	 * zero or less means no limit.
	 * 
	 * @return : Loaded Playlist.
	 * 
	 * @see com.lannevik.SENKOM2.PlaylistStore#load
	 * @see com.lannevik.SENKOM2.PlaylistStore#isCancelled()
	 * @see com.lannevik.SENKOM2.PlaylistStore#hasFailed()
	 * @see com.lannevik.SENKOM2.Audio47332_PlaylistManager#setStatus(PlaylistStatus)
	 * @see com.lannevik.SENKOM2.PlaylistStore#getPlaylist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		cache = new PlaylistStore();
		if (cache != null) {
			try {
				// The time is taken before the read, so the age compares the stored timestamp with
				// the moment loading started.
				long now = System.currentTimeMillis();
				cache.load(this, filename);
				// On a failed read the status becomes ERROR_LOADING; on a cancelled one it is left
				// as the caller set it. Either way null is returned.
				if (cache.isCancelled() || cache.hasFailed()) {
					p = null;
					if (cache.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - cache.timestamp;
					// A zero or negative maxAge accepts any age. A timestamp later than now gives
					// a negative age and counts as stale. Example: with the one-day default of
					// 86400000 ms, a timestamp 90000000 ms old is stale and null is returned.
					if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
						p = cache.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This clause must stay ahead of the IOException clause, since
				// FileNotFoundException is a subclass. A missing file reports NOT_FOUND rather
				// than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the Status from SharedPreferences.
	 * 
	 * @param contextWrapper : Context Wrapper to be used to obtain 
	 * access to SharedPreferences.
	 * @return : The Status read from SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY_FOR_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, so renaming a constant affects statuses already persisted.
			status = PlaylistStatus.valueOf(prefs.getString(
					PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY_FOR_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Shared by every instance of this class; each manager class has its own field.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the Playlist and sets the PlaylistStatus to {@link com.lannevik.SENKOM2.PlaylistStatus#SAVED}.
	 * 
	 * @param playlist : The Playlist to be saved.
	 * @param filename : Name of the file under which to save the Playlist.
	 * 
	 * @see com.lannevik.SENKOM2.Audio47332_PlaylistManager#setStatus(PlaylistStatus)
	 * @see com.lannevik.SENKOM2.PlaylistStore#save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is persisted before writing so that onDestroy leaves this store running
			// rather than marking it cancelled.
			setStatus(PlaylistStatus.SAVING);
			cache = new PlaylistStore(playlist);
			if (cache == null) {
				return;
			}
			try {
				cache.save(this, filename);
				// SAVED is stored before the broadcast so receivers calling readStatus see it.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				// Returns here so the error path below is skipped.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the current PlaylistStatus to SharedPreferences for later inspection.
	 * 
	 * @param status : The current PlaylistStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// readStatus in another component sees the value at once.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY_FOR_STATUS, 
						status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the Action {@link com.lannevik.SENKOM2.Audio47332_PlaylistManager#ACTION_BROADCAST_ERROR}.
	 * 
	 * @param filename : The File Name to be broadcasted.
	 * @param playlistId : The Unique Playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status last set, so callers set the error status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Determines whether the PlaylistStatus is {@link com.lannevik.SENKOM2.PlaylistStatus#EXPANDING}.
	 * 
	 * @param contextWrapper : Context Wrapper to be used to obtain access to SharedPreferences.
	 * @return : Whether the PlaylistStatus is {@link com.lannevik.SENKOM2.PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value, not the field, so it works without a reference to the running
		// service.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether the PlaylistStatus is {@link com.lannevik.SENKOM2.PlaylistStatus#LOADING} 
	 * or {@link com.lannevik.SENKOM2.PlaylistStatus#EXPANDING} .
	 * 
	 * @param contextWrapper : Context Wrapper to be used to obtain access to SharedPreferences.
	 * @return : Whether the PlaylistStatus is {@link com.lannevik.SENKOM2.PlaylistStatus#LOADING} 
	 * or {@link com.lannevik.SENKOM2.PlaylistStatus#EXPANDING} .
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether the PlaylistStatus is {@link com.lannevik.SENKOM2.PlaylistStatus#SAVING} 
	 * or {@link com.lannevik.SENKOM2.PlaylistStatus#EXPANDING}.
	 * 
	 * @param contextWrapper : Context Wrapper to be used to obtain access to SharedPreferences.
	 * @return : Whether the PlaylistStatus is {@link com.lannevik.SENKOM2.PlaylistStatus#SAVING} 
	 * or {@link com.lannevik.SENKOM2.PlaylistStatus#EXPANDING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Audio47332_PlaylistManager() {
		super(PLAYLIST_MANAGER_INTENT_SERVICE_NAME);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store being written is left alone; only a pending or running read is marked cancelled.
		if (status != PlaylistStatus.SAVING && 
				cache != null && (cache.isPending() || cache.isRunning())) {
			cache.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. Cancel requests take effect through
	 * onStartCommand instead.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true while the read
				// runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				// A null or empty file name ends in ERROR_LOADING without reading.
				if (filename != null && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the read and wins over a loaded playlist,
					// which is then discarded.
					if (cancelled || (cache != null && cache.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static reference is read once, so a concurrent setCurrentPlaylist does not
				// affect this run.
				final Playlist p = currentPlaylist;
				if (p != null) {
					final String playlistId = p.getId();
					// Each id must name a string-array resource. A missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					final int trackFilesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTitlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int trackDescriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off. A null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.getId());
						return;
					} else if (p != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(p.getId(), p.getTitle());
							if (expander != null) {
								final String[] files = 
										res.getStringArray(trackFilesResId);
								final String[] titles = 
										res.getStringArray(trackTitlesResId);
								final String[] descriptions = 
										res.getStringArray(trackDescriptionsResId);
								final String[] types = 
										res.getStringArray(trackTypeResId);
								expandedPlaylist = expander.withDescription(p.getDescription())
										.withTracks(files, titles, 
												descriptions, types)
												.build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					} if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is set and broadcast before any save, which then moves the
						// status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
	 * work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, 
			int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (cache != null && status != PlaylistStatus.SAVING) {
					cache.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
