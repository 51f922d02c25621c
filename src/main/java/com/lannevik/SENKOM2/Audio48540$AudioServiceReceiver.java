package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the activity's controls from AudioService broadcasts. onStart registers it and onStop
 * unregisters it.
 */
public class Audio48540$AudioServiceReceiver extends BroadcastReceiver {
  final Audio48540 activity;

  public Audio48540$AudioServiceReceiver(Audio48540 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // Every broadcast is ignored unless the service is playing this activity's playlist.
    if (activity.isPlayingPlaylist()) {
      if ("com.lannevik.SENKOM2.broadcast.STATE_CHANGED".equals(action)) {
        String newStateName = intent
          .getStringExtra("com.lannevik.SENKOM2.extra.STATE");
        // The STATE extra must be present and name a PlaybackState constant, or valueOf throws.
        PlaybackState newState = PlaybackState.valueOf(newStateName);
        switch (newState) {
        case Stopped: {
          if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
          }
          if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setCurrentTime("0:00");
          activity.updatePlayPauseButtons(false);
          if (activity.timeBlinker != null && activity.timeCurrentView != null) {
            activity.timeBlinker.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
          }
          // Stopped clears the title unless it already shows the no_track text.
          if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
            activity.setTrackTitle(""); // clear the track title
          } // leave no-track title if it is already there
          break;
        }
        case Preparing: {
          if (activity.audioService != null) {
            activity.setTrackTitle(activity.audioService.getNowPlayingText());
          }

          activity.updatePlayPauseButtons(true);

          if (activity.timeBlinker != null && activity.timeCurrentView != null) {
            activity.timeBlinker.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
          }

          if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setCurrentTime("0:00");
          break;
        }
        case Playing: {
          // start tracking the playback position by updating the seek bar
          activity.refreshSeekBar();
  
          // show that the media is not paused
          activity.updatePlayPauseButtons(true);

          if (activity.timeBlinker != null && activity.timeCurrentView != null) {
            activity.timeBlinker.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
          }
          break;
        }
        case Paused: {
          activity.updatePlayPauseButtons(false);

          if (activity.timeBlinker != null) {
            // Paused starts blinking the current time, which serves as the paused marker.
            activity.timeBlinker.start();
          }
          break;
        }
        default:
          break;
        }
        // The list redraws after every state broadcast, whatever the state.
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.lannevik.SENKOM2.broadcast.POSITION_CHANGED"
        .equals(action)) {
        // Position updates are dropped while the seek bar is unset, as it is after onStop.
        if (activity.seekBar != null) {
          int seekPosition = intent.getIntExtra(
            "com.lannevik.SENKOM2.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(seekPosition); // update the seek position
          activity.setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.lannevik.SENKOM2.broadcast.NOW_PLAYING_TEXT_CHANGED"
        .equals(action)) {
        String playText = intent
          .getStringExtra("com.lannevik.SENKOM2.extra.NOW_PLAYING_TEXT");
        // Null or empty text shows no_track. While stopped, any other text becomes an empty title
        // unless no_track is already shown, which then stays.
        if (playText == null || playText.length() == 0) {
          playText = activity.getString(R.string.no_track);
        } else if (activity.audioService != null
          && activity.audioService.getState() == PlaybackState.Stopped) {
          // don't overwrite the no-track title while stopped
          if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
            playText = ""; // clear the track title
          } else if (activity.statusText != null) {
            playText = activity.statusText; // leave no-track title if it is already there
          }
        } // display the title for prepare, play, and pause states
        activity.setTrackTitle(playText);
      } else if (!"com.lannevik.SENKOM2.broadcast.TRACK_CHANGED".equals(action)) {
        if ("com.lannevik.SENKOM2.broadcast.ERROR".equals(action)) {
          String msg = intent.getStringExtra("com.lannevik.SENKOM2.extra.ERROR_MESSAGE");
          if (msg != null) {
          activity.setTrackTitle(msg);
          }
        }
      }
    }
  }
}
