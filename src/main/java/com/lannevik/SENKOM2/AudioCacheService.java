/*
 * Keeps a CacheStore of per-URI audio entries and hands the file work to other components:
 * FileDownloader downloads, AudioCacheSaver and AudioCacheLoader write and read the cache file,
 * and FileDeleteTask deletes files. Their results return as broadcasts to three receivers
 * registered in onCreate. Those receivers change this service's package-visible fields and its
 * cache, then call the broadcast methods here. saving/savingFileName, loading/loadingFileName,
 * loadedFileName and pendingFileName are shared with the receivers and carry a cache switch: save
 * the loaded file, then load the pending one. onStartCommand maps action intents onto these
 * operations.
 */
package com.lannevik.SENKOM2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads, keeps track of and deletes audio files in the cache
 * directory, and loads and saves the cache map from and to a cache file.
 *
 * Listen to com.lannevik.SENKOM2.AudioCache.broadcast intents
 * to get notifications of its events.
 */
public class AudioCacheService extends Service implements CacheStore {

	CacheListener listener;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Name of the file being saved. saveCache refuses to start a second save with this name, and
	 * the saver receiver accepts results only for it.
	 */
	String savingFileName;
	boolean saving;

	/**
	 * Only one loading name is tracked. If a load of B starts while A is still loading, A's result
	 * no longer matches and the loader receiver drops it.
	 */
	String loadingFileName;
	boolean loading;

	/**
	 * Set only by the loader receiver on LOADED. Empty means nothing has been loaded, so
	 * switchCache loads directly, and the save in onDestroy is skipped because saveCache ignores
	 * empty names.
	 */
	String loadedFileName = "";

	// Cache file to load once the current one has been saved.
	String pendingFileName = "";

	private final Handler handler = new Handler();

	/**
	 * From API 33 a runtime-registered receiver must declare whether it is exported. These
	 * receivers are registered as not exported, so broadcasts from other apps do not reach them.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

	}

	/**
	 * Skips a null or empty name, a null cache, or a name that is already being saved. The cache
	 * is cast to AudioCacheMap to travel as a Parcelable extra, so it must be that type.
	 * savingFileName is set before the service starts so the saver receiver can match the result.
	 */
	private void saveCache(String filename) {

		if (null != filename && filename.length() > 0 && null != cache &&
				!filename.equals(savingFileName)) {
			final Intent save = new Intent(this, AudioCacheSaver.class);

			save.putExtra("com.lannevik.SENKOM2.extra.AUDIO_CACHE", (AudioCacheMap) cache);

			save.putExtra("com.lannevik.SENKOM2.extra.FILENAME", filename);

			saving = true;

			savingFileName = filename;

			startService(save);
		}

	}

	@Override
	public final CacheItem getCacheItem(String uri) {

		// Each delegating getter returns a neutral default while cache is null, which is the case
		// after onDestroy.
		return null == cache ? CacheItem.empty()
				: cache.getCacheItem(uri);

	}

	@Override
	public final String getCacheDirPath() {

		return null == cache ? ""
				: cache.getCacheDirPath();

	}

	@Override
	public final void setListener(CacheListener listener) {

		this.listener = listener;
	}

	/**
	 * Starts as a fresh map, is replaced by the map parcelled back from the loader receiver, and
	 * is set to null in onDestroy. Each method that delegates to it checks for null first.
	 */
	CacheStore cache = new AudioCacheMap();
	@Override
	public final void setProgress(String uri, int progress) {

		if (null != cache) {

			cache.setProgress(uri, progress);

		}

	}

	@Override
	public final void setProgressAndStatus(String uri, int progress,
										   CacheState state) {

		if (null != cache) {

			cache.setProgressAndStatus(uri, progress, state);

		}

	}

	@Override
	public final void setStatus(String uri, CacheState state) {

		if (null != cache) {

			cache.setStatus(uri, state);

		}

	}

