package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection3 implements ServiceConnection {
    final PlayerActivity2 audio;

    PlayerServiceConnection3(PlayerActivity2 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder. audioService is assigned before bindUi and the state
        // check read it.
        this.audio.audioService = (AudioService)((ServiceBinder)service).getService();
        this.audio.audioServiceBound = true;
        this.audio.bindUi();
        PlayerActivity2.access$4000();
        if(this.audio.audioService.getState() == PlaybackState.Paused) {
            PlayerActivity2.access$6800(this.audio);
        }

        if(this.audio.playlist != null && this.audio.audioService != null) {
            Playlist playlist = this.audio.audioService.getPlaylist();
            // A non-empty service playlist is adopted only when it is the same playlist, and an
            // empty or missing one receives ours. A different non-empty one is left alone.
            if(playlist != null && playlist.size() != 0) {
                if(this.audio.playlist.isSamePlaylist(playlist)) {
                    this.audio.playlist = playlist;
                    this.audio.audioService.reload();
                    this.audio.audioService.setPlayOrder(PlayerActivity2.access$4800());
                    PlayerActivity2.access$4800();
                    PlaylistAdapter listAdapter = (PlaylistAdapter)this.audio.getListAdapter();
                    if(listAdapter != null) {
                        listAdapter.setPlaylist(playlist);
                    }
                }
            }
            else {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.reload();
                this.audio.audioService.setPlayOrder(PlayerActivity2.access$4800());
            }

            PlayerActivity2.access$4800();
            // The resume steps run only when resumeOnConnect is set.
            if(this.audio.resumeOnConnect) {
                PlayerActivity2.access$7600(this.audio);
                PlayerActivity2.access$7700(this.audio);
            }
        }

        // Runs on every connect, whatever happened with the playlist.
        PlayerActivity2.access$7100(this.audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared; audioService keeps its last reference.
        this.audio.audioServiceBound = false;
    }
}
