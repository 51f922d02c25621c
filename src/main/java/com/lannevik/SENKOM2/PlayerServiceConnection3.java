/*
 * Connects the shared Audio47040 to the playback service and brings the screen into line with it.
 * On connect it stores the service, refreshes the seek bar and starts the time blink if playback
 * is paused. It then reconciles playlists: a non-empty service playlist that matches is adopted by
 * the activity, and a null or empty one is replaced by the activity's playlist. In both of these
 * cases the service refreshes its playlist and auto-resume is turned off; a non-empty service
 * playlist that does not match is left untouched. The indicators are updated last, even when the
 * activity has no playlist.
 */
package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection3 implements ServiceConnection {
    final Audio47040 audio;

    PlayerServiceConnection3(Audio47040 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder. audioService is assigned before updateSeekBar and the state
        // check read it.
        this.audio.audioService = (AudioService)((ServiceBinder)service).getService();
        this.audio.serviceBound = true;
        // updateSeekBar runs once the service is stored, so it can read the position from it.
        this.audio.updateSeekBar();
        if(this.audio.audioService.getState() == PlaybackState.Paused) {
            // A paused service makes the current-time label start blinking straight away.
            Audio47040.startTimeBlink(this.audio);
        }

        if(this.audio.playlist != null && this.audio.audioService != null) {
            Playlist playlist = this.audio.audioService.getPlaylist();
            if(playlist != null && playlist.size() != 0) {
                if(this.audio.playlist.isSamePlaylist(playlist)) {
                    // The activity switches to the service's own Playlist instance, so both hold
                    // the same object from here on.
                    this.audio.playlist = playlist;
                    this.audio.audioService.refreshPlaylist();
                    this.audio.audioService.setAutoResume(false);
                    PlaylistAdapter listAdapter = (PlaylistAdapter)this.audio.getListAdapter();
                    if(listAdapter != null) {
                        // The adapter is pointed at the adopted instance too; otherwise it would
                        // keep showing the old object.
                        listAdapter.setPlaylist(playlist);
                    }
                }
            }
            else {
                // A null or empty service playlist is replaced by the activity's playlist.
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.refreshPlaylist();
                this.audio.audioService.setAutoResume(false);
            }

            // The resume steps run only when needsFirstSync is set.
            if(this.audio.needsFirstSync) {
                Audio47040.playFirstTrack(this.audio);
                Audio47040.clearNeedsFirstSync(this.audio);
            }
        }

        // Runs on every connect, including when the activity has no playlist.
        Audio47040.updateIndicators(this.audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its reference after a disconnect.
        this.audio.serviceBound = false;
    }
}