	@Override
	public final void setFilePath(String uri, String path) {

		if (null != cache) {

			cache.setFilePath(uri, path);

		}

	}

	final void broadcastDownloaded(String uri, String path, boolean autoplay) {

		final Intent intent = new Intent();
		intent.setAction("com.lannevik.SENKOM2.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.lannevik.SENKOM2.extra.FROM_URI", uri);

		intent.putExtra("com.lannevik.SENKOM2.extra.TO_PATH", path);

		intent.putExtra("com.lannevik.SENKOM2.extra.AUTOPLAY", autoplay);

		sendBroadcast(intent);

	}

	/**
	 * Uses the same ERROR action as broadcastErrorMessage and broadcastFileError, but sends an
	 * empty FILE and no ERROR_MESSAGE.
	 */
	final void broadcastError() {

		final Intent intent = new Intent();
		intent.setAction
				("com.lannevik.SENKOM2.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.lannevik.SENKOM2.extra.FILE", "");

		sendBroadcast(intent);

	}

	final void broadcastLoaded(final String filename) {

		final Intent intent = new Intent();
		intent.setAction
				("com.lannevik.SENKOM2.AudioCache.broadcast.LOADED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.lannevik.SENKOM2.extra.FILENAME", filename);

		sendBroadcast(intent);

	}

	@Override
	public final void setCached(String uri, boolean isCached) {

		if (null != cache) {

			cache.setCached(uri, isCached);

		}

	}

