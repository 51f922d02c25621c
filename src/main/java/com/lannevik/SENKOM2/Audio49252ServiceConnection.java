package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio49252ServiceConnection implements ServiceConnection {
    final Audio49252 audio;

    Audio49252ServiceConnection(Audio49252 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Holds only for a ServiceBinder; any other binder throws ClassCastException.
        this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceBound = true;
        this.audio.refreshControls();
        Audio49252.access$4000();
        if (this.audio.audioService.getState() == PlaybackState.Paused) {
            Audio49252.access$6800(this.audio);
        }

        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist servicePlaylist = this.audio.audioService.getPlaylist();
            // An empty or missing service playlist takes this screen's playlist; otherwise a
            // differing service playlist replaces the local one and the adapter's.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.resetQueue();
                this.audio.audioService.setPlayMode(Audio49252.access$4800());
            } else if (this.audio.playlist.differsFrom(servicePlaylist)) {
                this.audio.playlist = servicePlaylist;
                this.audio.audioService.resetQueue();
                this.audio.audioService.setPlayMode(Audio49252.access$4800());
                Audio49252.access$4800();
                PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            Audio49252.access$4800();
            // access$7600 and access$7700 run only when restoreOnConnect is set, and only after
            // the playlist is settled.
            if (this.audio.restoreOnConnect) {
                Audio49252.access$7600(this.audio);
                Audio49252.access$7700(this.audio);
            }
        }

        Audio49252.access$7100(this.audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.serviceBound = false;
    }
}
