package com.lannevik.SENKOM2;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass over the playlist that brings cache entries in line with network permissions and
 * playback state. It returns whether anything changed, so the list is redrawn only then. audio
 * must be set before the task runs.
 */
final class CacheSyncTask46800  extends AsyncTask {
    Audio51674 audio;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean updated;

        // ensure we have a non-null playlist and cache before starting
        if (audio.playlist == null || audio.audioCacheService == null) {
            updated = false;
        }
        else {
            // Permissions are read once, so the whole pass uses the same values.
            boolean isCachingAllowed = NetworkUtils.isAvailable();
            boolean isDownloadingAllowed = NetworkUtils.isWifiConnected();

            if (audio.audioService != null) {
                // The current item comes from the service only when the service plays this very
                // playlist; otherwise null is used.
                boolean isCurrent = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                AudioItem current = isCurrent
                    ? audio.audioService.getCurrentItem()
                    : null;
                // playlist size
                int size = audio.playlist.size();
                updated = false;
                // loop until done or a cancel occurs
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        // get the item id
                        String itemId = item.getUri();
                        boolean isCurrentAudioItem = AudioItem.isSameItem(item, current);
                        if (audio.audioCacheService.hasItem(itemId)) {
                            // retrieve item from cache
                            CacheItem cacheItem =
                                audio.audioCacheService.getCacheItem(itemId);

                            // if caching set as not allowed, or not
                            // preferred, then we set to not cached
                            if (cacheItem.isCached()) {
                                // The cached flag is dropped when caching is disallowed or
                                // isCachedFile returns false for this id.
                                if (!isCachingAllowed ||
                                    !audio.isCachedFile(itemId)) {
                                    audio.audioCacheService.setCached(itemId, false);
                                    updated = true;
                                }
                            }
                            // get current cache state
                            CacheState itemState = cacheItem.getState();
                            // start queued downloads if downloading is allowed
                            if (isDownloadingAllowed &&
                                itemState == CacheState.QUEUED) {
                                // Queued items start downloading only when downloading is allowed,
                                // the item is cacheable and not an asset. The stop
                                // branch below runs only when the outer condition fails.
                                if (item.isCacheable() &&
                                    !item.isAsset()) {
                                    audio.audioCacheService.startDownload(
                                        item.getUri(), false, false);
                                }
                            }
                            // stop items that are no longer the current track
                            else if (((itemState == CacheState.PLAYING) ||
                                (itemState == CacheState.STREAMING)) &&
                                (!isCurrent || !isCurrentAudioItem)) {
                                // PLAYING or STREAMING entries that are not the service's current
                                // track are set to STOPPED.
                                audio.audioCacheService.setStatus(
                                    itemId, CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // if item is the current track, then
                        // set the associated playback state
                        if (isCurrent && isCurrentAudioItem) {
                            // The current track's status follows the service: streaming, playing
                            // or paused. Any other service state leaves it unchanged. This also
                            // runs for items not in the cache.
                            boolean isStreaming = false;
                            // first check playback state
                            if (audio.audioService.isPlaying()) {
                                isStreaming = audio.audioService.isStreaming();
                                if (isStreaming) {
                                    audio.audioCacheService.
                                        setStatus(itemId, CacheState.STREAMING);
                                    updated = true;
                                }
                                else {
                                    audio.audioCacheService.
                                        setStatus(itemId, CacheState.PLAYING);
                                    updated = true;
                                }
                            }
                            // next check paused state
                            else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(itemId, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else {
                // no playback service: only update cached flags
                int size = audio.playlist.size();
                // Without a playback service, only cached flags are checked and no status changes.
                updated = false;
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getUri();
                        if (audio.audioCacheService.hasItem(itemId) &&
                            audio.audioCacheService.getCacheItem(itemId).isCached() &&
                            (!isCachingAllowed ||
                                !audio.isCachedFile(itemId))) {
                            audio.audioCacheService.setCached(itemId, false);
                            updated = true;
                        }
                    }
                }
            }
        }
        // return boolean object back to onPostExecute
        // to determine if data changed and so we should
        // update view...
        return Boolean.valueOf(updated);
    }

    // empty, onPostExecute checks for cancellation
    @Override
    protected final void onCancelled() {

    }

    /**
     * A cancelled task never notifies the adapter, even if it already changed entries.
     */
    @Override
    protected final void onPostExecute(Object result) {
        // view should be updated since in/out cache states changed
        boolean updated = ((Boolean)result).booleanValue();
        if (!isCancelled() && updated) {
            BaseAdapter adapter =
                (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
