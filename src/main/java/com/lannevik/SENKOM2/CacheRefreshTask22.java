package com.lannevik.SENKOM2;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Refreshes cached and playback states of the playlist entries off the UI thread. Redraws the list
 * only when something changed.
 */
final class CacheRefreshTask22 extends AsyncTask {
    Audio47040 audio;

    // Syncs the cache states of the playlist items with the playback service; returns whether anything changed.
    @Override
    protected final Object doInBackground(Object[] params) {
        int changed;
        // Without a playlist or a cache service, nothing is examined and the result is false.
        if(this.audio.playlist != null && this.audio.audioCacheService != null) {
            boolean wifi = NetworkUtils.isWifiConnected();
            boolean mobileAllowed = NetworkUtils.isAvailable();
            if(this.audio.audioService != null) {
                // When the service's playlist is not part of this one, entries are compared with
                // no item (null). The current-item updates below then never run.
                boolean isMediaStorePlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                AudioItem audioItem = isMediaStorePlaylist ? this.audio.audioService.getCurrentItem() : null;
                int size = this.audio.playlist.size();
                changed = 0;
                int i = 0;
                // Cancellation is checked before each entry, so cancel(true) ends the scan early.
                // An empty playlist returns false.
                while(i < size && !this.isCancelled()) {
                    AudioItem audioItem2 = this.audio.playlist.getItem(i);
                    if(audioItem2 != null) {
                        String itemId = audioItem2.getUri();
                        boolean isSameAs = AudioItem.isSameItem(audioItem2, audioItem);
                        if(this.audio.audioCacheService.hasItem(itemId)) {
                            CacheItem cacheItem = this.audio.audioCacheService.getCacheItem(itemId);
                            // A cached flag survives only on Wi-Fi when isCached returns true
                            // for the id; otherwise it is cleared.
                            if(cacheItem.isCached() && !(wifi && Audio47040.isCached(this.audio, itemId))) {
                                this.audio.audioCacheService.setCached(itemId, false);
                                changed = 1;
                            }

                            CacheState cs = cacheItem.getState();
                            // With mobile data allowed, queued remote cacheable items start
                            // downloading, which alone does not mark a change. Otherwise playing
                            // or streaming entries other than the current one drop to STOPPED.
                            if(mobileAllowed && cs == CacheState.QUEUED) {
                                if(audioItem2.isCacheable() && !audioItem2.isAsset()) {
                                    this.audio.audioCacheService.startDownload(audioItem2.getUri(), false, false);
                                }
                            }
                            else if((cs == CacheState.PLAYING || cs == CacheState.STREAMING) && !(isMediaStorePlaylist && isSameAs)) {
                                this.audio.audioCacheService.setStatus(itemId, CacheState.STOPPED);
                                changed = 1;
                            }
                        }

                        // Runs after the reset above, so the current item ends up STREAMING,
                        // PLAYING or PAUSED. If the service is in none of these, its state stays
                        // as it was.
                        if(isMediaStorePlaylist && isSameAs) {
                            if(this.audio.audioService.isPlaying()) {
                                if(this.audio.audioService.isStreaming()) {
                                    this.audio.audioCacheService.setStatus(itemId, CacheState.STREAMING);
                                    changed = 1;
                                }
                                else {
                                    this.audio.audioCacheService.setStatus(itemId, CacheState.PLAYING);
                                    changed = 1;
                                }
                            }
                            else {
                                if(this.audio.audioService.isPaused()) {
                                    this.audio.audioCacheService.setStatus(itemId, CacheState.PAUSED);
                                    changed = 1;
                                }
                            }
                        }
                    }

                    ++i;
                }
            }
            else {
                int size = this.audio.playlist.size();
                changed = 0;
                int i = 0;
                while(i < size && !this.isCancelled()) {
                    AudioItem audioItem = this.audio.playlist.getItem(i);
                    if(audioItem != null) {
                        String itemId = audioItem.getUri();
                        if(this.audio.audioCacheService.hasItem(itemId)) {
                            CacheItem cacheItem = this.audio.audioCacheService.getCacheItem(itemId);
                            if(cacheItem.isCached() && !(wifi && Audio47040.isCached(this.audio, itemId))) {
                                this.audio.audioCacheService.setCached(itemId, false);
                                changed = 1;
                            }
                        }
                    }

                    ++i;
                }
            }
        }
        else {
            if(this.audio.playlist != null) {
                AudioCacheService service = this.audio.audioCacheService;
            }
            changed = 0;
        }

        return new Boolean(changed != 0);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // A cancelled task and an unchanged scan both skip the redraw. A missing adapter is
        // tolerated.
        if(!this.isCancelled()) {
            if(((Boolean)result).booleanValue()) {
                BaseAdapter bs = (BaseAdapter)this.audio.getListAdapter();
                if(bs != null) {
                    bs.notifyDataSetChanged();
                }
            }
        }
    }
}
