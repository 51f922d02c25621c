/*
 * Applies the playlist manager service's broadcasts to the activity. PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED both take the playlist the manager holds statically, reapply the repeat mode
 * and play order from preferences, hand it to the audio service through syncServicePlaylist, and
 * refresh the list and indicators. The loaded case also saves the playlist back and restores the
 * seek bar and paused blinking. PLAYLIST_NOT_LOADED falls back to expandPlaylist, which shows the
 * progress spinner that the EXPANDED and ERROR_EXPANDING cases hide; PLAYLIST_SAVED changes
 * nothing.
 */
package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handle broadcasts from playlist manager service.
 */
public class Audio47040$PlaylistManagerReceiver extends BroadcastReceiver {

  /** Activity for which we receive broadcasts. */
  final Audio47040 activity;

  /** Initialize our state. */
  public Audio47040$PlaylistManagerReceiver(Audio47040 activity) {
    this.activity = activity;
  }

  /** Listen for broadcasts related to playlist read/write/update. */
  @Override
  public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before activity.playlist is replaced, so it compares the service's playlist
        // with the previous one; a bound service holding no playlist also counts.
        boolean playingThisPlaylist = activity.audioService != null
            && (activity.audioService.getPlaylist() == null || activity.audioService
                .getPlaylist().isSamePlaylist(activity.playlist));
        // Both getters read preferences first, so the stored modes replace whatever the loaded
        // playlist carried.
        RepeatMode repeatMode = activity.getRepeatMode();
        PlayOrder playlistMode = activity.getPlaylistMode();
        Playlist savedPlaylist = Audio47040_PlaylistManager
            .getCurrentPlaylist();

        if (savedPlaylist != null) {

          // Use the saved playlist
          activity.playlist = savedPlaylist;
          activity.playlist.setRepeatMode(repeatMode);
          activity.playlist.setPlayOrder(playlistMode);

          Audio47040.syncServicePlaylist(activity, activity.playlist);
          Audio47040.refreshListView(activity, activity.getListView());
          Audio47040.updateIndicators(activity);
          // Writes the playlist back under the same file name, now carrying the current modes.
          activity.savePlaylist();

          if (playingThisPlaylist) {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refreshPlaylist();
          }

          activity.updateSeekBar();

          // A paused track shows its time blinking, as the audio service receiver does on a Paused
          // broadcast; updateSeekBar alone doesn't start the blink.
          if (activity.audioService != null
              && activity.isPlayingPlaylist()
              && activity.audioService.getState() == PlaybackState.Paused) {
            Audio47040.startTimeBlink(activity);
          }
        }

      } else if ("com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // expandPlaylist shows the spinner, which this receiver hides on PLAYLIST_EXPANDED or on
        // ERROR with ERROR_EXPANDING.
        activity.expandPlaylist();

      } else if ("com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean playingThisPlaylist = activity.audioService != null
            && (activity.audioService.getPlaylist() == null || activity.audioService
                .getPlaylist().isSamePlaylist(activity.playlist));
        RepeatMode repeatMode = activity.getRepeatMode();
        PlayOrder playlistMode = activity.getPlaylistMode();
        Playlist reloadedPlaylist = Audio47040_PlaylistManager
            .getCurrentPlaylist();

        if (reloadedPlaylist != null) {

          // Use the expanded playlist
          activity.playlist = reloadedPlaylist;
          activity.playlist.setRepeatMode(repeatMode);
          activity.playlist.setPlayOrder(playlistMode);

          Audio47040.syncServicePlaylist(activity, activity.playlist);
          Audio47040.refreshListView(activity, activity.getListView());
          Audio47040.updateIndicators(activity);

          if (playingThisPlaylist) {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refreshPlaylist();
          }
        }

        // Outside the null check, so the spinner stops even when the manager holds no playlist.
        activity.hideProgressIndicator();
      } else if ("com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent
            .getStringExtra("com.lannevik.SENKOM2.PlaylistManager.extra.STATUS");

        if (status != null) {
          // The status extra must name a PlaylistStatus constant or valueOf throws; a missing
          // extra is passed over by the null check.
          PlaylistStatus playlistStatus = PlaylistStatus
              .valueOf(status);

          switch (playlistStatus) {
          case ERROR_EXPANDING:
            activity.hideProgressIndicator();
            break;
          default:
            break;
          }
        }
      }
    }
}
