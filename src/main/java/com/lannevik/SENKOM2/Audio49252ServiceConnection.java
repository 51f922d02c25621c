/*
 * Links the owner to the audio service once it is bound. It stores the service, sets
 * serviceConnected, refreshes the seek bar, matches up the playlists and updates the shuffle and
 * repeat indicators. On disconnect only serviceConnected is cleared, and the audioService
 * reference stays set.
 */
package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio49252ServiceConnection implements ServiceConnection {
    final Audio48540 audio;

    Audio49252ServiceConnection(Audio48540 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceConnected = true;
        this.audio.refreshSeekBar();
        // Only the Paused state starts timeBlinker here; every other state leaves it as it is.
        if (this.audio.audioService.getState() == PlaybackState.Paused) {
            this.audio.timeBlinker.start();
        }

        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist servicePlaylist = this.audio.audioService.getPlaylist();
            // An empty or missing service playlist takes this screen's playlist; otherwise the
            // same playlist from the service replaces the local one and the adapter's.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                // Example: a service whose playlist has size 0 is given this screen's playlist,
                // and the local playlist object is kept.
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.refreshPlaylist();
            } else if (this.audio.playlist.isSamePlaylist(servicePlaylist)) {
                this.audio.playlist = servicePlaylist;
                this.audio.audioService.refreshPlaylist();
                PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

        }

        // The indicators are updated on every connect, after any playlist swap, even when the
        // owner has no playlist.
        this.audio.updateShuffleIndicator(this.audio.getPlaylistMode());
        this.audio.updateRepeatIndicator(this.audio.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.serviceConnected = false;
    }
}
