/*
 * Reconciles the cache service's records for each playlist item with network status and the
 * playback service off the UI thread, then refreshes the list if anything changed. doInBackground
 * walks the playlist, clearing cached flags, starting queued downloads on Wi-Fi and rewriting
 * playing states, and returns whether any record changed. onPostExecute, on the UI thread, uses
 * that result to decide on notifyDataSetChanged. It reads player.playlist, audioCacheService and
 * audioService directly, so those fields are shared with the activity.
 */
package com.lannevik.SENKOM2;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask {
    @Override
    protected final Object doInBackground(Object[] params) {
        // Set in every branch below; true once any setCached or setStatus call has been made,
        // while starting a download leaves it alone.
        boolean changed;
        if (player.playlist != null && player.audioCacheService != null) {
            // Network status is read once before the loop, so all items are judged by one
            // snapshot; offline, connected is false and every cached flag found is cleared.
            boolean connected = NetworkUtils.isAvailable();
            boolean wifiConnected = NetworkUtils.isWifiConnected();
            if (player.audioService != null) {
                boolean isCurrentPlaylist = player.playlist.isSamePlaylist(player.audioService.getPlaylist());
                // currentItem stays null when the service plays another playlist, so none of our
                // items is treated as current.
                AudioItem currentItem = isCurrentPlaylist ? player.audioService.getCurrentItem() : null;
                int count = player.playlist.size();
                changed = false;
                // isCancelled is checked on each pass, so a cancel skips the remaining items.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = player.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        boolean isCurrentItem = AudioItem.isSameItem(item, currentItem);
                        if (player.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = player.audioCacheService.getCacheItem(url);
                            // A cached entry loses its cached flag unless the device is online and
                            // isCachedFile accepts its url.
                            if (cacheItem.isCached() && !(connected && player.isCachedFile(url))) {
                                player.audioCacheService.setCached(url, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // Queued items start downloading only on Wi-Fi, and only if cacheable
                            // and not an asset; without Wi-Fi a queued item stays queued.
                            if (wifiConnected && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.isAsset()) {
                                    player.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                player.audioCacheService.setStatus(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Reflect the service's playback state on the current track
                        if (isCurrentPlaylist && isCurrentItem) {
                            // This runs even when the url has no cache record, and sets changed on
                            // every pass while playing or paused, so the list redraws each run; a
                            // stopped service leaves the status as it is.
                            if (player.audioService.isPlaying()) {
                                if (player.audioService.isStreaming()) {
                                    player.audioCacheService.setStatus(url, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    player.audioCacheService.setStatus(url, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (player.audioService.isPaused()) {
                                player.audioCacheService.setStatus(url, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the playback service only the cached-flag check runs; statuses and
                // downloads are not touched.
                int count = player.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = player.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        if (player.audioCacheService.hasItem(url) && player.audioCacheService.getCacheItem(url).isCached() && !(connected && player.isCachedFile(url))) {
                            player.audioCacheService.setCached(url, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // Only a run that changed something and was not cancelled redraws the list with the new
        // states.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    CacheRefreshTask2(Audio51674 audio) {
        player = audio;
    }

    Audio51674 player;
}