	/**
	 * Returns true when the file is already present or a download has been handed to
	 * FileDownloader. Returns false for a null cache, an empty URI, or no network. Example: with
	 * overwrite false, and the URI both cached and its file on disk, the status becomes READY,
	 * ALREADY_IN_CACHE is sent, and the result is true. If the entry is marked cached but its file
	 * is missing, the code falls through and downloads again.
	 */
	public final boolean startDownload(final String fromUri,
									   final boolean overwrite, final boolean autoplay) {

		// Return instantly if the URI is invalid:
		if (null == cache || null == fromUri || 0 >= fromUri.length()) {

			return false;

		}

		// Instantly broadcast whether or not it's already available.
		if (!overwrite && cache.isCached(fromUri)) {

			final String cachedPath = cache.getFilePath(fromUri);

			if (new File(cachedPath).exists()) {

				cache.setStatus(fromUri, CacheState.READY);

				final Intent intent = new Intent();
				intent.setAction
						("com.lannevik.SENKOM2.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra("com.lannevik.SENKOM2.extra.FROM_URI", fromUri);
				intent.putExtra("com.lannevik.SENKOM2.extra.TO_PATH", cachedPath);

				intent.putExtra("com.lannevik.SENKOM2.extra.AUTOPLAY", autoplay);

				sendBroadcast(intent);

				return true;

			}

		}

		// Without a network, the method returns before the status changes, so the entry keeps its
		// previous state.
		if (!NetworkUtils.isAvailable()) {

			return false;

		}

		// Queue the download; FileDownloader reports the later status changes.
		cache.setStatus(fromUri, CacheState.QUEUED);

		// The cache directory must exist before the downloader writes into it.
		new File(cache.getCacheDirPath()).mkdirs();

		// The entry points at its temp path before the download starts, and TO_PATH is read back
		// from the cache, so the downloader writes to that temp path.
		final String tempPath = cache.getTempPath(fromUri);
		cache.setFilePath(fromUri, tempPath);

		final Intent downloadIntent = new Intent(this, FileDownloader.class);

		downloadIntent.putExtra("com.lannevik.SENKOM2.extra.FROM_URI", fromUri);

		downloadIntent.putExtra("com.lannevik.SENKOM2.extra.TO_PATH", cache.getFilePath(fromUri));

		downloadIntent.putExtra("com.lannevik.SENKOM2.extra.ACCEPT_HEADER", "audio/*");

		downloadIntent.putExtra("com.lannevik.SENKOM2.extra.AUTOPLAY", autoplay);

		downloadIntent.putExtra("com.lannevik.SENKOM2.extra.OVERWRITE", false);

		final ArrayList<String> textMime = new ArrayList<String>();
		textMime.add("text/html");

		downloadIntent.putStringArrayListExtra("com.lannevik.SENKOM2.extra.UNACCEPTABLE_MIME_TYPES", textMime);

		startService(downloadIntent);

		return true;

	}

	/**
	 * The status goes out as the enum constant's name, which a listener can turn back with
	 * CacheState.valueOf.
	 */
	final void broadcastStatusChange(String uri, CacheState state) {

		final Intent intent = new Intent();
		intent.setAction
				("com.lannevik.SENKOM2.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.lannevik.SENKOM2.extra.STATUS", state.name());
		intent.putExtra("com.lannevik.SENKOM2.extra.FILE", uri);

		sendBroadcast(intent);

	}

	final void broadcastDownloading(String uri, String file) {

		final Intent intent = new Intent();
		intent.setAction
				("com.lannevik.SENKOM2.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.lannevik.SENKOM2.extra.FROM_URI", uri);
		intent.putExtra("com.lannevik.SENKOM2.extra.TO_PATH", file);

		sendBroadcast(intent);

	}

	@Override
	public final boolean hasItem(String uri) {

		return null != cache && cache.hasItem(uri);

	}

	final void broadcastDeleted(String uri, String path) {

		final Intent intent = new Intent();

		intent.setAction
				("com.lannevik.SENKOM2.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.lannevik.SENKOM2.extra.FROM_URI", uri);

		intent.putExtra("com.lannevik.SENKOM2.extra.TO_PATH", path);

		sendBroadcast(intent);

	}

	@Override
	public final boolean isCached(String uri) {

		return null != cache && cache.isCached(uri);

	}

	@Override
	public final CacheState getStatus(String uri) {

		return null == cache ? CacheState.NONE : cache.getStatus(uri);

	}

	final void broadcastErrorMessage(String file, String errorMessage) {

		final Intent intent = new Intent();
		intent.setAction
				("com.lannevik.SENKOM2.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.lannevik.SENKOM2.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.lannevik.SENKOM2.extra.FILE", file);

		sendBroadcast(intent);

	}

	@Override
	public final String getFilePath(String uri) {

		return null == cache ? "" : cache.getFilePath(uri);

	}

	@Override
	public final String getFileName(String uri) {

		return null == cache ? "" : cache.getFileName(uri);

	}

	@Override
	public final String getTempPath(String uri) {

		return null == cache ? "" : cache.getTempPath(uri);

	}

// Tasks:

	final void loadCache(String filename) {

		// Skips a null or empty name, a null cache, or a name already loading. The loaded map
		// arrives later through the loader receiver, which then sets loadedFileName and cache.
		if (null != filename && filename.length() > 0 && null != cache &&
				!filename.equals(loadingFileName)) {

			final Intent load = new Intent(this, AudioCacheLoader.class);

			load.putExtra("com.lannevik.SENKOM2.extra.FILENAME", filename);

			loading = true;

			loadingFileName = filename;

			startService(load);

			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}

		}

	}

	/**
	 * Switches to the given cache file. If another cache file is loaded,
	 * it is saved first and the given one is loaded once saving finishes.
	 *
	 * @param filename name of the cache file to switch to
	 */
	public final void switchCache(String filename) {

		// An empty or null filename is ignored. pendingFileName is set before saving because the
		// saver receiver loads it after any save outcome. If a save of the same file is already
		// running, that save's result triggers the load.
		if (null != filename && filename.length() > 0) {

			// With no loaded file there is nothing to save first, so the load starts at once.
			if (null == loadedFileName || loadedFileName.length() == 0) {
				loadCache(filename);

			} else {

				// Example: "a.dat" is loaded and switchCache("b.dat") is called, so
				// pendingFileName becomes "b.dat" and "a.dat" is saved; any outcome of that save
				// then loads "b.dat". Switching to the file already loaded clears any switch that
				// is still waiting.
				if (!filename.equals(loadedFileName)) {
					pendingFileName = filename;
					saveCache(loadedFileName);
				} else {
					pendingFileName = ""; // Clear
				}

			}

		}

	}

