package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * A BroadcastReceiver that listens for intents sent from the AudioService
 */
public class Audio51674$AudioServiceReceiver extends BroadcastReceiver {
	final Audio51674 activity;

	public Audio51674$AudioServiceReceiver(Audio51674 parent) {
		activity = parent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts are acted on only while the service plays this activity's playlist, so events
		// from another list never touch this screen.
		String action = intent.getAction();

		// only react while the service is playing this activity's playlist
		if (activity.isPlayingPlaylist()) {
			// if this is a state change
			if ("com.lannevik.SENKOM2.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.lannevik.SENKOM2.extra.STATE");

				// The STATE extra must hold a PlaybackState constant name.
				switch (PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					// Preparing is treated as playing, so Pause shows while the track loads.
					activity.updatePlayPauseButtons(true);
					activity.showTimeCurrent();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeCurrent("0:00");
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.showTimeCurrent();
					// On stop the title is cleared, unless it already shows the no_track text.
					if (activity.statusText != null 
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");								
					}
					break;
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.showTimeCurrent();
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlink();
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change.
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} // end if state change
			// if this is a position change
			else if ("com.lannevik.SENKOM2.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.lannevik.SENKOM2.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeCurrent(TimeFormatter.format(position));
				}
			}
			else if ("com.lannevik.SENKOM2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// update the string in the status line
				String statusText = intent.getStringExtra("com.lannevik.SENKOM2.extra.NOW_PLAYING_TEXT");

				// Empty text is replaced by no_track. Non-empty text is blanked while the service
				// is stopped, and a title that already reads no_track stays.
				if (statusText == null || statusText.length() == 0) { 
					statusText = activity.getString(R.string.no_track);
				}
				else {
					AudioService audioService = activity.audioService;
					if (audioService != null 
							&& audioService.getState() == PlaybackState.Stopped
							&& activity.statusText != null) {
						statusText = activity.statusText.equals(activity.getString(R.string.no_track))
								? activity.statusText : "";
					}
				}

				activity.setTrackTitle(statusText);
			} // end if now playing text changed
			else if (!"com.lannevik.SENKOM2.broadcast.TRACK_CHANGED".equals(action)
					&& "com.lannevik.SENKOM2.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch, and TRACK_CHANGED is not handled. A null message
				// leaves the title unchanged.
				String message = intent.getStringExtra("com.lannevik.SENKOM2.extra.ERROR_MESSAGE");

				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	} // end onReceive
} // end AudioServiceReceiver
