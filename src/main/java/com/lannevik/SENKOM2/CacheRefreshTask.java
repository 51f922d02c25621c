/*
 * Runs a background pass over the screen's playlist that brings cache entries in line with the
 * current state. It clears cached flags that no longer hold and starts queued downloads on Wi-Fi.
 * When the player service is bound, it also moves stale playing or streaming entries to STOPPED
 * and marks the current item as streaming, playing or paused. doInBackground returns whether any
 * entry changed, and onPostExecute then refreshes the list adapter on the UI thread. The audio
 * field must be set before execute, because both methods read it without a null check.
 * Cancellation is checked once per item, so a cancelled run stops partway, and entries it already
 * reached keep their changes.
 */
package com.lannevik.SENKOM2;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Refresh keše - zjištění, které položky lze uvolnit.
 */
final class CacheRefreshTask extends AsyncTask<Object, Object, Object>
{
    /**
     * The owning screen, which supplies the playlist, both services, isCachedFile and the list
     * adapter.
     */
    Audio51674 audio;

    @Override
    protected final Object doInBackground(final Object[] params)
    {
        // Any status or cached-flag write sets this to true. One change is enough to trigger a
        // redraw.
        boolean listChanged = false;

        // Without a playlist or a bound cache service there is nothing to check, and the result
        // stays false.
        if(audio.playlist != null && audio.audioCacheService != null)
        {
            // Network and Wi-Fi flags are read once per run, not per item.
            boolean hasNetwork = NetworkUtils.isAvailable();
            boolean wifiConnected = NetworkUtils.isWifiConnected();

            if(audio.audioService != null) // služba je připojena
            {
                // Only the service's own playlist has a current item. Otherwise null
                // is used, and isCurrent is then ignored because every later check also requires
                // isCurrentPlaylist.
                boolean isCurrentPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());

                AudioItem currentItem = isCurrentPlaylist
                    ? audio.audioService.getCurrentItem()
                    : null;

                int playlistSize = audio.playlist.size();
                // The size is read once before the loop, and null entries are skipped.
                for(int index = 0; index < playlistSize && !isCancelled(); ++index)
                {
                    AudioItem audioItem = audio.playlist.getItem(index);

                    if(audioItem != null)
                    {
                        String audioId = audioItem.getUri();

                        boolean isCurrent = AudioItem.isSameItem(audioItem, currentItem);

                        // Entries the cache service does not know skip these checks but can still
                        // reach the current-item branch below.
                        if(audio.audioCacheService.hasItem(audioId))
                        {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(audioId);
                            // A cached flag is kept only while the network is up and
                            // isCachedFile agrees. Without network, every cached flag is
                            // cleared.
                            if(cacheItem.isCached()
                                && !(hasNetwork && audio.isCachedFile(audioId))
                            )
                            {
                                audio.audioCacheService.setCached(audioId, false);
                                listChanged = true;
                            }

                            CacheState state = cacheItem.getState();
                            // Queued items start caching only on Wi-Fi and when the item
                            // is cacheable and not local.
                            if(wifiConnected && state == CacheState.QUEUED)
                            {
                                if(audioItem.isCacheable()
                                    && !audioItem.isAsset()
                                )
                                {
                                    // Queued entries that fail the cacheable or asset test stay
                                    // QUEUED until a later run.
                                    audio.audioCacheService.startDownload(audioItem.getUri(), false, false);
                                }
                            }
                            else if((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                && (!isCurrentPlaylist || !isCurrent)
                            )
                            {
                                // An entry left in PLAYING or STREAMING that is not the service's
                                // current item is reset, for example the previous track after the
                                // service moved on.
                                audio.audioCacheService.setStatus(audioId, CacheState.STOPPED);
                                listChanged = true;
                            }
                        }

                        // The current item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state leaves the
                        // stored status as it was. listChanged is set on every write, even when
                        // the value is unchanged.
                        if(isCurrentPlaylist && isCurrent)
                        {
                            if(audio.audioService.isPlaying())
                            {
                                if(audio.audioService.isStreaming())
                                {
                                    audio.audioCacheService.setStatus(audioId, CacheState.STREAMING);
                                    listChanged = true;
                                }
                                else
                                {
                                    audio.audioCacheService.setStatus(audioId, CacheState.PLAYING);
                                    listChanged = true;
                                }
                            }
                            else if(audio.audioService.isPaused())
                            {
                                audio.audioCacheService.setStatus(audioId, CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }//for
            }
            else // nepřipojená služba - zjistím jenom CacheItem
            {
                // Without the player service no item can be current, so only cached flags are
                // checked, and statuses and downloads are left alone.
                int playlistSize = audio.playlist.size();
                for(int index = 0; index < playlistSize && !isCancelled(); ++index)
                {
                    AudioItem audioItem = audio.playlist.getItem(index);
                    if(audioItem != null)
                    {
                        String audioId = audioItem.getUri();

                        if(audio.audioCacheService.hasItem(audioId))
                        {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(audioId);

                            if(cacheItem.isCached()
                                && !(hasNetwork && audio.isCachedFile(audioId))
                            )
                            {
                                audio.audioCacheService.setCached(audioId, false);
                                listChanged = true;
                            }
                        }
                    }
                }//for
            }
        }

        // Boxed so it fits the Object result type, and unboxed again in onPostExecute.
        return Boolean.valueOf(listChanged);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // The cast holds because doInBackground always returns a Boolean.
        Boolean listChanged = (Boolean) result;
        if(!isCancelled() && listChanged)
        {
            // Cast to BaseAdapter to reach notifyDataSetChanged. A missing adapter is skipped.
            BaseAdapter listAdpt = (BaseAdapter)audio.getListAdapter();
            if(listAdpt != null)
            {
                listAdpt.notifyDataSetChanged();
            }
        }
    }

    /**
     * Nothing is undone on cancel: entries changed before cancellation keep their new state, and
     * the list is not redrawn.
     */
    @Override
    protected final void onCancelled()
    {
    }
}