	/**
	 * Only an entry in the DOWNLOADING state sends a CANCEL action to FileDownloader. The
	 * CANCELLED broadcast that comes back is turned into a status change by
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String fromUri) {

		if (null == cache || null == fromUri || 0 >= fromUri.length()) {

			return;

		}

		final CacheState state = cache.getStatus(fromUri);

		if (state == CacheState.QUEUED) {

		} else if (state == CacheState.DOWNLOADING) {

			// The action and an explicit component are both set, so the intent reaches
			// FileDownloader with the CANCEL action.
			final Intent cancel = new Intent("com.lannevik.SENKOM2.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);

			cancel.putExtra("com.lannevik.SENKOM2.extra.FROM_URI", fromUri);

			startService(cancel);

		}

	}

	final void broadcastCancelled(String filename) {

		final Intent intent = new Intent();
		intent.setAction("com.lannevik.SENKOM2.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.lannevik.SENKOM2.extra.FILENAME", filename);

		sendBroadcast(intent);

	}

	final void broadcastSaved(String filename) {

		final Intent intent = new Intent();
		intent.setAction("com.lannevik.SENKOM2.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.lannevik.SENKOM2.extra.FILENAME", filename);

		sendBroadcast(intent);

	}

	final void broadcastFileError(String file) {

		final Intent intent = new Intent();
		intent.setAction("com.lannevik.SENKOM2.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.lannevik.SENKOM2.extra.FILE", file);

		sendBroadcast(intent);

	}

	/**
	 * Returns true when a cached entry was handled: its path is empty, its delete has started in
	 * the background, or its file was already gone. Returns false for a bad URI, a null cache or
	 * an entry that is not cached. When the file is gone, the entry is marked not cached and set
	 * to READY here.
	 */
	public final boolean deleteCachedFile(final String fromUri) {

		if (null == cache || null == fromUri || 0 >= fromUri.length()) {

			return false;

		}

		if (cache.isCached(fromUri)) {

			final String toPath = cache.getFilePath(fromUri);

			if (null == toPath || toPath.length() <= 0) {

				return true;

			} else {

				final File toDelete = new File(toPath);

				if (toDelete.exists()) {

					new FileDeleteTask(new DeleteCallback(this, fromUri, toPath))
							.execute(toPath);

				} else {

					cache.setCached(fromUri, false);
					cache.setStatus(fromUri, CacheState.READY);

				}

				return true;

			}

		}

		return false;

	}

	// Lifecycle:

	@Override
	public IBinder onBind(Intent intent) {

		// A new binder wrapping this service is created for each bind.
		return new ServiceBinder(this);

	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true makes Android call onRebind when clients bind again, rather than onBind.
		return true;
	}

