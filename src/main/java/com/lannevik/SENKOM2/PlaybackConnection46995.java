package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// playback service connection
final class PlaybackConnection46995 implements ServiceConnection {
    final Audio51674 audio;

    PlaybackConnection46995(Audio51674 audio) {
        this.audio = audio;
    }

    /**
     * Runs when the playback service binds. It stores the service, marks it bound, then reconciles
     * playlists so the activity and the service share one list.
     */
    @Override
    public final void onServiceConnected(
        ComponentName className, IBinder service
    ) {
        // get playback service
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();


        // A service that is already paused when the bind completes starts the time blink here.
        if (audio.audioService.getState() == PlaybackState.Paused) {
            audio.startTimeBlink();
        }

        if (audio.playlist != null && audio.audioService != null) {
            // check the current playlist on service and if it's
            // empty, then set to use our current playlist
            Playlist servicePlaylist = audio.audioService.getPlaylist();

            // A null or empty service playlist counts as empty, so ours is handed to the service.
            // A non-empty one is adopted only when it is our playlist; otherwise neither side
            // changes.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // player has a non-empty playlist
                if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                    // contents of current playlist and playbackservice same
                    // overwrite current playlist with playbackservice one
                    audio.playlist = servicePlaylist;

                    // After adopting, this activity and the service hold the same Playlist object.
                    audio.audioService.refreshPlaylist();

                    audio.audioService.setAutoResume(Audio51674.autoResumeOnConnect);

                    // and overwrite view adapter as well
                    PlaylistAdapter adapter = (PlaylistAdapter) audio
                        .getListAdapter();
                    // The adapter may not be set yet. When present, it is pointed at the shared
                    // list too.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // player has an empty playlist
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refreshPlaylist();
                audio.audioService.setAutoResume(Audio51674.autoResumeOnConnect);
            }


            // The playlist view is updated only when selectionPending is set.
            if (audio.selectionPending) {
                audio.updatePlaylistView(audio.getListView());
            }
        }

        // This runs on every connect, even without a playlist.
        audio.updateIndicators();
    }

    /**
     * This only clears the bound flag; audioService keeps its last reference.
     */
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        audio.serviceBound = false;
    }
}
