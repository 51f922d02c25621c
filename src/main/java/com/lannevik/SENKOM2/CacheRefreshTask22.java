/*
 * Background task that walks the playlist of the shared Audio47040 and brings each item's entry in
 * the cache service into line with the network state and with what the playback service is doing.
 * The audio field must be set before execute, because doInBackground reads playlist,
 * audioCacheService and audioService from it. If the playlist or the cache service is null, the
 * task returns false and touches nothing. Cancellation is checked before each item. On the UI
 * thread the list adapter is refreshed only when some entry was changed and the task was not
 * cancelled.
 */
package com.lannevik.SENKOM2;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask22 extends AsyncTask {
    /**
     * Activity whose fields this task reads and writes; it is assigned from outside, not through a
     * constructor.
     */
    Audio47040 audio;

    // Syncs the cache states of the playlist items with the playback service; returns whether anything changed.
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        if(this.audio.playlist != null && this.audio.audioCacheService != null) {
            // The Wi-Fi state decides whether a cached flag may be kept.
            boolean wifi = NetworkUtils.isWifiConnected();
            // The isAvailable result decides whether queued entries get a download started.
            boolean mobileAllowed = NetworkUtils.isAvailable();
            // Without a playback service only the cached-flag check runs (else branch); status
            // changes need the service.
            if(this.audio.audioService != null) {
                // When the service's playlist is not part of this one, entries are compared with
                // no item (null). The current-item updates below then never run.
                boolean sameAsServicePlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                AudioItem currentItem = sameAsServicePlaylist ? this.audio.audioService.getCurrentItem() : null;
                int size = this.audio.playlist.size();
                changed = false;
                int i = 0;
                // Stopping early on cancel keeps whatever changed value has been collected so far.
                while(i < size && !this.isCancelled()) {
                    AudioItem item = this.audio.playlist.getItem(i);
                    if(item != null) {
                        String itemId = item.getUri();
                        boolean isCurrentItem = AudioItem.isSameItem(item, currentItem);
                        if(this.audio.audioCacheService.hasItem(itemId)) {
                            CacheItem cacheItem = this.audio.audioCacheService.getCacheItem(itemId);
                            // A cached flag survives only on Wi-Fi when isCached returns true
                            // for the id; otherwise it is cleared.
                            if(cacheItem.isCached() && !(wifi && Audio47040.isCached(this.audio, itemId))) {
                                this.audio.audioCacheService.setCached(itemId, false);
                                changed = true;
                            }

                            CacheState state = cacheItem.getState();
                            // A queued entry starts downloading only if the item is cacheable and
                            // not an asset. Starting a download does not set changed, so it alone
                            // never refreshes the list.
                            if(mobileAllowed && state == CacheState.QUEUED) {
                                if(item.isCacheable() && !item.isAsset()) {
                                    this.audio.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            }
                            else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && !(sameAsServicePlaylist && isCurrentItem)) {
                                // A PLAYING or STREAMING status left on an item that is not the
                                // service's current one is reset to STOPPED; for example, an item
                                // still marked PLAYING after the service moved to another item.
                                this.audio.audioCacheService.setStatus(itemId, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // For the service's current item the status is overwritten from the
                        // service: STREAMING or PLAYING while playing, PAUSED when paused, and
                        // left as is otherwise. This runs even when the item has no cache entry,
                        // and each write sets changed, even if the status was already the same.
                        if(sameAsServicePlaylist && isCurrentItem) {
                            if(this.audio.audioService.isPlaying()) {
                                if(this.audio.audioService.isStreaming()) {
                                    this.audio.audioCacheService.setStatus(itemId, CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    this.audio.audioCacheService.setStatus(itemId, CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else {
                                if(this.audio.audioService.isPaused()) {
                                    this.audio.audioCacheService.setStatus(itemId, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                    ++i;
                }
            }
            else {
                // Without a service, play statuses and queued downloads are left alone; only stale
                // cached flags are cleared.
                int size = this.audio.playlist.size();
                changed = false;
                int i = 0;
                while(i < size && !this.isCancelled()) {
                    AudioItem audioItem = this.audio.playlist.getItem(i);
                    if(audioItem != null) {
                        String itemId = audioItem.getUri();
                        if(this.audio.audioCacheService.hasItem(itemId)) {
                            CacheItem cacheItem = this.audio.audioCacheService.getCacheItem(itemId);
                            if(cacheItem.isCached() && !(wifi && Audio47040.isCached(this.audio, itemId))) {
                                this.audio.audioCacheService.setCached(itemId, false);
                                changed = true;
                            }
                        }
                    }

                    ++i;
                }
            }
        }
        else {
            changed = false;
        }

        // The boxed flag is what onPostExecute casts back to Boolean.
        return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        if(!this.isCancelled()) {
            if(((Boolean)result).booleanValue()) {
                // The adapter is cast to BaseAdapter so notifyDataSetChanged can redraw the rows
                // with their new statuses.
                BaseAdapter adapter = (BaseAdapter)this.audio.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