	@Override
	public void onCreate() {

		// A null cache or the AudioCacheMap.EMPTY constant is replaced with a new map before a
		// listener is attached.
		if (null == cache || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		// This listener covers only the current map. When the loader receiver swaps in a loaded
		// map, it attaches its own listener.
		cache.setListener(new ServiceCacheListener(this));

		// Each receiver is created and registered once per instance; the null checks prevent a
		// second registration.
		if (downloaderReceiver == null) {

			final IntentFilter filter = new IntentFilter(
					"com.lannevik.SENKOM2.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.lannevik.SENKOM2.FileDownloader.broadcast.DOWNLOADING");

			filter.addAction("com.lannevik.SENKOM2.FileDownloader.broadcast.CANCELLED");

			filter.addAction("com.lannevik.SENKOM2.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver(this);

			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}

		}

		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.lannevik.SENKOM2.AudioCacheSaver.broadcast.SAVED");

			filter.addAction(
					"com.lannevik.SENKOM2.AudioCacheSaver.broadcast.CANCELLED");

			filter.addAction(
					"com.lannevik.SENKOM2.AudioCacheSaver.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver(this);

			if (saverReceiver != null) {

				registerAppReceiver(saverReceiver, filter);

				// The saving and loading state is reset when the receiver is registered, so a
				// fresh instance starts with no operation in progress.
				saving = false;
				savingFileName = "";

			}

		}

		if (loaderReceiver == null) {

			final IntentFilter filter = new IntentFilter(
					"com.lannevik.SENKOM2.AudioCacheLoader.broadcast.LOADED");

			filter.addAction(
					"com.lannevik.SENKOM2.AudioCacheLoader.broadcast.CANCELLED");

			filter.addAction(
					"com.lannevik.SENKOM2.AudioCacheLoader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver(this);

			if (loaderReceiver != null) {

				registerAppReceiver(loaderReceiver, filter);

				loading = false;
				loadingFileName = "";

			}

		}

	}

	@Override
	public void onDestroy() {

		if (null != downloaderReceiver) {

			unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;

		}

		if (null != saverReceiver) {

			unregisterReceiver(saverReceiver);

			saverReceiver = null;

			saving = false;
			savingFileName = "";

		}

		if (null != loaderReceiver) {

			unregisterReceiver(loaderReceiver);

			loaderReceiver = null;

			loading = false;
			loadingFileName = "";

		}

		// The save is requested after savingFileName has been cleared, so it is not refused as a
		// duplicate. It runs before cache is nulled because saveCache skips a null cache. The
		// saver receiver is already unregistered, so no SAVED event follows this save.
		saveCache(loadedFileName);

		if (null != cache) {

			cache.setListener(null);

		}

		cache = null;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int id) {

		final String action = intent.getAction();

		if (action.equals("com.lannevik.SENKOM2.AudioCache.action.START")) {
			// Nothing to do; starting the service is enough.
		} else if (action.equals("com.lannevik.SENKOM2.AudioCache.action.SAVE_CACHE")) {

			String filename = intent.getStringExtra("com.lannevik.SENKOM2.extra.FILENAME");

			// A missing or empty FILENAME falls back to the default cache file name. LOAD_CACHE
			// below does the same.
			if (null == filename || filename.length() == 0) {
				filename = "com.lannevik.SENKOM2_cache.dat";
			}

			saveCache(filename);
		} else if (action.equals("com.lannevik.SENKOM2.AudioCache.action.LOAD_CACHE")) {

			String filename = intent.getStringExtra("com.lannevik.SENKOM2.extra.FILENAME");

			if (null == filename || filename.length() == 0) {
				filename = "com.lannevik.SENKOM2_cache.dat";
			}

			loadCache(filename);
		} else if (action.equals("com.lannevik.SENKOM2.AudioCache.action.DOWNLOAD")) {

			final String uri = intent.getStringExtra("com.lannevik.SENKOM2.extra.FROM_URI");

			final boolean overwrite = intent.getBooleanExtra("com.lannevik.SENKOM2.extra.OVERWRITE", false);

			final boolean autoplay = intent.getBooleanExtra("com.lannevik.SENKOM2.extra.AUTOPLAY", false);

			startDownload(uri, overwrite, autoplay);
		} else if (action.equals("com.lannevik.SENKOM2.AudioCache.action.DELETE")) {

			final String uri = intent.getStringExtra("com.lannevik.SENKOM2.extra.FROM_URI");

			deleteCachedFile(uri);

		}

		// START_NOT_STICKY means Android does not restart the service after killing it unless
		// there are intents still to deliver.
		return START_NOT_STICKY;

	}
}
