package com.lannevik.SENKOM2;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * audio is set by no constructor and must be assigned before execute, since doInBackground reads
 * it at once.
 */
final class Audio48542CacheTask extends AsyncTask {
    Audio48542 audio;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean flgStat = false;
        if (this.audio.playlist != null && this.audio.cacheService != null) {
            boolean flgWiFi = NetworkUtils.isWifi();
            boolean prefetch = NetworkUtils.isPrefetchEnabled();
            if (this.audio.audioService != null) {
                boolean samePlaylist = this.audio.playlist.isSame(this.audio.audioService.getPlaylist());
                // When the service holds another playlist, a placeholder item stands in as
                // current.
                AudioItem currentItem = samePlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.audio.playlist.size();

                // isCancelled is checked per item, so a cancel stops the walk between items.
                for (int i = 0; i < count && !this.isCancelled(); ++i) {
                    AudioItem item = this.audio.playlist.get(i);
                    if (item != null) {
                        String id = item.getId();
                        boolean isCurrent = item.isSame(currentItem);
                        if (this.audio.cacheService.contains(id)) {
                            CacheItem cacheItem = this.audio.cacheService.getItem(id);
                            // A cached flag survives only on WiFi when access$3400 holds for the
                            // id.
                            if (cacheItem.isCached() && !(flgWiFi && Audio48542.access$3400(this.audio, id))) {
                                this.audio.cacheService.setCached(id, false);
                                flgStat = true;
                            }

                            CacheState state = cacheItem.getState();
                            if (prefetch && state == CacheState.QUEUED) {
                                if (item.isRemote() && !item.getDownload().isComplete()) {
                                    this.audio.cacheService.startDownload(item.getId(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                if (!samePlaylist || !isCurrent) {
                                    this.audio.cacheService.setStatus(id, CacheState.STOPPED);
                                    flgStat = true;
                                }
                            }
                        }

                        // The current item's state is copied from the service; neither playing nor
                        // paused leaves it alone.
                        if (samePlaylist && isCurrent) {
                            if (this.audio.audioService.isPlaying()) {
                                boolean streaming = this.audio.audioService.isStreaming();
                                if (streaming) {
                                    this.audio.cacheService.setStatus(id, CacheState.STREAMING);
                                    flgStat = true;
                                } else {
                                    this.audio.cacheService.setStatus(id, CacheState.PLAYING);
                                    flgStat = true;
                                }
                            } else if (this.audio.audioService.isPaused()) {
                                this.audio.cacheService.setStatus(id, CacheState.PAUSED);
                                flgStat = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only cached flags are reconciled.
                int count = this.audio.playlist.size();

                for (int i = 0; i < count && !this.isCancelled(); ++i) {
                    AudioItem item = this.audio.playlist.get(i);
                    if (item != null) {
                        String id = item.getId();
                        if (this.audio.cacheService.contains(id)) {
                            CacheItem cacheItem = this.audio.cacheService.getItem(id);
                            if (cacheItem.isCached() && !(flgWiFi && Audio48542.access$3400(this.audio, id))) {
                                this.audio.cacheService.setCached(id, false);
                                flgStat = true;
                            }
                        }
                    }
                }
            }
        } else {
            if (this.audio.playlist != null) {
                AudioCacheService cacheService = this.audio.cacheService;
            }
        }

        return flgStat;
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
