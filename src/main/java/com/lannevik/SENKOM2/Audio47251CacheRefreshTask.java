/*
 * Brings each playlist item's cache record in line with the network and the audio service in the
 * background, then redraws the list if anything changed. doInBackground clears cached flags that
 * no longer hold and resets stale playing or streaming marks. It starts downloads for queued items
 * while online and copies the service's playing, streaming or paused state onto its current item.
 * The returned boolean tells onPostExecute whether to notify the adapter. The player field has to
 * be set before execute, because doInBackground reads it at once.
 */
package com.lannevik.SENKOM2;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio47251CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
	Audio47332 player;

	@Override
	protected final Boolean doInBackground(Void... params) {
		// result becomes true on any change to a cache record, so the adapter is refreshed only
		// when needed.
		boolean result = false;
		if (player.playlist != null && player.audioCacheService != null) {
			// Both network checks are read once, so every item in this pass is judged against the
			// same snapshot.
			boolean wifi = NetworkUtils.isWifiConnected();
			boolean network = NetworkUtils.isAvailable();
			if (player.audioService != null) {
				// When the service holds another playlist, currentItem becomes null and no
				// row counts as current.
				boolean sameAsServicePlaylist = player.playlist.isSamePlaylist(player.audioService.getPlaylist());
				AudioItem currentItem = sameAsServicePlaylist ? player.audioService.getCurrentItem() : null;
				int count = player.playlist.size();
				for (int i = 0; i < count; i++) {
					// The cancellation check runs for each item, so a cancelled refresh stops
					// partway and keeps the changes it already made.
					if (isCancelled()) break;
					AudioItem listItem = player.playlist.getItem(i);
					if (listItem != null) {
						String audiourl = listItem.getUri();
						boolean isCurrentItem = AudioItem.isSameItem(listItem, currentItem);
						if (player.audioCacheService.hasItem(audiourl)) {
							CacheItem cacheItem = player.audioCacheService.getCacheItem(audiourl);
							// A cached flag is cleared when off Wi-Fi, or when on Wi-Fi but the
							// player's own isCached check fails for that URL.
							if (cacheItem.isCached() &&
								(!wifi || !player.isCached(audiourl))) {
								player.audioCacheService.setCached(audiourl, false);
								result = true;
							}
							CacheState cacheState = cacheItem.getState();
							// Without network, or for any state but QUEUED, only a stale playback
							// mark is checked; an online QUEUED item instead starts downloading if
							// it is cacheable and not yet cached.
							if (!network || cacheState != CacheState.QUEUED) {
								// A PLAYING or STREAMING mark on any row but the service's current
								// item is reset to STOPPED.
								if ((cacheState == CacheState.PLAYING ||
									 cacheState == CacheState.STREAMING)
									&& (!sameAsServicePlaylist || !isCurrentItem)) {
									player.audioCacheService.setStatus(audiourl, CacheState.STOPPED);
									result = true;
								}
							} else if (listItem.isCacheable() && !player.audioCacheService.isCached(audiourl))
								player.audioCacheService.startDownload(listItem.getUri(), false, false);
						}
						// This runs whether or not the URL has a cache record; streaming wins over
						// playing, and a stopped service leaves the state as it is.
						if (sameAsServicePlaylist && isCurrentItem) {
							if (player.audioService.isPlaying()) {
								if (player.audioService.isStreaming()) {
									player.audioCacheService.setStatus(audiourl, CacheState.STREAMING);
									result = true;
								} else {
									player.audioCacheService.setStatus(audiourl, CacheState.PLAYING);
									result = true;
								}
							} else if (player.audioService.isPaused()) {
								player.audioCacheService.setStatus(audiourl, CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
			} else {
				// With no audio service, only stale cached flags are cleared; playback marks and
				// downloads are left alone.
				int count = player.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) break;
					AudioItem listItem = player.playlist.getItem(i);
					if (listItem != null) {
						String audiourl = listItem.getUri();
						if (player.audioCacheService.hasItem(audiourl)) {
							CacheItem cacheItem = player.audioCacheService.getCacheItem(audiourl);
							if (cacheItem.isCached() &&
								(!wifi || !player.isCached(audiourl))) {
								player.audioCacheService.setCached(audiourl, false);
								result = true;
							}
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	protected final void onPostExecute(Boolean result) {
		// A cancelled task, or one that changed nothing, skips the list redraw.
		if (!isCancelled() && result) {
			BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected final void onCancelled() {
	}
}
