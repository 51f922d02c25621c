package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// playback service connection
final class PlaybackConnection46995 implements ServiceConnection {
    final Audio46995 audio;

    PlaybackConnection46995(Audio46995 audio) {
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
        audio.playbackService = (AudioService) ((ServiceBinder) service).getService();
        audio.playbackBound = true;
        audio.onPlaybackServiceBound();

        Audio46995.access$4000();

        // A service that is already paused when the bind completes gets access$6800 applied here.
        if (audio.playbackService.getState() == PlayerState.Paused) {
            Audio46995.access$6800(audio);
        }

        if (audio.playlist != null && audio.playbackService != null) {
            // check the current playlist on service and if it's
            // empty, then set to use our current playlist
            Playlist audioService = audio.playbackService.getPlaylist();

            // A null or empty service playlist counts as empty, so ours is handed to the service.
            // A non-empty one is adopted only when its contents match ours; otherwise neither side
            // changes.
            if (audioService != null && audioService.size() != 0) {
                // player has a non-empty playlist
                if (audio.playlist.contentEquals(audioService)) {
                    // contents of current playlist and playbackservice same
                    // overwrite current playlist with playbackservice one
                    audio.playlist = audioService;

                    // After adopting, this activity and the service hold the same Playlist object.
                    audio.playbackService.refreshPlaylist();

                    audio.playbackService.setSyncSource(Audio46995.access$4800());
                    Audio46995.access$4800();

                    // and overwrite view adapter as well
                    PlaylistAdapter adapter = (PlaylistAdapter) audio
                        .getListAdapter();
                    // The adapter may not be set yet. When present, it is pointed at the shared
                    // list too.
                    if (adapter != null) {
                        adapter.setPlaylist(audioService);
                    }
                }
            } else {
                // player has an empty playlist
                audio.playbackService.setPlaylist(audio.playlist);
                audio.playbackService.refreshPlaylist();
                audio.playbackService.setSyncSource(Audio46995.access$4800());
            }

            Audio46995.access$4800();

            // access$7600 and access$7700 run only when refreshOnConnect is set.
            if (audio.refreshOnConnect) {
                Audio46995.access$7600(audio);
                Audio46995.access$7700(audio);
            }
        }

        // This runs on every connect, even without a playlist.
        Audio46995.access$7100(audio);
    }

    /**
     * This only clears the bound flag; playbackService keeps its last reference.
     */
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        audio.playbackBound = false;
    }
}
