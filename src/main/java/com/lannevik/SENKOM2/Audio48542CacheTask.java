/*
 * Brings the cache service's per-item flags and states in line with the owner's playlist and
 * current playback, working on a background thread. doInBackground walks each playlist item the
 * cache knows about. For each one it clears cached flags that WiFi doesn't back, starts queued
 * prefetch downloads, stops stale playing entries and marks the current item. onPostExecute runs
 * on the UI thread and calls notifyDataSetChanged only when the pass reported a change. The audio
 * field has no constructor and must be set before execute, because doInBackground dereferences it
 * directly.
 */
package com.lannevik.SENKOM2;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio48542CacheTask extends AsyncTask {
    /**
     * Owner whose playlist, cacheService and audioService are read from the background thread
     * without any locking.
     */
    Audio48540 audio;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        // Without a playlist or a cache service, nothing is reconciled and false is returned.
        if (this.audio.playlist != null && this.audio.cacheService != null) {
            // Both network checks are made once, before the loop, so a network change during the
            // pass is only seen by a later run.
            boolean wifi = NetworkUtils.isWifiConnected();
            boolean prefetch = NetworkUtils.isAvailable();
            if (this.audio.audioService != null) {
                boolean samePlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                // When the service holds another playlist, no item stands in as current.
                AudioItem currentItem = samePlaylist ? this.audio.audioService.getCurrentItem() : null;
                int count = this.audio.playlist.size();

                // The cancel check ends the pass early, and changes already made stay in the cache
                // service.
                for (int i = 0; i < count && !this.isCancelled(); ++i) {
                    AudioItem item = this.audio.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getUri();
                        boolean isCurrent = AudioItem.isSameItem(item, currentItem);
                        if (this.audio.cacheService.hasItem(id)) {
                            CacheItem cacheItem = this.audio.cacheService.getCacheItem(id);
                            // A cached flag survives only on WiFi when isCached holds for the
                            // id.
                            if (cacheItem.isCached() && !(wifi && this.audio.isCached(id))) {
                                this.audio.cacheService.setCached(id, false);
                                changed = true;
                            }

                            CacheState state = cacheItem.getState();
                            // A QUEUED item is downloaded only when a network is available, the
                            // item is cacheable and it is not yet cached. When prefetch is false,
                            // QUEUED falls to the else-if, matches neither state there and is left
                            // alone.
                            if (prefetch && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !this.audio.cacheService.isCached(id)) {
                                    this.audio.cacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // Any other item still marked playing or streaming is reset to
                                // STOPPED. When the service holds a different playlist, this
                                // applies to every such item.
                                if (!samePlaylist || !isCurrent) {
                                    this.audio.cacheService.setStatus(id, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Each status set here counts as a change, even when the cache already
                        // holds that status, so the list refreshes on every run while the current
                        // item plays or is paused.
                        if (samePlaylist && isCurrent) {
                            if (this.audio.audioService.isPlaying()) {
                                boolean streaming = this.audio.audioService.isStreaming();
                                if (streaming) {
                                    this.audio.cacheService.setStatus(id, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.audio.cacheService.setStatus(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.audio.audioService.isPaused()) {
                                this.audio.cacheService.setStatus(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service, only stale cached flags are cleared and states are left
                // untouched.
                int count = this.audio.playlist.size();

                for (int i = 0; i < count && !this.isCancelled(); ++i) {
                    AudioItem item = this.audio.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getUri();
                        if (this.audio.cacheService.hasItem(id)) {
                            CacheItem cacheItem = this.audio.cacheService.getCacheItem(id);
                            if (cacheItem.isCached() && !(wifi && this.audio.isCached(id))) {
                                this.audio.cacheService.setCached(id, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }

        return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        if (!this.isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) this.audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }
}
