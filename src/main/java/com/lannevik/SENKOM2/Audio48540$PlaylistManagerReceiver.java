package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the manager's load, expand and error results to the activity.
 */
public class Audio48540$PlaylistManagerReceiver extends BroadcastReceiver {
  public Audio48540$PlaylistManagerReceiver(Audio48540 activity) {
    this.activity = activity;
  }

  final Audio48540 activity;

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Computed before activity.playlist is replaced, so it compares against the old list. A
      // service with no playlist counts as playing it.
      boolean wasNowPlaying = activity.audioService != null
        && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist()
          .isSamePlaylist(activity.playlist));

      // The stored preferences override the modes of the loaded playlist.
      RepeatMode repeatMode = activity.getRepeatMode();
      PlayOrder playOrder = activity.getPlaylistMode();
      Playlist playlist = Audio48540_PlaylistManager
        .getCurrentPlaylist();
      if (playlist != null) {
        // set the activity playlist to the new playlist
        activity.playlist = playlist;

        // set the playlist repeat mode from the preference
        activity.playlist.setRepeatMode(repeatMode);

        // set the playlist play order from the preference
        activity.playlist.setPlayOrder(playOrder);

        // hand the new playlist to the service
        activity.syncServicePlaylist(activity.playlist);

        // show the loaded playlist in the list
        activity.refreshList(activity.getListView());

        // show the repeat and shuffle modes
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());

        // save the new playlist
        activity.savePlaylist();

        // The service takes the new list only if it held the old one or none.
        if (wasNowPlaying) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refreshPlaylist();
        }

        // get the title of the current track
        activity.refreshSeekBar();

        // Paused playback of this playlist blinks the current time as the paused marker.
        if (activity.audioService != null) {
          if (activity.isPlayingPlaylist()) {
            PlaybackState state = activity.audioService.getState();
            if (state == PlaybackState.Paused) {
              // show the paused indicator
              if (activity.timeBlinker != null) {
                activity.timeBlinker.start();
              }
            }
          }
        }
      }
    } else if ("com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // No saved playlist could be loaded, so it is built anew.
      activity.expandPlaylist();
    } else if ("com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      boolean wasNowPlaying = activity.audioService != null
        && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist()
          .isSamePlaylist(activity.playlist));

      RepeatMode repeatMode = activity.getRepeatMode();
      PlayOrder playOrder = activity.getPlaylistMode();
      Playlist playlist = Audio48540_PlaylistManager
        .getCurrentPlaylist();
      // Expanded lists are not saved here, because expandPlaylist already asked for
      // SAVE_AFTER_EXPANDING.
      if (playlist != null) {
        // set the activity playlist to the new playlist
        activity.playlist = playlist;

        // set the playlist repeat mode from the preference
        activity.playlist.setRepeatMode(repeatMode);

        // set the playlist play order from the preference
        activity.playlist.setPlayOrder(playOrder);

        // hand the new playlist to the service
        activity.syncServicePlaylist(activity.playlist);

        // show the loaded playlist in the list
        activity.refreshList(activity.getListView());

        // show the repeat and shuffle modes
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());

        if (wasNowPlaying) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refreshPlaylist();
        }
      }

      // expanding is done, so hide the progress
      activity.hideExpandProgress();
    } else if (!"com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      // PLAYLIST_SAVED is ignored. For ERROR, the STATUS extra must name a PlaylistStatus, and
      // only ERROR_EXPANDING hides the progress.
      if ("com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent
          .getStringExtra("com.lannevik.SENKOM2.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus
            .valueOf(status);
          switch (playlistStatus) {
          case ERROR_EXPANDING: {
            // handle the failed expand attempt
            activity.hideExpandProgress();
            break;
          }
          default:
            break;
          }
        }
      }
    }
  }
}
