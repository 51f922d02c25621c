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
		player.audioServiceBound = true;
		player.updateControls();
		Audio47332.refreshProgress();
		// A paused service shows the paused state at once on connect.
		if (player.audioService.getState() == PlaybackState.Paused) {
			Audio47332.showPausedState(player);
		}
		if (player.playlist != null && player.audioService != null) {
			Playlist playlist = player.audioService.getPlaylist();
			// An empty service playlist takes this screen's playlist; a matching one replaces the
			// local copy so both use the same object.
			if (playlist == null || playlist.size() == 0) {
				player.audioService.setPlaylist(player.playlist);
				player.audioService.preparePlaylist();
				player.audioService.applySettings(Audio47332.getPlaybackSettings());
			} else if (player.playlist.matches(playlist)) {
				player.playlist = playlist;
				player.audioService.preparePlaylist();
				player.audioService.applySettings(Audio47332.getPlaybackSettings());
				Audio47332.getPlaybackSettings();
				PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			Audio47332.getPlaybackSettings();
			// Saved list state and scroll are restored only after the playlist is settled.
			if (player.restorePending) {
				Audio47332.restorePlaylistState(player);
				Audio47332.restoreScrollPosition(player);
			}
		}
		// Runs even when no playlist is set.
		Audio47332.onPlaybackConnected(player);
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Only the flag is cleared; audioService keeps its last reference.
		player.audioServiceBound = false;
	}
}
