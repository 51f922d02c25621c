package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player to the audio service and reconciles this screen's playlist with the one the
 * service already holds.
 */
final class PlayerServiceConnection2 implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        player.audioService = (AudioService) ((ServiceBinder) binder).getService();
        player.serviceBound = true;
        player.updateSeekBar();

        if (player.audioService.getState() == PlaybackState.Paused) {
            player.startTimeBlink();
        }

        if (player.playlist != null && player.audioService != null) {
            final Playlist servicePlaylist = player.audioService.getPlaylist();
            // If the service holds a non-empty playlist matching ours, its instance replaces ours
            // so both sides share one object. An empty or missing one gets ours; another player's
            // playlist is left playing until a play here hands ours over.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (player.playlist.isSamePlaylist(servicePlaylist)) {
                    player.playlist = servicePlaylist;
                    player.audioService.refreshPlaylist();
                    player.audioService.setAutoResume(Audio51674.autoResumeOnConnect);
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) player.getListAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(servicePlaylist);
                }
            } else {
                player.audioService.setPlaylist(player.playlist);
                player.audioService.refreshPlaylist();
                player.audioService.setAutoResume(Audio51674.autoResumeOnConnect);
            }

            // The pending selection runs only after the playlist is settled, so it applies to the
            // final list.
            if (player.selectionPending) {
                player.updatePlaylistView(player.getListView());
            }
        }

        player.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the bound flag is cleared. audioService keeps its last reference.
        player.serviceBound = false;
    }

    PlayerServiceConnection2(Audio51674 player) {
        this.player = player;
    }

    final Audio51674 player;
}
