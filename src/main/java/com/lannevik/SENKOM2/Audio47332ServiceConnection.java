/*
 * Takes the audio service once bound, syncs the seek bar and blink state, and settles which
 * playlist the player and service share before applying the playlist modes.
 */
package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio47332ServiceConnection implements ServiceConnection {
	final Audio47332 player;

	Audio47332ServiceConnection(Audio47332 player) {
		this.player = player;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		player.audioService = (AudioService) ((ServiceBinder) service).getService();
		player.serviceBound = true;
		player.updateSeekBar();
		// A paused service starts the time text blinking, so the pause shows on reconnect.
		if (player.audioService.getState() == PlaybackState.Paused) {
			player.startTimeBlink();
		}
		if (player.playlist != null && player.audioService != null) {
			Playlist playlist = player.audioService.getPlaylist();
			// An absent or empty service playlist is replaced by the player's; a matching one is
			// taken over by the player and its adapter as the same instance; a different non-empty
			// one is left alone.
			if (playlist == null || playlist.size() == 0) {
				player.audioService.setPlaylist(player.playlist);
				player.audioService.refreshPlaylist();
			} else if (player.playlist.isSamePlaylist(playlist)) {
				player.playlist = playlist;
				player.audioService.refreshPlaylist();
				PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// A pending list starts playing only after the playlist is settled.
			if (player.playlistPending) {
				// Playback starts at index 0, and the flag is then cleared so a later reconnect
				// does not start it again.
				player.playTrack(0);
				player.playlistPending = false;
			}
		}
		player.applyPlaylistModes();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		player.serviceBound = false;
	}
}
